/*
 * Starts and connects the ad, attribution, analytics, crash-reporting, review and remote-config
 * SDKs on behalf of the SdkFlowHandler held as manager. onActivityCreated stores the activity in
 * ActivityHolder, registers LifecycleHandler on EventBus, loads AppSession and starts the ads and
 * advertising-id work. init then wires AppsFlyer and the analytics subscribers, fetches the
 * installation token, calls manager.reportStart() and starts AppLovin. Asynchronous results are
 * posted to EventBus under an EventType ordinal or the caller's event id, as 1 or Success on
 * success and 0 or Fail otherwise. Several methods dereference ActivityHolder.current() with !!,
 * so they need onActivityCreated to have stored an activity first.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task as PlayTask
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.h.a.Holyqiqi_InitOptions
import com.ironsource.mediationsdk.IronSource
import io.github.aakira.napier.Napier

/**
 * manager supplies reportStart, resultMessageMapper and fopenInfo, all of which are used below.
 */
class AppBootstrap(val manager: SdkFlowHandler){
    /**
     * ResumeTask runs on every call, while IronSource is resumed only when data is an Activity, so
     * a null or non-activity argument skips that step.
     */
    fun onResume(data:Any?){
        // onlineFlag is set by LifecycleHandler.onStop only while AppSession.isBackground.value is false, so this
        // fires only if AppSession.isBackground.value became true between stop and resume.
        if(AppSession.onlineFlag.value && AppSession.isBackground.value){
            // Cleared before the callback so one stop produces at most one manager.reportStart(true).
            AppSession.onlineFlag.value=false
            manager.reportStart(true)
        }
        ResumeTask().run()
        if(data is Activity){
            IronSource.onResume(data)
        }
    }
    fun isReady(): Boolean {
        return AppConfig.isReady()
    }
    /**
     * The result arrives as an EventBus post under EventType.RequestView: payload 1 with Success
     * once the in-app flow completes or the store page is opened, and 0 with Fail otherwise.
     */
    fun requestReview(){
        try {
            // Anything thrown while creating or requesting the flow, including a null current
            // activity, falls through to the path below.
            val reviewManager=ReviewManagerFactory.create(ActivityHolder.current()!!)
            val request=reviewManager.requestReviewFlow()
            request.addOnCompleteListener {task->
                onReviewFlowRequested(reviewManager,task)
            }
        }catch(t:Throwable){
            // Fall back to the store page when the in-app review flow is unavailable; with no
            // activity to open it from, the request fails.
            val activity=ActivityHolder.current()
                ?:return EventBus.post(EventType.RequestView.ordinal,0,MessageCode.Fail.ordinal)
            val intent=Intent(Intent.ACTION_VIEW)
            // The store URL is built from the activity's own package name, so the listing shown is
            // this app's.
            intent.data=Uri.parse("https://play.google.com/store/apps/details?id="+activity.packageName)
            // Limits the view intent to the Play Store app rather than letting the system choose a
            // handler.
            intent.setPackage("com.android.vending")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            EventBus.post(EventType.RequestView.ordinal,1,MessageCode.Success.ordinal)
        }
    }
    /**
     * data must be an Activity, or the cast throws. It is stored first because
     * MobileAds.initialize and AdIdFetcher later read it back through ActivityHolder.current().
     */
    fun onActivityCreated(data:Any?){
        ActivityHolder.set(data as Activity)
        EventBus.register(LifecycleHandler())
        EventBus.post(EventType.OnBecomeActive.ordinal,sticky=true)
        // AppSession.load() comes before AppSession.user() is read for the Crashlytics user id.
        AppSession.load()
        AppSession.projectId.value=FirebaseApp.getInstance().options.projectId
        FirebaseCrashlytics.getInstance().setUserId(AppSession.user().getUserId())
        AnalyticsProvider.instance().init()
        AnalyticsProvider.instance().subscribe(AnalyticsUserIdSetter.instance)
        ErrorReporter.setHandler(CrashReporter())
        ErrorReporter.setMessageFormatter(manager.resultMessageMapper)
        // When LocalStorage already holds an advertising-id entry (written by AdIdFetcher),
        // ActivityHolder.cachedId() is logged before the background lookup runs.
        if(LocalStorage.instance.get(EncodedValue(AdvertisingIdKey))!=null){
            ErrorReporter.reportMessage(ActivityHolder.cachedId())
        }
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
        // thread, so AdIdFetcher is handed to runAsync instead of being called inline.
        MainThreadDispatcher.runAsync(AdIdFetcher)
        MobileAds.initialize(ActivityHolder.current()!!) {status->
            onAdsInitialized(status)
        }
        Platform.init()
        MainThreadDispatcher.post(ResourceReleaser)
    }
    /**
     * Posts event with 1 when fetch-and-activate succeeds, and with 0 when it fails or when setup
     * throws. Values fetched within the last 720 seconds (12 minutes) are reused, and a fetch
     * gives up after 60 seconds.
     */
    fun fetchRemoteConfig(event:Int){
        try {
            val config=FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(720)
                .setFetchTimeoutInSeconds(60)
                .build()
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(config)
            FirebaseRemoteConfig.getInstance()
                .fetchAndActivate()
                .addOnCompleteListener(ActivityHolder.current()!!,){task->
                    onRemoteConfigFetched(event,task)
                }
        }catch(t:Throwable){
            ErrorReporter.reportThrowable(t)
            EventBus.post(event,0)
        }
    }
    /**
     * Order matters: the tracker is initialised before withSdk, and subscribers are registered
     * before the token fetch and manager.reportStart().
     */
    fun init(data:Holyqiqi_InitOptions){
        AppsFlyerTracker.instance.init()
        DefaultHandlers.instance.init()
        // withSdk receives AppsFlyerInitializer, which copies the AppsFlyer UID into
        // AppSession.user().
        AppsFlyerTracker.instance.withSdk(AppsFlyerInitializer.instance)
        // AnalyticsInitializer is created per call, because it is an inner class that reads
        // manager.fopenInfo.
        AnalyticsProvider.instance().subscribe(AnalyticsInitializer())
        HandlerRegistry.instance.init()
        fetchInstallationToken()
        manager.reportStart()
        initAppLovin()
    }
    /**
     * Reads the value activated by the last successful fetchRemoteConfig, or the default when
     * nothing has been activated.
     */
    fun getRemoteString(k:String):String {
        return FirebaseRemoteConfig.getInstance().getString(k)
    }
    fun isPrivacyRestricted():Boolean {
        return false
    }
    fun runSafely(fn: () -> Unit) {
        return fn()
    }
    /**
     * The flow is launched only if requesting ReviewInfo succeeded. A failed request reports its
     * exception and posts Fail.
     */
    private fun onReviewFlowRequested(reviewManager: ReviewManager,task: PlayTask<ReviewInfo>){
        if(task.isSuccessful){
            val info=task.result
            // onReviewFlowCompleted posts Success without inspecting the completed task.
            reviewManager.launchReviewFlow(ActivityHolder.current()!!,info).addOnCompleteListener {result->
                onReviewFlowCompleted(result)
            }
        }else{
            ErrorReporter.reportThrowable(task.exception!!)
            EventBus.post(EventType.RequestView.ordinal,0,MessageCode.Fail.ordinal)
        }
    }
    private fun onReviewFlowCompleted(task: PlayTask<*>){
        EventBus.post(EventType.RequestView.ordinal,1,MessageCode.Success.ordinal)
    }
    fun dispatchEvent(event:Int){
        AppsFlyerTracker.instance.logEvent(event)
    }
    /**
     * event is the caller's event id; the payload is 1 for success and 0 otherwise.
     */
    private fun onRemoteConfigFetched(event:Int,task: Task<*>){
        if(task.isSuccessful){
            EventBus.post(event,1)
        }else{
            EventBus.post(event,0)
        }
    }
    private fun onAdsInitialized(status: InitializationStatus){}
    /**
     * getToken(false) returns the cached installation token unless it has expired. Only the
     * outcome is logged, and the token itself is not kept.
     */
    private fun fetchInstallationToken(){
        try {
            FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener { task ->
                logInstallationToken(task)
            }
        }catch(e:Throwable){
            ErrorReporter.reportThrowable(e)
        }
    }
    /**
     * There are three outcomes: a non-null result logs success, a failure with an exception logs
     * its message, and any other case, including success with a null result, logs the fixed "not
     * msg" text.
     */
    private fun logInstallationToken(task: Task<*>){
        if(task.isSuccessful && task.result!=null){
            // Napier receives the message as a () -> String; the message classes below implement
            // that type.
            Napier.i(message = InstallTokenSuccessMessage())
        }else{
            if(task.exception!=null){
                Napier.i(message = InstallTokenErrorMessage(task))
            }else{
                Napier.i(message = InstallTokenMessage)
            }
        }
    }
    /**
     * Runs when AppLovin initialisation completes. config is unused, and consent is set to true
     * both in AppLovinPrivacySettings and in AppSession.consent.
     */
    private fun grantAppLovinConsent(config: AppLovinSdkConfiguration){
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityHolder.current())
        AppSession.consent.value=true
    }
    /**
     * The SDK instance is created with the key from AppSession.appInfo() before initializeSdk
     * starts initialisation.
     */
    private fun initAppLovin(){
        val config=AppLovinSdkSettings(ActivityHolder.current())
        AppLovinSdk.getInstance(AppSession.appInfo().appLovinSdkKey(),config,
            ActivityHolder.current())
        AppLovinSdk.initializeSdk(ActivityHolder.current()) { config ->
            grantAppLovinConsent(config)
        }
    }
    /**
     * This singleton callback is given to AppsFlyerTracker.withSdk. It stores the AppsFlyer UID
     * for the current activity as the user's uid.
     */
    class AppsFlyerInitializer():(AppsFlyerLib)->Unit {
        companion object {
            val instance = AppsFlyerInitializer()
        }
        override fun invoke(appsFlyer: AppsFlyerLib) {
            AppSession.user().setUid(appsFlyer.getAppsFlyerUID(ActivityHolder.current()!!))
        }
    }
    /**
     * This shared callback is subscribed in onActivityCreated, so Firebase Analytics is given the
     * same user id that was set on Crashlytics.
     */
    class AnalyticsUserIdSetter():(FirebaseAnalytics)->Unit {
        companion object {
            val instance = AnalyticsUserIdSetter()
        }
        override fun invoke(analytics: FirebaseAnalytics) {
            analytics.setUserId(AppSession.user().getUserId())
        }
    }
    /**
     * Unlike its sibling callbacks it is an inner class, because it reads the enclosing manager's
     * fopenInfo.
     */
    inner class AnalyticsInitializer():(FirebaseAnalytics)->Unit {
        override fun invoke(analytics: FirebaseAnalytics) {
            // The property name comes from ConfigKeys through KeyFormatter, and its value is the
            // second element of manager.fopenInfo.
            analytics.setUserProperty(KeyFormatter.format(ConfigKeys.userProperty()), manager.fopenInfo.second)
            val appInstanceId=analytics.appInstanceId
            // appInstanceId is a Task. The id is stored only on success, and nothing happens on
            // failure.
            appInstanceId.addOnSuccessListener {
                AppSession.user().setAppInstanceId(appInstanceId.result)
            }
        }
    }
    /**
     * Installed as ErrorReporter's handler in onActivityCreated: each throwable is recorded in
     * Crashlytics as a non-fatal exception, and each message becomes a Crashlytics log line.
     */
    class CrashReporter():ErrorSink {
        override fun onThrowable(e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // A JsError also produces a js_error analytics event, which is delivered by
            // subscribing a logger to AnalyticsProvider.
            if(e is JsError){
                AnalyticsProvider.instance().subscribe(JsErrorLogger(e))
            }
        }
        override fun onMessage(msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }
        class JsErrorLogger(private val e: JsError):(FirebaseAnalytics)->Unit {
            override fun invoke(analytics: FirebaseAnalytics) {
                logJsError(analytics)
            }
            private fun logJsError(analytics: FirebaseAnalytics) {
                val params = Bundle().apply {
                    // The event parameters name and msg come from the JsError's own accessors.
                    putString("name", e.name())
                    putString("msg", e.message())
                }
                analytics.logEvent("js_error", params)
            }

        }
    }
    /**
     * Registered on EventBus in onActivityCreated. It exposes no channels, and two of its three
     * handlers listen on OnStop.
     */
    class LifecycleHandler:HandlerRegistry {
        override fun getChannels():List<QueuedEventHandler<*,*>> = emptyList()
        override fun getHandlers():List<EventHandler<*>>{
            return listOf(
                EventHandler(::onActivityResult).subscribe(EventType.OnActivityResult.ordinal),
                EventHandler(::onStop).subscribe(EventType.OnStop.ordinal),
                EventHandler(::handlePause).subscribe(EventType.OnStop.ordinal)
            )
        }
        private fun onActivityResult(event:Int,data: OnActivityResultData,context:EventContext){
            ActivityResultDispatcher.dispatch(data)
        }
        /**
         * Marks the session for the manager.reportStart(true) call, which runs only once
         * AppSession.isBackground.value is true.
         */
        private fun onStop(event:Int,data:Any?,context:EventContext){
            if(!AppSession.isBackground.value){
                AppSession.onlineFlag.value=true
            }
        }
        private fun handlePause(event:Int,data: Activity,context:EventContext){
            IronSource.onPause(data)
        }
    }
    /**
     * Runs through MainThreadDispatcher.runAsync, started from onActivityCreated.
     */
    object AdIdFetcher:()->Unit {
        override fun invoke() {
            fetchAdvertisingId()
        }
        private fun fetchAdvertisingId(){
            try {
                // Any failure, including a null current activity, is reported and leaves the
                // previously stored id unchanged.
                val advertisingIdInfo=AdvertisingIdClient.getAdvertisingIdInfo(ActivityHolder.current()!!)
                val id=advertisingIdInfo.id
                // A null id skips all three writes, so the value stored earlier is kept.
                if(id!=null){
                    AppSession.user().setAdvertisingId(id)
                    ErrorReporter.reportMessage(id)
                    // This is stored under the encoded AdvertisingIdKey, which is the same entry
                    // onActivityCreated checks on the next launch.
                    LocalStorage.instance.put(EncodedValue(AdvertisingIdKey),id)
                }
            }catch(e:Throwable){
                ErrorReporter.reportThrowable(e)
            }
        }
    }
    class InstallTokenSuccessMessage():()->String {
        override fun invoke(): String {
            return "Installation auth token received"
        }
    }
    /**
     * Built only when task.exception is non-null, as checked in logInstallationToken.
     */
    class InstallTokenErrorMessage(private val task: Task<*>):()->String {
        override fun invoke(): String {
            return "Installation auth token msg:${task.exception!!.message}"
        }
    }
    object InstallTokenMessage:()->String {
        override fun invoke(): String {
            return "Installation auth token not msg"
        }
    }
    /**
     * Posted from onActivityCreated. Each ad manager is released only if one currently exists.
     */
    object ResourceReleaser:()->Unit {
        override fun invoke() {
            AdManager.current()?.release()
            SecondaryAdManager.current()?.release()
        }
    }
}
