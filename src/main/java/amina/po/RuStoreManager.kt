/*
 * Ensures a pinned RuStore build is present, proceeding only when the app is profile owner and
 * Knox activation is reported. ensureInstalledAsync runs each attempt on one background thread,
 * and a flag drops overlapping calls. It first tries to enable an existing copy in the profile.
 * Otherwise it downloads the APK, checks its SHA-256, package name and version code, and hands it
 * to the Knox installer. If Knox fails, Android 15+ Samsung devices stop there, and other devices
 * fall back to a PackageInstaller session reported to RuStoreInstallReceiver.
 */
package amina.po

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object RuStoreManager {
    const val PACKAGE = "ru.vk.store"
    private const val VERSION_CODE = 1_106_003L
    private const val DOWNLOAD_URL =
        "https://static.rustore.ru/rustore-releases/stable/RuStore-mobile-1.106.0.3.apk"
    private const val SHA256 = "388410edcd06b8bdafeac84964f6dab4491eb9700ed312ddbddc078501249305"

    /**
     * The single worker thread and the running flag together allow at most one attempt to be
     * queued or executing at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)

    fun ensureInstalledAsync(context: Context) {
        val app = context.applicationContext
        // Returns without scheduling if an attempt is pending. The flag is cleared only in the
        // finally block, so early returns and exceptions both release it.
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            try {
                val dpm = app.getSystemService(DevicePolicyManager::class.java)
                if (!dpm.isProfileOwnerApp(app.packageName)) {
                    DemoState.setRuStoreStatus(app, "пропущено: приложение не Profile Owner")
                    return@execute
                }
                // Without activation the attempt ends after requesting it. Nothing here retries,
                // so ensureInstalledAsync must be called again to continue.
                if (!KnoxLicenseManager.isActivated(app)) {
                    DemoState.setRuStoreStatus(app, "ожидание Knox activation перед silent install")
                    KnoxLicenseManager.activateAsync(app, "before RuStore install")
                    return@execute
                }
                // Enabling is tried only below the target version. The version is read again
                // afterwards because enabling can change what the package manager reports.
                if (installedVersion(app) < VERSION_CODE &&
                    KnoxSilentInstaller.enableExistingInProfile(app, PACKAGE, VERSION_CODE)
                ) {
                    DemoState.setRuStoreStatus(app, "RuStore подключён к Work Profile")
                }
                if (installedVersion(app) >= VERSION_CODE) {
                    DemoState.setRuStoreStatus(app, "установлен")
                    return@execute
                }
                downloadAndInstall(app)
            } catch (e: Exception) {
                // A null message falls back to the exception class name, and longer text is cut to
                // 180 characters.
                DemoState.setRuStoreStatus(app, "ошибка: ${e.message?.take(180) ?: e.javaClass.simpleName}")
            } finally {
                running.set(false)
            }
        }
    }

    /**
     * Any installed version counts, because installedVersion returns -1 only when the package is
     * absent.
     */
    fun isInstalled(context: Context): Boolean = installedVersion(context) >= 0L

    private fun installedVersion(context: Context): Long = try {
        context.packageManager.getPackageInfo(PACKAGE, 0).longVersionCode
    } catch (_: PackageManager.NameNotFoundException) {
        -1L
    }

    private fun downloadAndInstall(context: Context) {
        DemoState.setRuStoreStatus(context, "загрузка RuStore 1.106.0.3")
        // Removing a leftover file means the hash check sees only bytes from this download.
        val tempApk = File(context.cacheDir, "rustore-$SHA256.apk")
        if (tempApk.exists()) tempApk.delete()
        (URL(DOWNLOAD_URL).openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = true
            connectTimeout = 20_000
            readTimeout = 120_000
            setRequestProperty("Accept", "application/vnd.android.package-archive")
            try {
                val code = responseCode
                // A non-2xx response throws before anything is written, and the finally block
                // still disconnects.
                check(code in 200..299) { "RuStore download HTTP $code" }
                inputStream.use { input ->
                    tempApk.outputStream().use { output -> input.copyTo(output) }
                }
            } finally {
                disconnect()
            }
        }
        try {
            // All three checks must pass before any install. A failure throws up to
            // ensureInstalledAsync, which records the message as the status.
            check(sha256(tempApk) == SHA256) { "RuStore SHA-256 mismatch" }
            val parsed = context.packageManager.getPackageArchiveInfo(tempApk.absolutePath, 0)
                ?: error("RuStore APK не читается")
            check(parsed.packageName == PACKAGE) { "неожиданный package RuStore: ${parsed.packageName}" }
            check(parsed.longVersionCode == VERSION_CODE) {
                "неожиданная версия RuStore: ${parsed.longVersionCode}"
            }
            if (KnoxSilentInstaller.installAndWait(context, tempApk, PACKAGE, VERSION_CODE)) {
                DemoState.setRuStoreStatus(context, "RuStore установлен через Knox ApplicationPolicy")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                Build.MANUFACTURER.equals("samsung", ignoreCase = true)
            ) {
                // On Android 15+ Samsung devices, a Knox rejection ends the attempt with no
                // PackageInstaller fallback.
                DemoState.setRuStoreStatus(context, "Knox silent install отклонён; проверьте license binding для amina.po")
            } else {
                DemoState.setRuStoreStatus(context, "Knox silent install недоступен; PackageInstaller fallback")
                commitInstall(context, tempApk)
                DemoState.setRuStoreStatus(context, "RuStore передан PackageInstaller")
            }
        } finally {
            // The APK is deleted on success or failure. commitInstall has already copied it into
            // the session by this point.
            tempApk.delete()
        }
    }

    /**
     * Streams the APK into a session as base.apk and commits it. The result arrives later at
     * RuStoreInstallReceiver, so returning does not mean the install finished.
     */
    private fun commitInstall(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(PACKAGE)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_POLICY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Requests installation without user confirmation, but only on Android 12 and
                // later.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            FileInputStream(apk).use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add status extras on Android 12+.
            val intent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, RuStoreInstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            session.commit(intent.intentSender)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32768)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters
        // in the same form as SHA256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
