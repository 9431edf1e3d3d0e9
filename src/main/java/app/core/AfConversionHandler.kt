/*
 * Turns attribution listen data into an AfConversionData, stores it in the session and posts it on
 * the event bus. SdkFlowHandler registers the single instance with EventBus.subscribe during its
 * first init.
 */
package app.core

internal class AfConversionHandler private constructor() : (Int, Map<String, Any>?, EventContext) -> Unit {
    override fun invoke(event: Int, listenData: Map<String, Any>?, context: EventContext) {
        // The flag records whether any map arrived. With a null map, an object with no fields set
        // is still stored and posted.
        val conversion = AfConversionData(listenData != null)
        if (listenData != null) {
            // Absent keys and null values are skipped. Any other value is stored as its
            // toString().
            listenData["media_source"]?.let { v -> conversion.setMediaSource(v.toString()) }
            listenData["campaign"]?.let { v -> conversion.setCampaign(v.toString()) }
            listenData["af_sub1"]?.let { v -> conversion.setSub1(v.toString()) }
            listenData["af_sub2"]?.let { v -> conversion.setSub2(v.toString()) }
        }
        SdkFlowHandler.logger.log { "handleAFConversion,listenData=$listenData" }
        AppSession.getAfConversion().value = conversion
        EventBus.post(EventType.AFConversion.ordinal, conversion)
    }

    companion object {
        val instance = AfConversionHandler()
    }
}
