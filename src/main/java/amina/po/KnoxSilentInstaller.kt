/*
 * Installs or enables packages without user interaction. One path makes a package already on the
 * device available in the profile through DevicePolicyManager. The other hands an APK file to
 * Knox's application policy, then polls the package manager until the wanted version appears. Both
 * return true only when the installed versionCode is at least the one asked for.
 */
package amina.po

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.samsung.android.knox.EnterpriseDeviceManager
import java.io.File

object KnoxSilentInstaller {
    /**
     * Knox installs in the background; the wait for the package is bounded by 2 minutes.
     */
    private const val INSTALL_WAIT_MS = 2L * 60L * 1000L
    private const val POLL_MS = 1000L

    fun enableExistingInProfile(context: Context, packageName: String, versionCode: Long): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(context, AminaAdminReceiver::class.java)
        // An exception counts as false, and && short-circuits, so the version is read only after
        // the call returned true.
        return runCatching { dpm.installExistingPackage(admin, packageName) }.getOrDefault(false) &&
            installedVersion(context, packageName) >= versionCode
    }

    fun installAndWait(context: Context, apk: File, packageName: String, versionCode: Long): Boolean {
        val accepted = runCatching {
            EnterpriseDeviceManager.getInstance(context).applicationPolicy
                .installApplication(apk.absolutePath, false)
        }.getOrDefault(false)
        if (!accepted) return false
        val deadline = System.currentTimeMillis() + INSTALL_WAIT_MS
        // Blocks the calling thread with one-second sleeps, so it must run off the main thread;
        // giving up takes about 120 polls.
        while (installedVersion(context, packageName) < versionCode) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(POLL_MS)
        }
        return true
    }

    /**
     * -1 for an absent package is below any non-negative versionCode, so a missing package counts
     * as not installed.
     */
    private fun installedVersion(context: Context, packageName: String): Long = try {
        context.packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (_: PackageManager.NameNotFoundException) {
        -1L
    }
}
