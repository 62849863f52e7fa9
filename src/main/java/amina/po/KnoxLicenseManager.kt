package amina.po

import android.content.Context
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager

object KnoxLicenseManager {
    // The same placeholder that KspManager uses; the real key is filled in for a release.
    private const val LICENSE_KEY = "YOUR_KPE_LICENSE_KEY"

    /**
     * Answers from the stored result of the last activation, which KnoxLicenseReceiver records.
     */
    fun isActivated(context: Context): Boolean = DemoState.knoxActivated(context)

    fun activateAsync(context: Context, reason: String) {
        val app = context.applicationContext
        DemoState.setKnoxReason(app, reason)
        DemoState.setKnoxStatus(app, "Knox activation запрошена: $reason")
        // Knox answers later with its licence-status broadcast.
        KnoxEnterpriseLicenseManager.getInstance(app).activateLicense(LICENSE_KEY)
    }
}
