/*
 * Supplies a fixed platform name and a language-country tag such as en-US, which is read once at
 * initialization.
 */
package app.core

import java.util.Locale

/**
 * 设备信息模块
 * 平台类型、语言信息
 */
object ClientInfo {
    // 系统类型
    val platform = "android"

    // 客户端语言
    val locale = run {
        val locale = Locale.getDefault()
        "${locale.language}-${locale.country}"
    }
}
