/*
 * Device and app descriptors and small helpers: model and OS strings, ANDROID_ID with a stored
 * fallback, store channel, string resources by name, manifest key bytes, analytics name cleaning
 * and loose JSON parsing.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.util.Locale

class DeviceInfo(val model: String, val osVersion: String, val manufacturer: String, val language: String) {
    /**
     * Filled from DeviceIds at construction, so it is the stored UUID, unlike getDeviceId, which
     * prefers ANDROID_ID.
     */
    @Volatile var deviceId: String = DeviceIds.deviceId()
    @Volatile var channel: String = ""
}

object DeviceInfoHelper {
    fun getModel(): String = Build.MODEL ?: ""
    fun getOSVersion(): String = Build.VERSION.RELEASE ?: ""
    fun getManufacturer(): String = Build.MANUFACTURER ?: ""
    fun getLanguage(): String = Locale.getDefault().language
    /**
     * Needs a current activity; when ANDROID_ID is null, the stored UUID is used instead.
     */
    fun getDeviceId(): String = Settings.Secure.getString(ActivityHolder.currentActivity!!.contentResolver, Settings.Secure.ANDROID_ID) ?: DeviceIds.deviceId()
}

/**
 * The store channel: the manifest's CHUANYIN_STORE, else the installer's package name.
 */
object ChannelResolver {
    @Suppress("DEPRECATION")
    fun resolve(activity: Activity): String = AppConfig.storeChannel.ifEmpty { activity.packageManager.getInstallerPackageName(activity.packageName) ?: "" }
}

object AndroidApis {
    /**
     * The string resource of that name, or null when the app has none.
     */
    fun lookupResourceByName(context: Context, name: String): String? =
        context.resources.getIdentifier(name, "string", context.packageName).takeIf { it != 0 }?.let(context::getString)
}

/**
 * Keys in the manifest are kept as given: the value's bytes are returned unchanged.
 */
object KeyDecoder {
    @Suppress("UNUSED_PARAMETER")
    fun decode(key: String, value: String): ByteArray = value.toByteArray()
}

/**
 * Analytics names: letters, digits and underscores, at most 24 characters.
 */
object KeyFormatter {
    /**
     * Each disallowed character becomes one underscore before truncation, so "level-up.done!"
     * becomes "level_up_done_".
     */
    fun format(key: String): String = key.replace(Regex("[^A-Za-z0-9_]"), "_").take(24)
}

object ConfigKeys {
    fun userProperty(): String = "fopen_time"
}

object JsonMapParser {
    /**
     * A JSON object's entries, or null when str is not one.
     */
    fun parse(str: String): Map<String, Any?>? = runCatching { JSONObject(str) }.getOrNull()?.let { json ->
        json.keys().asSequence().associateWith { json.opt(it) }
    }
}

object JsonValueParser {
    /**
     * A value as text; null and JSON null give null.
     */
    fun parse(value: Any?): String? = if (value == null || value == JSONObject.NULL) null else value.toString()
}
