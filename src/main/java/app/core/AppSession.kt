/*
 * Process-wide SDK state kept in atomics and volatile fields, so any thread can read it. appInfo
 * loads the manifest values lazily on first use. That first call needs
 * ActivityHolder.currentActivity set, or the !! in load throws. The user, account and tracker
 * objects are created once and shared.
 */
package app.core

import android.content.pm.PackageManager
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * The SDK's process-wide state.
 */
object AppSession {
    val onlineFlag = atomic(false)
    val consent = atomic(false)
    val projectId = atomic<String?>(null)
    val initState = atomic(false)
    val useRegion = atomic(false)
    val apiUrl = atomic("")
    val skipAdRevenue = atomic(false)
    val skipAdGuard = atomic(false)
    val isBackground = atomic(false)
    private val adsDisabled = atomic(false)
    private val reconnecting = atomic(false)
    private val afConversion = atomic<AfConversionData?>(null)
    /**
     * Taken when AppSession is first touched, not when the process starts.
     */
    private val fopenMillis = Clock.now()
    @Volatile private var info: AppInfo? = null
    private val user = UserInfo()
    val account = Account()
    val tracker = Tracker()

    fun adsDisabled(): AtomicBoolean = adsDisabled
    fun reconnecting(): AtomicBoolean = reconnecting
    fun getAfConversion(): AtomicRef<AfConversionData?> = afConversion
    fun getFopenMillis(): Long = fopenMillis
    fun user(): UserInfo = user
    /**
     * The info is cached after the first load; two threads that both find it null each call load,
     * and the last assignment wins.
     */
    fun appInfo(): AppInfo = info ?: load()

    /**
     * Reads the app info and the SDK server's domain from the manifest.
     */
    fun load(): AppInfo {
        val activity = ActivityHolder.currentActivity!!
        val meta = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        // A value already in apiUrl is kept; the manifest is read only while it is empty, and a
        // missing key leaves it "".
        if (apiUrl.value.isEmpty()) apiUrl.value = meta.getString("Holyqiqi_API_DOMAIN") ?: ""
        return AppConfig.loadAppInfo().also { info = it }
    }
}

/**
 * The manifest's app info, by loadAppInfo's positions.
 */
class AppInfo(
    private val appId: String, val appKey: String, val param1: String, val appsFlyerDevKey: String,
    private val appLovinSdkKey: String, private val channel: String, val rewardUnionId: String, val interUnionId: String,
    val bannerUnionId: String, val appOpenUnionId: String, val autoStart: Boolean,
) {
    @Volatile var version: String? = null

    fun appId(): String = appId
    fun appLovinSdkKey(): String = appLovinSdkKey
    fun unionId(): String = bannerUnionId
    /**
     * An empty channel is reported as null.
     */
    fun channel(): String? = channel.ifEmpty { null }
    fun version(): String? = version
}

/**
 * The current user's values.
 */
class UserInfo {
    @Volatile private var uid: String? = null
    @Volatile private var token: String? = null
    @Volatile private var avatar: String? = null
    @Volatile private var gender: Int? = null
    @Volatile private var level: Int? = null
    @Volatile private var platformToken: String? = null
    @Volatile private var expireTime: Long? = null
    @Volatile private var advertisingId: String? = null
    @Volatile private var appInstanceId: String? = null

    fun getUid(): String? = uid
    fun setUid(v: String?) { uid = v }
    /**
     * Gives "" instead of null when no uid is set.
     */
    fun getUserId(): String = uid ?: ""
    fun getToken(): String? = token
    fun setToken(v: String?) { token = v }
    fun getAvatar(): String? = avatar
    fun setAvatar(v: String?) { avatar = v }
    fun setGender(v: Int?) { gender = v }
    fun setLevel(v: Int?) { level = v }
    fun setPlatformToken(v: String?) { platformToken = v }
    fun setExpireTime(v: Long?) { expireTime = v }
    fun getAdvertisingId(): String? = advertisingId
    fun setAdvertisingId(v: String?) { advertisingId = v }
    fun setAppInstanceId(v: String?) { appInstanceId = v }
}

/**
 * The saved account: logged in while a token is saved.
 */
class Account {
    @Volatile private var loginTypes: List<String> = emptyList()

    /**
     * Login state depends only on SessionStore's saved token, not on loginTypes.
     */
    fun isLogin(): Boolean = SessionStore.getSavedToken().isNotEmpty()
    fun getLoginTypes(): List<String> = loginTypes
    fun setLoginTypes(types: List<String>) { loginTypes = types }
}
