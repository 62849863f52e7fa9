/*
 * Handles Knox licence-status broadcasts. Results that are not activations are ignored. Otherwise
 * it records whether activation succeeded, together with the reason saved at request time. On
 * success it restarts the KSP and RuStore install jobs that were waiting for the licence.
 */
package amina.po

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager

class KnoxLicenseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 when the extra is absent, which never equals the activation type, so such intents are
        // dropped here.
        val type = intent.getIntExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_RESULT_TYPE, -1)
        if (type != KnoxEnterpriseLicenseManager.LICENSE_RESULT_TYPE_ACTIVATION) return
        // A missing error code is treated as a failure.
        val code = intent.getIntExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, -1)
        val reason = DemoState.knoxReason(context)
        // Example: the stub sends code 201, so activated is false and the status ends in "код
        // 201".
        val activated = code == KnoxEnterpriseLicenseManager.ERROR_NONE
        DemoState.setKnoxActivated(context, activated)
        if (!activated) {
            DemoState.setKnoxStatus(context, "Knox activation отклонена ($reason): код $code")
            return
        }
        DemoState.setKnoxStatus(context, "Knox activation выполнена ($reason)")
        // The runs that stopped at the licence gate start over.
        KspManager.ensureInstalledAndApplyAsync(context)
        RuStoreManager.ensureInstalledAsync(context)
    }
}
