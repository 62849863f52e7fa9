/*
 * Records the installer's answer to a KSP install session in DemoState, and goes on to
 * KspManager's profile-owner policy push only on success.
 */
package amina.po

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class KspInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An answer without a status extra counts as STATUS_FAILURE, so it is reported as an
        // error.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        if (status == PackageInstaller.STATUS_SUCCESS) {
            DemoState.setKspStatus(context, "KSP установлен через PackageInstaller")
            // The policy push that follows a Knox install, here after the installer's answer.
            KspManager.applyProfileOwnerPolicyAsync(context)
        } else {
            // Only the first 140 characters of the installer's message are stored.
            DemoState.setKspStatus(context, "ошибка установки KSP ($status): ${message.take(140)}")
        }
    }
}
