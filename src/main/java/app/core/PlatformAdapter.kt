/*
 * Adapts Holyqiqi_BannerOptions to the Platform interface. It returns the platform name, union ID,
 * app name, device ID and a fixed type string.
 */
package app.core

import com.h.a.Holyqiqi_BannerOptions
import kotlinx.atomicfu.atomic

/**
 * 广告平台适配模块
 * 实现 Platform 接口，提供平台标识、设备信息
 */
class PlatformAdapter(
    val options: Holyqiqi_BannerOptions,
    private val platformName: String
) : Platform {
    val loadedFlag = atomic(false)

    val pendingResult = atomic<Any?>(null)

    // 聚合ID
    private val unionId = options.unionId.ifEmpty {
        AppSession.appInfo().unionId()
    }

    override fun getPlatformName(): String = platformName

    override fun getUnionId(): String = unionId

    override fun getAppName(): String = options.pname

    override fun getDeviceId(): String = DeviceIds.deviceId()

    override fun getPlatformType(): String = "4"
}
