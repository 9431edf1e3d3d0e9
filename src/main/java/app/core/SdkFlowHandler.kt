/*
 * Drives the SDK life cycle by registering handlers for create, resume, init, remote config, A/B
 * test config and review requests, and forwarding each to an AppBootstrap built around this
 * handler. Init is declared to wait for OnCreate and OnBecomeActive, and A/B config is declared to
 * wait for RemoteConfig. The four flags make setup and the first A/B fetch run only once. Remote
 * config values are copied into AppSession, AppConfig, ErrorReporter and UpdateHandler.
 */
package app.core

import com.h.a.Holyqiqi_DataInit
import com.h.a.Holyqiqi_InitOptions
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

class SdkFlowHandler : HandlerRegistry {

    /**
     * A second onCreate is reported as an error instead of being handled again.
     */
    private var created = false
    private var inited = false
    /**
     * Set when a RemoteConfig event carries data 1, which lets callAbTestConfig skip its own
     * fetch.
     */
    private var remoteUpdated = false
    /**
     * Set by the first A/B request that starts a fetch, so later requests dispatch at once.
     */
    private var abTestRequested = false

    companion object {
        internal val logger: Logger = Logger(SdkFlowHandler::class)
    }

    private val bootstrap: AppBootstrap = AppBootstrap(this)
    /**
     * Lazy, so the stored fopen_time is read or created at most once per handler, on first use.
     */
    val fopenInfo: Pair<Boolean, String> by lazy { FopenInfoProvider.load() }
    val resultMessageMapper: (Int) -> String
        get() = ResultMessageMapper

    override fun getChannels(): List<QueuedEventHandler<*, *>> {
        val c = EventType.OnCreate
        val rc = EventType.RemoteConfig
        return listOf<QueuedEventHandler<*, *>>(
            DirectEventHandler(c.ordinal, ::onCreate),
            DirectEventHandler(EventType.OnResume.ordinal, ::onResume),
            WaitingEventHandler(EventType.Init.ordinal, ::callInit).waitFor(
                intArrayOf(
                    c.ordinal,
                    EventType.OnBecomeActive.ordinal
                )
            ),
            DirectEventHandler(rc.ordinal, ::onRemoteConfig),
            WaitingEventHandler(EventType.AbTestConfig.ordinal, ::callAbTestConfig).waitFor(intArrayOf(rc.ordinal)),
            WaitingEventHandler(EventType.RequestView.ordinal, ::callRequestReview)
        )
    }

    private fun subscribeConversionListener(): Unit {
        // Called only on the first callInit, so the conversion handler is subscribed once per
        // handler.
        val listenerId = EventBus.subscribe(AfConversionHandler.instance)
        bootstrap.dispatchEvent(listenerId)
    }

    // Sends a heartbeat every 120 seconds; h_time is "1" only for the first one.
    private fun startHeartbeat(): Unit {
        // Captured by the scheduled block and cleared after the first send.
        val active = atomic(true)
        MainThreadDispatcher.schedule(120.0.toDuration(DurationUnit.SECONDS)) {
            AppSession.tracker.send(
                "heartbeat",
                mapOf(
                    "type" to (if (AppSession.isBackground.value) "2" else "1"),
                    "h_time" to (if (active.value) "1" else "2"),
                    "c_time" to Clock.currentTime()
                )
            )
            active.value = false
            true
        }
    }

    private fun onCreate(event: Int, data: Any?, context: EventContext): Unit {
        logger.log { OnCreateLogMessage.toString() }
        if (created) {
            ErrorReporter.reportThrowable(Exception("duplicate onCreate"))
            return
        }
        created = true
        bootstrap.onActivityCreated(data)
        startHeartbeat()
        // Auto start is posted to a later main-thread turn, and only when an account is already
        // logged in at creation.
        if (AppSession.account.isLogin()) {
            MainThreadDispatcher.post(AutoStartAction.instance)
        }
    }

    private fun onResume(event: Int, data: Any?, context: EventContext): Unit {
        logger.log { OnResumeName.toString() }
        bootstrap.onResume(data)
        context.handler.dispatch(intArrayOf(event))
    }

    private fun callRequestReview(event: Int, data: Unit, context: EventContext): Unit {
        bootstrap.requestReview()
    }

    private fun callInit(event: Int, data: Holyqiqi_InitOptions, context: EventContext): Unit {
        logger.log { "callInit,inited=$inited" }
        // Built fresh on each call, so a repeated init reports the current key, token and login
        // types. The eighth value is true only on android with initState set. The ninth is true
        // only on ios when bootstrap reports a privacy restriction.
        fun createResult(): Holyqiqi_DataInit = Holyqiqi_DataInit(
            ClientInfo.platform,
            AppConfig.getAppKey(),
            data.getAppv(),
            AppConfig.getSavedKey(),
            AppConfig.getSavedToken(),
            AppSession.account.getLoginTypes().joinToString(","),
            Clock.now(),
            ClientInfo.platform == "android" && AppSession.initState.value,
            ClientInfo.platform == "ios" && bootstrap.isPrivacyRestricted()
        )

        fun buildAndDispatch(): Unit {
            val result = createResult()
            // Set only after a result is built, so if createResult throws on the first call, the
            // next Init repeats the whole setup.
            inited = true
            logger.log { "callInit,inited=$inited,data=$result" }
            EventBus.post(event, 1, MessageCode.Success.ordinal, result)
        }

        // The first Init stores the app version and region before bootstrap.init sees the options.
        if (!inited) {
            AppConfig.setAppVersion(data.getAppv())
            AppSession.useRegion.value = data.getUseRegion()
            bootstrap.init(data)
            // Must follow bootstrap.init, and must come before createResult, which reads
            // initState.
            AppSession.initState.value = bootstrap.isReady()
            subscribeConversionListener()
            // The fetch is tied to the RemoteConfig event id, which onRemoteConfig handles.
            bootstrap.fetchRemoteConfig(EventType.RemoteConfig.ordinal)
            // Only the dispatch runs inside runSafely. Exceptions from the setup steps above reach
            // the caller.
            bootstrap.runSafely { buildAndDispatch() }
        } else {
            // Later Init events skip setup and only report a fresh result.
            buildAndDispatch()
        }
    }

    /**
     * f is "3" after returning from the background. Otherwise it is "1" on the first open and "2"
     * after that. For example, a cold start with a stored fopen_time gives first false, so f is
     * "2".
     */
    fun reportStart(fromBackground: Boolean = false): Unit {
        AppSession.tracker.track(
            "/flowsdk/start",
            mapOf(
                "f" to (if (fromBackground) "3" else (if (!fopenInfo.first) "2" else "1"))
            )
        )
    }

    private fun onRemoteConfig(event: Int, data: Int, context: EventContext): Unit {
        // Only data 1 marks the config as updated, but the values below are applied for any data.
        if (data == 1) {
            remoteUpdated = true
        }
        val updateParam = bootstrap.getRemoteString("update")
        if (updateParam != null) {
            val trimmed = updateParam.trim()
            if (trimmed.isNotEmpty()) {
                // "1,5.2" gives true and "5.2". "0" gives false and null, because split always
                // yields at least one part.
                val parts = trimmed.split(',')
                UpdateHandler.handle(parts[0] == "1", parts.getOrNull(1))
            }
        }

        val apiUrl = bootstrap.getRemoteString("api_url")
        if (apiUrl != null) {
            val trimmed = apiUrl.trim()
            if (trimmed.isNotEmpty()) {
                AppSession.apiUrl.value = trimmed
            }
        }

        val loginTypes = bootstrap.getRemoteString("login_types")
        // Unlike update and api_url, this value is not trimmed before parsing, and an empty parse
        // keeps the current login types.
        if (loginTypes != null && loginTypes.isNotEmpty()) {
            val parsed = LoginRequest.parse(loginTypes)
            if (parsed.isNotEmpty()) {
                AppSession.account.setLoginTypes(parsed)
            }
        }

        val abId = bootstrap.getRemoteString("ab_id")
        if (abId != null && abId.length > 0) {
            AppConfig.setAbId(abId)
        }

        val skipAdRevenue = bootstrap.getRemoteString("skip_third_adrevenue")
        // Any value other than "1", including an empty one, clears the flag. A missing key leaves
        // it unchanged. The same holds for the two flags below.
        if (skipAdRevenue != null) {
            AppSession.skipAdRevenue.value = skipAdRevenue == "1"
        }

        val pushLog = bootstrap.getRemoteString("enable_push_runtime_log")
        if (pushLog != null) {
            ErrorReporter.setEnabled(pushLog == "1")
        }

        val skipAdGuard = bootstrap.getRemoteString("skip_ad_guard")
        if (skipAdGuard != null) {
            AppSession.skipAdGuard.value = skipAdGuard == "1"
        }
    }

    private fun callAbTestConfig(event: Int, data: Unit, context: EventContext): Unit {
        fun parseConfigMap(str: String?): MutableMap<String, String> {
            val result = linkedMapOf<String, String>()
            // A null or empty string, or JSON that JsonMapParser rejects, yields an empty map.
            // Entries whose value JsonValueParser rejects are dropped.
            if (str.isNullOrEmpty()) return result
            JsonMapParser.parse(str)?.forEach {
                val value = JsonValueParser.parse(it.value)
                if (value != null) {
                    result[it.key] = value
                }
            }
            return result
        }

        fun dispatchDelayed(): Unit {
            val jsContent = bootstrap.getRemoteString("js_content")
            val abContent = bootstrap.getRemoteString("ab_content")
            // Entries from ab_content replace js_content entries with the same key, because they
            // are put last.
            val configMap = parseConfigMap(jsContent).apply {
                putAll(parseConfigMap(abContent))
            }
            logger.info { "callAbTestConfig,data=$configMap" }
            EventBus.post(event, 1, MessageCode.Success.ordinal, configMap)
        }

        // The first request waits for a fresh remote config unless one has already arrived.
        if (!abTestRequested && !remoteUpdated) {
            abTestRequested = true
            // The fetched data is re-posted as a RemoteConfig event so onRemoteConfig applies it
            // before the merged config is dispatched.
            val remoteFlow = context.handler.subscribe { _: Int, remoteData: Any?, _: EventContext ->
                EventBus.post(EventType.RemoteConfig.ordinal, remoteData, true)
                dispatchDelayed()
            }
            // This fetch reports to the subscription created above, not to the RemoteConfig event
            // id.
            bootstrap.fetchRemoteConfig(remoteFlow)
        } else {
            // Reached once a config has arrived with data 1 or a fetch was already requested, so
            // the current remote values are used.
            dispatchDelayed()
        }
    }
}
