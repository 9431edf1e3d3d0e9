/*
 * Builds https URLs on a domain, with an optional region prefix. The region is kept in
 * LocalStorage under a key per name, so it persists across instances.
 */
package app.core

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 线路域名模块 (Open 类)
 * 支持线路重定向，持久化到 LocalStorage
 * 重定向格式: region-domain
 */
open class RegionDomain(
    private val name: String,
    private val domain: AtomicRef<String>,
    private val regionDefault: String?
) : UrlProvider {
    // 首次使用时读取已保存的线路，未保存则使用默认线路
    private val lazyRegion by lazy {
        // Read on first use. A null or empty saved value falls back to regionDefault.
        val saved = LocalStorage.instance.get("region_redirect_$name")
        atomic(if (saved.isNullOrEmpty()) regionDefault else saved)
    }

    /**
     * 设置线路前缀
     */
    override fun setRegion(region: String) {
        // Touching lazyRegion here runs the lazy read first, even if no URL has been built yet.
        // Memory is updated before storage.
        lazyRegion.value = region
        LocalStorage.instance.put("region_redirect_$name", region)
    }

    override fun buildUrl(path: String): String {
        val region = lazyRegion.value
        return if (region.isNullOrEmpty()) {
            "https://${domain.value}$path"
        } else {
            "https://$region-${domain.value}$path"
        }
    }
}
