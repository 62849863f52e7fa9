/*
 * Checks a remote JSON manifest for a newer build of this app and, when one is found, downloads,
 * verifies and installs it on one background thread. checkIfDueAsync applies the gates: the app
 * must be profile owner, a check runs at most once per interval unless forced, and only one run
 * happens at a time. It then drives loadManifest, download, validateApk and an install path, in
 * that order. Status text and the last-check time are written through DemoState. The running flag
 * and the single-thread executor are the shared state that keeps runs from overlapping, and any
 * failure is caught at the top and recorded as a status.
 */
package amina.po

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object SelfUpdateManager {
    private const val UPDATE_MANIFEST_URL =
        "https://update-server.example/app-update.json"
    private const val UPDATE_HOST = "update-server.example"
    /**
     * 15 * 60 * 1000 = 900,000 ms, which matches the fifteen-minute retry stated in the error
     * status.
     */
    private const val CHECK_INTERVAL_MS = 15L * 60L * 1000L
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; it bounds the manifest's size_bytes, the
     * Content-Length header and the bytes actually streamed.
     */
    private const val MAX_APK_BYTES = 100L * 1024L * 1024L
    private const val LEGACY_CONFIRMATION_NOTIFICATION_ID = 2004

    /**
     * A single worker thread, so queued runs execute strictly one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Claimed by the first caller that passes the gates and cleared only in the worker's finally
     * block, so calls made while a run is queued or active return at once.
     */
    private val running = AtomicBoolean(false)

    fun checkIfDueAsync(
        context: Context,
        force: Boolean = false
    ) {
        val appContext = context.applicationContext
        // Runs before any gate, so the notification is cancelled even when the check itself is
        // skipped.
        appContext.getSystemService(NotificationManager::class.java)
            .cancel(LEGACY_CONFIRMATION_NOTIFICATION_ID)

        val policy = appContext.getSystemService(DevicePolicyManager::class.java)
        if (!policy.isProfileOwnerApp(appContext.packageName)) return

        val now = System.currentTimeMillis()
        // Example: last check at 1,000,000 ms and now at 1,500,000 ms gives 500,000, which is
        // under 900,000, so the call returns unless force is set.
        if (!force &&
            now - DemoState.updateLastCheck(appContext) < CHECK_INTERVAL_MS
        ) {
            return
        }
        // compareAndSet tests and claims the flag atomically, so two threads can never both
        // enqueue a run.
        if (!running.compareAndSet(false, true)) return

        executor.execute {
            try {
                // The time is stored before the manifest fetch, so even a failed check waits a
                // full interval before the next unforced attempt.
                DemoState.setUpdateLastCheck(appContext, now)
                DemoState.setUpdateStatus(appContext, "проверка")
                val update = loadManifest()
                // An equal version code counts as current; only a strictly greater code leads to a
                // download.
                if (update.versionCode <= currentVersion(appContext)) {
                    DemoState.setUpdateStatus(
                        appContext,
                        "актуальная версия ${installedInfo(appContext).versionName}"
                    )
                    return@execute
                }
                DemoState.setUpdateStatus(
                    appContext,
                    "загрузка ${update.versionName}"
                )
                val apk = File(
                    appContext.cacheDir,
                    "amina-po-update-${update.versionCode}.apk"
                )
                // Clears any file left by an earlier run for the same version code.
                apk.delete()
                try {
                    download(update.apkUrl, apk)
                    validateApk(appContext, apk, update)
                    // The boolean result picks the path: true reports success, false on Samsung
                    // leaves the update for a later check, and false elsewhere falls back to
                    // PackageInstaller.
                    val knoxInstalled = KnoxSilentInstaller.installAndWait(
                        appContext,
                        apk,
                        update.packageName,
                        update.versionCode
                    )
                    if (knoxInstalled) {
                        DemoState.setUpdateStatus(
                            appContext,
                            "тихое обновление ${update.versionName} установлено"
                        )
                    } else if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                        // On Samsung devices the update waits for the next Knox attempt
                        // instead of falling back to PackageInstaller.
                        DemoState.setUpdateStatus(
                            appContext,
                            "тихое обновление ${update.versionName} отложено: " +
                                "Knox отклонил установку"
                        )
                    } else {
                        // The status is set once commit returns; the final install result arrives
                        // later at SelfUpdateInstallReceiver.
                        commitInstall(appContext, apk, update)
                        DemoState.setUpdateStatus(
                            appContext,
                            "установка ${update.versionName}"
                        )
                    }
                } finally {
                    // Runs whichever branch ran or threw; on the PackageInstaller path the bytes
                    // were already copied into the session.
                    apk.delete()
                }
            } catch (e: Throwable) {
                // Catching Throwable covers network, JSON, validation and install errors alike,
                // and the message is trimmed by safeMessage.
                DemoState.setUpdateStatus(
                    appContext,
                    "ошибка; повтор через 15 минут: ${e.safeMessage()}"
                )
            } finally {
                // Cleared last, so a new run can start only after this one has fully finished.
                running.set(false)
            }
        }
    }

    private fun loadManifest(): UpdateInfo {
        // The timestamp query parameter and the no-cache header keep intermediaries from serving a
        // stored copy.
        val url = URL("$UPDATE_MANIFEST_URL?t=${System.currentTimeMillis()}")
        val connection = openConnection(url)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("update manifest HTTP $code")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // getString and getLong throw on missing keys. size_bytes defaults to -1, which then
            // fails the range check. The hash is lowercased so that it compares equal to the
            // lowercase hex from sha256().
            val info = UpdateInfo(
                packageName = json.getString("package_name"),
                versionCode = json.getLong("version_code"),
                versionName = json.getString("version_name"),
                apkUrl = json.getString("apk_url"),
                sha256 = json.getString("sha256").lowercase(Locale.ROOT),
                sizeBytes = json.optLong("size_bytes", -1L)
            )
            if (info.packageName != "amina.po") {
                throw IllegalStateException("unexpected update package")
            }
            if (info.versionCode <= 0L || info.versionName.isBlank()) {
                throw IllegalStateException("invalid update version")
            }
            // Exactly 64 lowercase hex characters, that is, a 32-byte digest.
            if (!Regex("[0-9a-f]{64}").matches(info.sha256)) {
                throw IllegalStateException("invalid update SHA-256")
            }
            // An inclusive range, so a size of 0 or the missing-key default of -1 is rejected.
            if (info.sizeBytes !in 1..MAX_APK_BYTES) {
                throw IllegalStateException("invalid update size")
            }
            // The APK URL is validated here and again, before and after connecting, in download.
            validateDownloadUrl(info.apkUrl)
            return info
        } finally {
            connection.disconnect()
        }
    }

    private fun download(url: String, destination: File) {
        validateDownloadUrl(url)
        val connection = openConnection(URL(url))
        connection.setRequestProperty(
            "Accept",
            "application/vnd.android.package-archive"
        )
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("update download HTTP $code")
            }
            // After the response code is read, connection.url holds the final address once
            // redirects are followed, so a redirect that leaves the allowed host or path is
            // rejected here.
            validateDownloadUrl(connection.url.toString())
            // contentLengthLong is -1 when the length is unknown, which passes this check; the
            // loop below enforces the cap on the real bytes.
            if (connection.contentLengthLong > MAX_APK_BYTES) {
                throw IllegalStateException("update APK is too large")
            }
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check comes before the write, so the file on disk never exceeds the
                        // cap.
                        if (total > MAX_APK_BYTES) {
                            throw IllegalStateException("update APK is too large")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun validateApk(
        context: Context,
        apk: File,
        update: UpdateInfo
    ) {
        // The checks run from cheap to costly: length first, then a full hash, then parsing the
        // archive.
        if (apk.length() != update.sizeBytes) {
            throw IllegalStateException("update size mismatch")
        }
        if (sha256(apk) != update.sha256) {
            throw IllegalStateException("update SHA-256 mismatch")
        }
        val archive = archiveInfo(context, apk)
            ?: throw IllegalStateException("update APK is unreadable")
        if (archive.packageName != update.packageName) {
            throw IllegalStateException("update package mismatch")
        }
        if (archive.longVersionCode != update.versionCode) {
            throw IllegalStateException("update version mismatch")
        }
        // Signers are compared as sets of certificate SHA-256 hex strings. An empty installed set
        // is rejected so that two empty sets cannot match, and an archive without signing info
        // yields an empty set that differs from the installed one.
        val installedDigests = signerDigests(installedInfo(context))
        val archiveDigests = signerDigests(archive)
        if (installedDigests != archiveDigests || installedDigests.isEmpty()) {
            throw IllegalStateException("update signing certificate mismatch")
        }
    }

    private fun commitInstall(
        context: Context,
        apk: File,
        update: UpdateInfo
    ) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // Limits the session to this package name.
        params.setAppPackageName(update.packageName)
        params.setSize(apk.length())
        params.setInstallReason(PackageManager.INSTALL_REASON_POLICY)
        // USER_ACTION_NOT_REQUIRED exists only from API 31, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            )
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // fsync flushes the written bytes to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
                // Using sessionId as the request code gives each session its own PendingIntent.
                val intent = Intent(context, SelfUpdateInstallReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Mutable, so the installer can add its status extras to the broadcast.
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    })
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        intent,
                        flags
                    ).intentSender
                )
            }
        } catch (e: Throwable) {
            // A failure to abandon is swallowed so that the original exception is the one
            // rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    private fun validateDownloadUrl(value: String) {
        // A malformed string throws here and reaches the caller's catch.
        val url = URL(value)
        if (!url.protocol.equals("https", true)) {
            throw IllegalStateException("update URL must use HTTPS")
        }
        if (!url.host.equals(UPDATE_HOST, true)) {
            throw IllegalStateException("unexpected update host")
        }
        if (!url.path.startsWith("/files/")) {
            throw IllegalStateException("unexpected update path")
        }
        // port is -1 only when the URL names no port, so even an explicit :443 is rejected, as are
        // embedded credentials.
        if (url.userInfo != null || url.port != -1) {
            throw IllegalStateException("invalid update URL")
        }
    }

    private fun openConnection(url: URL): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        // The connect timeout is 20 s, and each read may block for up to 120 s.
        connection.connectTimeout = 20_000
        connection.readTimeout = 120_000
        return connection
    }

    private fun currentVersion(context: Context): Long =
        installedInfo(context).longVersionCode

    private fun installedInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )

    private fun archiveInfo(context: Context, apk: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(
            apk.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES
        )

    private fun signerDigests(info: PackageInfo): Set<String> {
        // A missing signingInfo yields an empty set, which validateApk treats as a mismatch.
        val signingInfo = info.signingInfo ?: return emptySet()
        return signingInfo.apkContentsSigners.map {
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // For a negative byte, %02x gives its unsigned two-digit form, so 0xAB becomes "ab" rather
        // than a sign-extended value.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Capped at 160 characters; falls back to the class name when there is no message.
     */
    private fun Throwable.safeMessage(): String =
        message?.take(160) ?: javaClass.simpleName

    /**
     * Holds the manifest fields after loadManifest has checked their ranges and formats.
     */
    private data class UpdateInfo(
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val sizeBytes: Long
    )
}
