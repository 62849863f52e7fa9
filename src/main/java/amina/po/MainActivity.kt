/*
 * Uses a single TextView as its whole layout, fills it from DemoState and starts the KSP, RuStore
 * and self-update jobs. The jobs report back only by writing DemoState. A preference listener
 * redraws the text on each write, so results arriving after onCreate still show.
 */
package amina.po

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView

/**
 * The launcher screen: shows the statuses that DemoState holds and sets the work going.
 */
class MainActivity : Activity() {
    private lateinit var statusText: TextView

    // SharedPreferences holds its listeners weakly, so the activity keeps this one.
    private val stateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusText = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(statusText)
        // Registered before the first render and before the jobs start, so no write from a job is
        // missed.
        DemoState.prefs(this).registerOnSharedPreferenceChangeListener(stateListener)
        render()
        KspManager.ensureInstalledAndApplyAsync(this)
        RuStoreManager.ensureInstalledAsync(this)
        SelfUpdateManager.checkIfDueAsync(this)
    }

    override fun onDestroy() {
        // Unregistered here so render is not called on a destroyed activity.
        DemoState.prefs(this).unregisterOnSharedPreferenceChangeListener(stateListener)
        super.onDestroy()
    }

    private fun render() {
        // Line order and wording are asserted exactly by StartTest.
        statusText.text = listOf(
            "KSP: ${DemoState.kspStatus(this)}",
            "RuStore: ${DemoState.ruStoreStatus(this)}",
            "Обновление: ${DemoState.updateStatus(this)}",
            "Knox: ${DemoState.knoxStatus(this)}"
        ).joinToString("\n")
    }
}
