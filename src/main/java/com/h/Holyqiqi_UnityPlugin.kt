/*
 * Bridges calls from the Unity side to Holyqiqi_SDK. Each entry point takes plain strings,
 * nullable values and Holyqiqi_UnityCallback objects, turns them into the SDK's option types or
 * string lists, and adapts each SDK result lambda back into onFinish(code, msg, string). Results
 * become strings through toString, JSONObject, or the product encoder, and a few methods send an
 * empty string instead of data. nativeAdShow is the exception: it reports through
 * UnityPlayer.UnitySendMessage to the object named by SessionStore. The login entry points attach
 * a charge callback only when one is supplied.
 */
package com.h

import android.util.Log

import com.h.a.Holyqiqi_BannerOptions
import com.h.a.Holyqiqi_ChargeOptions
import com.h.a.Holyqiqi_DataChargeProduct
import com.h.a.Holyqiqi_InitOptions
import com.unity3d.player.UnityPlayer

import app.core.ErrorReporter
import app.core.JsonMapParser
import app.core.JsonValueParser
import app.core.SessionStore

import io.github.aakira.napier.Napier

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own, so every entry point forwards straight to Holyqiqi_SDK and the order
 * of calls is left to that SDK.
 */
object Holyqiqi_UnityPlugin {

    /**
     * @param cb Map<String, String>
     */
    @JvmStatic
    fun abtestConfig(cb: Holyqiqi_UnityCallback) {
        // Wraps the SDK's data in JSONObject so Unity gets JSON object text; null data stays null
        // rather than becoming "{}".
        Holyqiqi_SDK.abtestConfig { code, msg, data ->
            Napier.d { "Unity_Plugin abtest: $data" }
            cb.onFinish(code, msg, data?.let { JSONObject(it).toString() })
        }
    }

    /**
     * 预加载开屏广告
     */
    @JvmStatic
    fun appOpenAdLoad() {
        // Gives no callback, so Unity gets no report of whether preloading worked.
        Holyqiqi_SDK.appOpenAdLoad()
    }

    /**
     * 显示开屏广告业务
     * @param pname 使用位置
     */
    @JvmStatic
    fun appOpenAdStart(pname: String, cb: Holyqiqi_UnityCallback) {
        // The SDK's data goes to Unity unchanged, with no string conversion.
        Holyqiqi_SDK.appOpenAdStart(pname) { code, msg, data ->
            cb.onFinish(code, msg, data)
        }
    }

    /**
     * 停止开屏广告业务
     */
    @JvmStatic
    fun appOpenAdStop() {
        Holyqiqi_SDK.appOpenAdStop()
    }

    /**
     * 获得通用banner广告高度（px）
     */
    @JvmStatic
    fun bannerAdFitHeightPx(): Int {
        return Holyqiqi_SDK.bannerAdFitHeightPx()
    }

    /**
     * 初始化banner广告可显示的点位
     * @param jsonArray Array<Holyqiqi_BannerOptions>
     */
    @JvmStatic
    fun bannerAdInit(jsonArray: String?) {
        // A null input returns quietly, and so does a null from parse on the next line, so
        // bannerAdInit is never called with nothing.
        if (jsonArray == null) return
        Holyqiqi_BannerOptions.parse(jsonArray)?.let { Holyqiqi_SDK.bannerAdInit(it) }
    }

    /**
     * 显示banner广告
     * @param jsonArray Array<String>
     */
    @JvmStatic
    fun bannerAdShow(jsonArray: String?) {
        // A malformed string makes JSONArray throw; the catch reports the error and bannerAdShow
        // is never reached.
        try {
            val json = JSONArray(jsonArray)
            val array = arrayListOf<String>()
            for (i in 0 until json.length()) {
                // Any entry for which optString gives null is skipped, so ["top","bottom"] becomes
                // the list [top, bottom].
                json.optString(i, null)?.let { key ->
                    array.add(key)
                }
            }
            Holyqiqi_SDK.bannerAdShow(array)
        } catch (e: Throwable) {
            ErrorReporter.reportThrowable(e)
        }
    }

    /**
     * 支付
     * @param productId 商品ID
     * @param consumeExt 发放道具ID
     */
    @JvmStatic
    fun charge(productId: String?, consumeExt: String?) {
        // A null productId becomes an empty string, while a null consumeExt is passed on as null.
        Holyqiqi_SDK.charge(Holyqiqi_ChargeOptions(productId ?: "", consumeExt))
    }

    /**
     * 支付完成关闭订单
     * @param orderSn 订单号
     */
    @JvmStatic
    fun chargeFinish(orderSn: String?) {
        // A null order number is sent as an empty string rather than skipped.
        Holyqiqi_SDK.chargeFinish(orderSn ?: "")
    }

    /**
     * 获取支付商品列表
     * @param jsonArray Array<String>
     * @param cb List<Holyqiqi_DataChargeProduct>
     */
    @JvmStatic
    fun chargeProducts(jsonArray: String?, cb: Holyqiqi_UnityCallback) {
        // If parsing throws, the error is only reported and cb never receives onFinish.
        try {
            val json = JSONArray(jsonArray)
            val array = arrayListOf<String>()
            for (i in 0 until json.length()) {
                json.optString(i, null)?.let { key ->
                    array.add(key)
                }
            }
            Holyqiqi_SDK.chargeProducts(array) { code, msg, data ->
                val str = data?.let { Holyqiqi_DataChargeProduct.encode(it) }
                cb.onFinish(code, msg, str)
            }
        } catch (e: Throwable) {
            ErrorReporter.reportThrowable(e)
        }
    }

    /**
     * Takes no arguments and returns nothing, so results arrive only through whatever charge
     * callback is registered.
     */
    @JvmStatic
    fun chargeRecovery() {
        Holyqiqi_SDK.chargeRecovery()
    }

    /**
     * 初始化支付回调
     * @param chargeCb Holyqiqi_DataCharge
     */
    @JvmStatic
    fun chargeSetCallback(chargeCb: Holyqiqi_UnityCallback) {
        // Registers a standing charge callback; each result is logged, then sent as
        // data?.toString().
        Holyqiqi_SDK.chargeSetCallback { code, msg, data ->
            Napier.d { "Unity_Plugin charge callback data: $data" }
            chargeCb.onFinish(code, msg, data?.toString())
        }
    }

    /**
     * 自定义登录
     * @param type 登录类型
     * @param loginCb Holyqiqi_DataLogin
     * @param chargeCb Holyqiqi_DataCharge
     */
    @JvmStatic
    fun customLogin(type: String, loginCb: Holyqiqi_UnityCallback, chargeCb: Holyqiqi_UnityCallback?) {
        // Picks the two-callback SDK overload only when chargeCb is given; otherwise the
        // single-callback overload is used and no charge callback is attached here.
        if (chargeCb != null) {
            Holyqiqi_SDK.customLogin(
                type,
                { code, msg, data ->
                    Napier.d { "Unity_Plugin customLogin: $data" }
                    loginCb.onFinish(code, msg, data?.toString())
                },
                { code, msg, data ->
                    Napier.d { "Unity_Plugin charge callback data: $data" }
                    chargeCb.onFinish(code, msg, data?.toString())
                }
            )
        } else {
            Holyqiqi_SDK.customLogin(type) { code, msg, data ->
                Napier.d { "Unity_Plugin customLogin: $data" }
                loginCb.onFinish(code, msg, data?.toString())
            }
        }
    }

    /**
     * 使用token登录
     * @param loginCb Holyqiqi_DataLogin
     * @param chargeCb Holyqiqi_DataCharge
     */
    @JvmStatic
    fun customLoginToken(loginCb: Holyqiqi_UnityCallback, chargeCb: Holyqiqi_UnityCallback?) {
        // Same split as customLogin: a null chargeCb selects the overload that takes only the
        // login callback.
        if (chargeCb != null) {
            Holyqiqi_SDK.customLoginToken(
                { code, msg, data ->
                    Napier.d { "Unity_Plugin customLoginToken: $data" }
                    loginCb.onFinish(code, msg, data?.toString())
                },
                { code, msg, data ->
                    Napier.d { "Unity_Plugin charge callback data: $data" }
                    chargeCb.onFinish(code, msg, data?.toString())
                }
            )
        } else {
            Holyqiqi_SDK.customLoginToken { code, msg, data ->
                Napier.d { "Unity_Plugin customLoginToken: $data" }
                loginCb.onFinish(code, msg, data?.toString())
            }
        }
    }

    /**
     * 预加载插屏
     * @param unionId 插屏ID
     */
    @JvmStatic
    fun fullVideoAdPreload(unionId: String?) {
        // A null id is forwarded as an empty string.
        Holyqiqi_SDK.fullVideoAdPreload(unionId ?: "")
    }

    /**
     * 显示插屏
     * @param unionId 插屏ID
     * @param pname 使用位置
     * @param skipLoading 是否跳过加载
     */
    @JvmStatic
    fun fullVideoAdShow(unionId: String?, pname: String?, skipLoading: Boolean, cb: Holyqiqi_UnityCallback) {
        // Null id and position become empty strings, and only the result code is logged, not the
        // data.
        Holyqiqi_SDK.fullVideoAdShow(unionId ?: "", pname ?: "", skipLoading) { code, msg, data ->
            Napier.d { "Unity_Plugin fullVideoAdShow callback data: $code" }
            cb.onFinish(code, msg, data)
        }
    }

    /**
     * 获取转享列表（不含最后一项）
     * @return JSON Array<String>
     */
    @JvmStatic
    fun getLinkedList(): String {
        // Copies every element except the last: [A, B, C] becomes ["A","B"], and an empty or
        // single-element list gives "[]".
        val array = Holyqiqi_SDK.getLinkedList()
        val list = JSONArray()
        array.forEachIndexed { index, item ->
            if (index < array.size - 1) list.put(item)
        }
        return list.toString()
    }

    /**
     * 初始化sdk
     * @param jsonMap Holyqiqi_InitOptions
     * @param cb Holyqiqi_DataInit
     */
    @JvmStatic
    fun init(jsonMap: String?, cb: Holyqiqi_UnityCallback) {
        // The !! makes a null jsonMap throw NullPointerException before the SDK is called, and
        // nothing here catches it.
        val params = Holyqiqi_InitOptions.parse(jsonMap!!)
        Holyqiqi_SDK.init(params) { code, msg, data ->
            Napier.d { "Unity_Plugin init data: $data" }
            cb.onFinish(code, msg, data?.toString())
        }
    }

    /**
     * 转享
     * @param shouldSwitch 是否切换账号
     * @param cb Holyqiqi_DataLogin
     */
    @JvmStatic
    fun link(type: String, shouldSwitch: Boolean?, cb: Holyqiqi_UnityCallback) {
        // A null shouldSwitch is treated as false.
        Holyqiqi_SDK.link(type, shouldSwitch ?: false) { code, msg, data ->
            cb.onFinish(code, msg, data?.toString())
        }
    }

    /**
     * 登录
     * @param loginCb Holyqiqi_DataLogin
     * @param chargeCb Holyqiqi_DataCharge
     */
    @JvmStatic
    fun login(loginCb: Holyqiqi_UnityCallback, chargeCb: Holyqiqi_UnityCallback?) {
        if (chargeCb != null) {
            Holyqiqi_SDK.login(
                { code, msg, data ->
                    Napier.d { "Unity_Plugin login: $data" }
                    loginCb.onFinish(code, msg, data?.toString())
                },
                { code, msg, data ->
                    Napier.d { "Unity_Plugin charge callback data: $data" }
                    chargeCb.onFinish(code, msg, data?.toString())
                }
            )
        } else {
            Holyqiqi_SDK.login { code, msg, data ->
                Napier.d { "Unity_Plugin login: $data" }
                loginCb.onFinish(code, msg, data?.toString())
            }
        }
    }

    /**
     * 退出
     */
    @JvmStatic
    fun logout(cb: Holyqiqi_UnityCallback) {
        // The SDK's data is ignored; Unity always receives an empty string.
        Holyqiqi_SDK.logout { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    /**
     * 自渲染广告
     * @param type 类型（1: 激励，其他: 插屏）
     * @param unionId 广告ID
     * @param pname 使用位置
     * @param data 回传给unity的数据
     */
    @JvmStatic
    fun nativeAdShow(type: Int, unionId: String, pname: String, data: String) {
        // Logs through android.util.Log with the class's simple name as the tag, not through
        // Napier.
        Log.d(Holyqiqi_UnityPlugin::class.simpleName, "Unity_Plugin nativeAdShow - $type,$unionId,$pname,$data")
        // Type 1 shows a reward ad; any other value shows a full-screen video with skipLoading set
        // to false.
        if (type == 1) {
            Holyqiqi_SDK.rewardAdShow(unionId, pname) { code, msg, _ ->
                Napier.d { "Unity_Plugin nativeAdShow reward callback data: $code" }
                // Builds "result,type,data", where result is 1 only when code is 1. For example,
                // code 1, type 1 and data "x" give "1,1,x", and any other code gives "0,1,x".
                val content = "${if (code == 1) 1 else 0},$type,$data"
                // Delivers the result to the OnAdCallback method of the game object named by
                // SessionStore rather than to a callback object.
                UnityPlayer.UnitySendMessage(SessionStore.gameObjectName(), "OnAdCallback", content)
            }
        } else {
            Holyqiqi_SDK.fullVideoAdShow(unionId, pname, false) { code, msg, _ ->
                Napier.d { "Unity_Plugin nativeAdShow inter callback data: $code" }
                val content = "${if (code == 1) 1 else 0},$type,$data"
                UnityPlayer.UnitySendMessage(SessionStore.gameObjectName(), "OnAdCallback", content)
            }
        }
    }

    /**
     * 发送自定义事件
     * @param event 事件名称
     * @param jsonMap JSONObject 参数
     */
    @JvmStatic
    fun pushEvent(event: String?, jsonMap: String?) {
        // With a null event name nothing is sent.
        if (event == null) return
        // A null jsonMap also sends nothing, so an event is never pushed without a parameter map.
        jsonMap?.let {
            // If JsonMapParser returns null, the event is dropped silently.
            JsonMapParser.parse(it)?.let { nativeMap ->
                val map = linkedMapOf<String, Any?>()
                nativeMap.forEach {
                    // Each value is converted by JsonValueParser, and the linked map keeps keys in
                    // the order nativeMap yields them.
                    map[it.key] = JsonValueParser.parse(it.value)
                }
                Holyqiqi_SDK.pushEvent(event, map)
            }
        }
    }

    /**
     * 调用好评
     */
    @JvmStatic
    fun requestReview(cb: Holyqiqi_UnityCallback) {
        // The review result is reduced to code and message; data is always sent as an empty
        // string.
        Holyqiqi_SDK.requestReview { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    /**
     * 预加载激励
     * @param unionId 激励ID
     */
    @JvmStatic
    fun rewardAdPreLoad(unionId: String?, cb: Holyqiqi_UnityCallback) {
        // A null id becomes an empty string, and the SDK's data is passed through unconverted.
        Holyqiqi_SDK.rewardAdPreload(unionId ?: "") { code, msg, data ->
            Napier.d { "Unity_Plugin rewardAdPreLoad callback data: $code" }
            cb.onFinish(code, msg, data)
        }
    }

    /**
     * 显示激励
     * @param unionId 激励ID
     * @param pname 使用位置
     */
    @JvmStatic
    fun rewardAdShow(unionId: String?, pname: String?, cb: Holyqiqi_UnityCallback) {
        // Null id and position become empty strings, and only the code is logged.
        Holyqiqi_SDK.rewardAdShow(unionId ?: "", pname ?: "") { code, msg, data ->
            Napier.d { "Unity_Plugin rewardAdShow callback data: $code" }
            cb.onFinish(code, msg, data)
        }
    }

    /**
     * The SDK's data is sent as its toString(), or as null when absent.
     */
    @JvmStatic
    fun socialFrom(cb: Holyqiqi_UnityCallback) {
        Holyqiqi_SDK.socialFrom { code, msg, data ->
            cb.onFinish(code, msg, data?.toString())
        }
    }

    /**
     * invite friends
     */
    @JvmStatic
    fun socialInvite(type: String?, name: String?, ext: String?, cb: Holyqiqi_UnityCallback) {
        // Only type is defaulted to an empty string; name and ext may reach the SDK as null.
        Holyqiqi_SDK.socialInvite(type ?: "", name, ext) { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    /**
     * get my invitation count
     */
    @JvmStatic
    fun socialInviteCount(cb: Holyqiqi_UnityCallback) {
        // Only code and message reach Unity; any count data from the SDK is dropped for an empty
        // string.
        Holyqiqi_SDK.socialInviteCount { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    /**
     * get reward for invitation
     */
    @JvmStatic
    fun socialInviteReward() {
        // Takes no callback, so no reward outcome is reported back through this call.
        Holyqiqi_SDK.socialInviteReward()
    }

    fun socialInviteCount(name: String, cb: Holyqiqi_UnityCallback) {
        Holyqiqi_SDK.socialInviteCount(name) { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }
}
