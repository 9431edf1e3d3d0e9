/*
 * Holds process-wide app settings and offers UI and session helpers that work against the current
 * activity. loadAppInfo reads the application's manifest metadata and decodes two keys with the
 * app key. It also fills the volatile flags and returns an AppInfo. createDeviceInfo builds device
 * details at once and fills the id and channel later through MainThreadDispatcher.runAsync. The
 * saved id, key and token getters forward to SessionStore. Most members dereference
 * ActivityHolder.currentActivity with !! and throw NullPointerException when no activity is set.
 */
package app.core

import android.content.pm.PackageManager
import android.widget.Toast
import com.h.Holyqiqi_Native
import io.github.aakira.napier.Napier
import java.util.concurrent.ConcurrentHashMap

object AppConfig {
    /**
     * The flags are volatile so other threads see what loadAppInfo writes. codeEventMap is a
     * ConcurrentHashMap, so mapCodeEvent and removeCodeEvent can be called from any thread.
     */
    @Volatile var recording = false; @Volatile var storeChannel = ""; @Volatile var admobEnabled = false; @Volatile var adAppKey = ""; val codeEventMap = ConcurrentHashMap<Int, Int>()
    /**
     * The info is returned before the async block assigns deviceId and channel, so a caller
     * reading them right away may not see them set yet. A failure in the native setDeviceId call
     * is only logged.
     */
    fun createDeviceInfo(): DeviceInfo { val info = DeviceInfo(DeviceInfoHelper.getModel(), DeviceInfoHelper.getOSVersion(), DeviceInfoHelper.getManufacturer(), DeviceInfoHelper.getLanguage()); runCatching { Holyqiqi_Native.setDeviceId(info.deviceId) }.onFailure { Napier.e(it, Holyqiqi_Native::class.simpleName) { "setDeviceId fail" } }; MainThreadDispatcher.runAsync { info.deviceId = DeviceInfoHelper.getDeviceId(); info.channel = ChannelResolver.resolve(ActivityHolder.currentActivity!!) }; return info }
    fun mapCodeEvent(code: Int, event: Int) { codeEventMap[code] = event }
    fun removeCodeEvent(code: Int) { codeEventMap.remove(code) }
    /**
     * Any throwable from fn is reported and then posted as the given event with null data, so the
     * caller learns of failure through EventBus rather than an exception.
     */
    fun runSafely(event: Int, fn: () -> Unit) { runCatching(fn).onFailure { ErrorReporter.reportThrowable(it); EventBus.post(event, null, true) } }
    fun showToast(txt: String) { Toast.makeText(ActivityHolder.currentActivity!!, txt, Toast.LENGTH_SHORT).show() }
    /**
     * The resource name is "holyqiqi_" plus resKey. For example, resKey "net_error" looks up
     * "holyqiqi_net_error", and if no such resource is found the code's name is returned.
     */
    fun resolveMessage(text: MessageCode): String = AndroidApis.lookupResourceByName(ActivityHolder.currentActivity!!, "holyqiqi_${text.resKey}") ?: text.name
    fun showMessageDialog(content: String, flag: Boolean) { MainThreadDispatcher.post { MessageDialog(content, flag, null, false).show() } }
    /**
     * When the shared dialog is already open, only its message changes; otherwise the dialog is
     * shown.
     */
    fun showMessage(msg: String? = null) { MainThreadDispatcher.post { if (DialogHolder.dialog.isShowing) DialogHolder.dialog.setMessage(msg) else DialogHolder.dialog.show() } }
    fun dismissDialog() { MainThreadDispatcher.post { DialogHolder.dialog.dismiss() } }
    fun getSavedId(): String = SessionStore.getSavedId()
    fun getSavedKey(): String = SessionStore.getSavedKey()
    fun getSavedToken(): String = SessionStore.getSavedToken()
    /**
     * The private setter means outside writes go through setAbId.
     */
    @Volatile var abId = ""; private set
    fun setAbId(id: String) { abId = id }
    fun getAppKey(): String = AppSession.appInfo().appKey
    fun setAppVersion(v: String) { AppSession.appInfo().version = v }
    /**
     * Ready once the manifest has given an app id.
     */
    fun isReady(): Boolean = AppSession.appInfo().appId().isNotEmpty()

    /**
     * Missing metadata keys become "", and boolean flags are true only for the exact string "1".
     * As a side effect this sets recording, storeChannel, admobEnabled and adAppKey, so it must
     * run before those are read.
     */
    fun loadAppInfo(): AppInfo {
        val meta = ActivityHolder.currentActivity!!.packageManager.getApplicationInfo(ActivityHolder.currentActivity!!.packageName, PackageManager.GET_META_DATA).metaData
        val appKey = meta.get("Holyqiqi_APP_KEY")?.toString() ?: ""; var sdkKey = meta.get("applovin.sdk.key")?.toString() ?: ""; val devKey = AndroidApis.lookupResourceByName(ActivityHolder.currentActivity!!, "holyqiqi_res_app_flyer_dev_key") ?: ""
        // the last two characters of the stored sdk key are not part of the encoded value
        val decodedDevKey = KeyDecoder.decode(appKey, devKey).decodeToString(); if (sdkKey.length > 2) sdkKey = KeyDecoder.decode(appKey, sdkKey.substring(0, sdkKey.length - 2)).decodeToString()
        recording = meta.get("RECORDING_SCREEN")?.toString() == "1"; storeChannel = meta.get("CHUANYIN_STORE")?.toString() ?: ""; admobEnabled = meta.get("AdmobEnable")?.toString() == "1"
        adAppKey = meta.get("Holyqiqi_AD_IS_APP_KEY")?.toString() ?: ""
        // The arguments are positional and must match AppInfo's constructor order; the sixth is
        // always empty.
        return AppInfo(meta.get("Holyqiqi_APP_ID")?.toString() ?: "", appKey, meta.get("Holyqiqi_APP_PARAM1")?.toString() ?: "", decodedDevKey, sdkKey, "",
            meta.get("Holyqiqi_AD_REWARD_UNION_ID")?.toString() ?: "",
            meta.get("Holyqiqi_AD_INTER_UNION_ID")?.toString() ?: "", meta.get("Holyqiqi_AD_BANNER_UNION_ID")?.toString() ?: "",
            meta.get("Holyqiqi_AD_APP_OPEN_UNION_ID")?.toString() ?: "", meta.get("Holyqiqi_AUTO_START")?.toString() == "1")
    }
}
