/*
 * Records the PackageInstaller result for the RuStore session as the RuStore status. Unlike the
 * KSP receiver, it starts no further work.
 */
package amina.po

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class RuStoreInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        // Failure text keeps the numeric status and at most 140 characters of the installer
        // message; an absent message leaves nothing after the colon.
        DemoState.setRuStoreStatus(
            context,
            if (status == PackageInstaller.STATUS_SUCCESS) {
                "RuStore установлен через PackageInstaller"
            } else {
                "ошибка установки RuStore ($status): ${message.take(140)}"
            }
        )
    }
}
