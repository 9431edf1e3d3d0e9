/*
 * Builds URLs the same way as RegionDomain, but keeps the region only in memory. Each new instance
 * starts again from regionDefault.
 */
package app.core

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 静态域名模块 (Open 类)
 * 线路前缀只保存在内存中，不做持久化
 */
open class StaticRegionDomain(
    private val domain: AtomicRef<String>,
    regionDefault: String?
) : UrlProvider {
    private val region = atomic(regionDefault)

    override fun buildUrl(path: String): String {
        val r = region.value
        // A null or empty region, including an empty string passed to setRegion, drops the prefix.
        return if (r.isNullOrEmpty()) {
            "https://${domain.value}$path"
        } else {
            "https://$r-${domain.value}$path"
        }
    }

    override fun setRegion(region: String) {
        this.region.value = region
    }
}
