/*
 * Keeps status strings, the last update-check time and the Knox activation result in one private
 * SharedPreferences file, so the screen and the background jobs share them through these getters
 * and setters. Each setter writes with apply(), so the value is visible in memory at once and
 * reaches disk later. MainActivity redraws through a change listener on the same prefs object. A
 * string key that was never written reads as a dash.
 */
package amina.po

import android.content.Context
import android.content.SharedPreferences

/**
 * The statuses that the start screen shows, the last update check and the Knox licence state, kept
 * in the app's SharedPreferences.
 */
object DemoState {
    private const val PREFS = "amina_po_state"
    private const val KSP_STATUS = "ksp_status"
    private const val RUSTORE_STATUS = "rustore_status"
    private const val UPDATE_STATUS = "update_status"
    private const val UPDATE_LAST_CHECK = "update_last_check"
    private const val KNOX_STATUS = "knox_status"
    /**
     * Read by KnoxLicenseManager.isActivated; KnoxLicenseReceiver writes it from each activation
     * result.
     */
    private const val KNOX_ACTIVATED = "knox_activated"
    /**
     * Stored when activation is requested and read back by the receiver to label the result it
     * reports.
     */
    private const val KNOX_REASON = "knox_reason"

    /**
     * Public so callers can register change listeners; every accessor here goes through it, so all
     * keys live in one file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun kspStatus(context: Context): String = status(context, KSP_STATUS)

    fun setKspStatus(context: Context, value: String) = put(context, KSP_STATUS, value)

    fun ruStoreStatus(context: Context): String = status(context, RUSTORE_STATUS)

    fun setRuStoreStatus(context: Context, value: String) = put(context, RUSTORE_STATUS, value)

    fun updateStatus(context: Context): String = status(context, UPDATE_STATUS)

    fun setUpdateStatus(context: Context, value: String) = put(context, UPDATE_STATUS, value)

    fun knoxStatus(context: Context): String = status(context, KNOX_STATUS)

    fun setKnoxStatus(context: Context, value: String) = put(context, KNOX_STATUS, value)

    /**
     * 0 means the update check never ran.
     */
    fun updateLastCheck(context: Context): Long = prefs(context).getLong(UPDATE_LAST_CHECK, 0L)

    fun setUpdateLastCheck(context: Context, time: Long) =
        prefs(context).edit().putLong(UPDATE_LAST_CHECK, time).apply()

    fun knoxActivated(context: Context): Boolean = prefs(context).getBoolean(KNOX_ACTIVATED, false)

    fun setKnoxActivated(context: Context, activated: Boolean) =
        prefs(context).edit().putBoolean(KNOX_ACTIVATED, activated).apply()

    fun knoxReason(context: Context): String = status(context, KNOX_REASON)

    fun setKnoxReason(context: Context, reason: String) = put(context, KNOX_REASON, reason)

    /**
     * A missing key gives "—", so the screen shows a dash instead of null before any job has
     * reported.
     */
    private fun status(context: Context, key: String): String =
        prefs(context).getString(key, null) ?: "—"

    /**
     * apply() does not wait for the disk write, so it is cheap from the main thread and from
     * worker threads alike.
     */
    private fun put(context: Context, key: String, value: String) =
        prefs(context).edit().putString(key, value).apply()
}
