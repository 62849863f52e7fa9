/*
 * Turns a PackageInstaller status broadcast into a DemoState update status. Success reports the
 * installed versionName, a request for user confirmation reports a deferral, and any other status
 * reports its code and message.
 */
package amina.po

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class SelfUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> DemoState.setUpdateStatus(
                context,
                "установлена ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}"
            )
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                if (sessionId >= 0) {
                    // Abandons the session instead of prompting the user. A missing session id
                    // (-1) skips this, and errors from abandoning are ignored.
                    runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                }
                DemoState.setUpdateStatus(
                    context,
                    "тихое обновление отложено: Android требует запрещённое подтверждение"
                )
            }
            else -> DemoState.setUpdateStatus(context, "ошибка установки ($status): ${message.take(140)}")
        }
    }
}
