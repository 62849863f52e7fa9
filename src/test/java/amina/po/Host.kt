package amina.po

import android.app.Activity
import android.app.ApplicationPackageManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseTypeImpl
import android.os.Looper
import android.util.apk.ApkSignatureVerifier
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.util.concurrent.ExecutorService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

// The parts of the Android host that Robolectric lacks, for the tests and StartExample.

/** Reads APK signers as a device does; Robolectric's parser gives none for GET_SIGNING_CERTIFICATES. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ApkSignatureShadow : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) info.signingInfo = signers(archiveFilePath)
        return info
    }
}

val app get() = RuntimeEnvironment.getApplication()
val buildDir = File(System.getProperty("amina.build", "target"))

fun signers(apk: String): SigningInfo = SigningInfo().also {
    val details = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(
        ParseTypeImpl.forDefaultParsing(), apk, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2
    ).also { r -> if (r.isError) throw IllegalStateException(r.errorMessage, r.exception) }.result
    shadowOf(it).setSignatures(details.signatures)
}

fun screenText(activity: Activity) =
    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

/** What provisioning does: amina.po becomes the profile owner. */
fun becomeProfileOwner() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
    .setProfileOwner(ComponentName(app, AminaAdminReceiver::class.java))

/** The installed app is the signed APK that the build made of it. */
fun installSignedApp() {
    val info = app.packageManager.getPackageInfo(app.packageName, 0)
    info.signingInfo = signers(File(buildDir, "amina-po.apk").path)
    shadowOf(app.packageManager).installPackage(info)
}

/** Waits until the managers' workers have run all they were given. */
fun awaitWorkers(vararg managers: Any) = managers.forEach { manager ->
    val field = manager.javaClass.getDeclaredField("executor").apply { isAccessible = true }
    (field.get(manager) as ExecutorService).submit {}.get()
}

/** awaitWorkers, then the main thread runs what it has waiting (receivers, screen updates). */
fun drain(vararg managers: Any) {
    awaitWorkers(*managers)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The installer's answer to the last committed session, sent to its PendingIntent as a device does. */
fun answerInstaller(receiver: Class<*>, status: Int) {
    val sessionId = app.packageManager.packageInstaller.allSessions.last().sessionId
    PendingIntent.getBroadcast(app, sessionId, Intent(app, receiver), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the update-server stand-in on SITE and waits until it answers on port 443. */
fun startUpdateServer(site: File): Process {
    val server = ProcessBuilder("python3", "stubs/update-server/update_server.py", "serve", site.path, File(buildDir, "update-server").path)
        .redirectErrorStream(true).redirectOutput(File(buildDir, "update-server.log")).start()
    repeat(100) {
        if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return server
        check(server.isAlive) { "update server stopped: " + File(buildDir, "update-server.log").readText() }
        Thread.sleep(100)
    }
    error("update server did not start")
}
