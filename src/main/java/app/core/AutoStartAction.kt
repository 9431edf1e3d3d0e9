/*
 * Re-runs SDK init and then login with the key saved in AppConfig, with no caller waiting on the
 * result. SdkFlowHandler posts the singleton instance to the main thread when onCreate finds a
 * logged-in account. Invoking it starts init, and the init callback starts login only on code 1.
 * The login and charge callbacks only log what they receive.
 */
package app.core

import com.h.Holyqiqi_SDK
import com.h.a.Holyqiqi_DataCharge
import com.h.a.Holyqiqi_DataInit
import com.h.a.Holyqiqi_DataLogin
import com.h.a.Holyqiqi_InitOptions

class AutoStartAction private constructor() : () -> Unit {

    fun runAutoStartInit(): Unit {
        // The init options are parsed from the saved key, not from options passed in by the app.
        Holyqiqi_SDK.init(Holyqiqi_InitOptions.parse(AppConfig.getSavedKey()), AutoStartInitCallback)
    }

    override fun invoke() {
        runAutoStartInit()
    }

    private object AutoStartInitCallback : (Int, String, Holyqiqi_DataInit?) -> Unit {
        override fun invoke(code: Int, msg: String, data: Holyqiqi_DataInit?) {
            SdkFlowHandler.logger.log { "autoStart init callback, ret:$code, msg:$msg" }
            // Any other code ends the chain after logging, and no retry is made.
            if (code == 1) {
                Holyqiqi_SDK.login(AutoStartLoginCallback, AutoStartChargeCallback)
            }
        }

        private object AutoStartLoginCallback : (Int, String, Holyqiqi_DataLogin?) -> Unit {
            override fun invoke(code: Int, msg: String, data: Holyqiqi_DataLogin?) {
                SdkFlowHandler.logger.log { "autoStart login callback, ret:$code, msg:$msg" }
            }
        }

        private object AutoStartChargeCallback : (Int, String, Holyqiqi_DataCharge?) -> Unit {
            override fun invoke(code: Int, msg: String, data: Holyqiqi_DataCharge?) {
                SdkFlowHandler.logger.log { "autoStart charge callback, ret:$code, msg:$msg" }
            }
        }
    }

    companion object {
        val instance = AutoStartAction()
    }
}
