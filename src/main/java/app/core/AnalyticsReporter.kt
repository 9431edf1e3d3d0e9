/*
 * Defines the four reporting calls, each taking analytics values keyed by AnalyticsKey.
 */
package app.core

interface AnalyticsReporter {
        fun reportEvents(map:Map<AnalyticsKey,Any>)

        fun reportUserStats(map:Map<AnalyticsKey,Any>)

        fun reportTrackingParams(map:Map<AnalyticsKey,Any>)

        fun reportUserProperties(map:Map<AnalyticsKey,Any>)
}
