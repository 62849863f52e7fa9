/*
 * Downloads, checks and installs one pinned version of the KSP package into the work profile, then
 * pushes a JSON policy to it as application restrictions. ensureInstalledAndApplyAsync is the
 * entry point. On one background thread it checks profile-owner status, the manufacturer and
 * license activation, then either applies the policy at once or downloads, hash-checks, unpacks
 * and installs the package first. Installation tries KnoxSilentInstaller first and can fall back
 * to a PackageInstaller session whose result goes to KspInstallReceiver. Outcomes are reported as
 * status strings through DemoState, and an AtomicBoolean keeps a second ensure run from starting
 * while one is in flight.
 */
package amina.po

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

object KspManager {
    const val KSP_PACKAGE = "com.samsung.android.knox.kpu"

    /**
     * The installed version and the downloaded archive are both compared with this exact code; an
     * installed version at or above it counts as up to date.
     */
    private const val KSP_VERSION_CODE = 156400400L
    private const val KSP_URL =
        "https://downloads.example/files/knox-service-plugin-1.5.64.apk"
    /**
     * Lowercase hex digest that the download must match; sha256 produces the same format, and the
     * value also names the cache file.
     */
    private const val KSP_SHA256 =
        "7c3cf8444a21b7b784c2325f0e7c8f72a74d94f9b57d0f819d5a2c813b3afca0"

    /**
     * A single worker thread runs installs and policy pushes one after another, so a policy push
     * queued during an install waits until the install finishes.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)

    fun ensureInstalledAndApplyAsync(context: Context) {
        val appContext = context.applicationContext
        // compareAndSet lets only one caller through while a run is pending; a second call returns
        // at once and is dropped, not queued. The finally block clears the flag even after an
        // early return or an exception.
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            try {
                val dpm = appContext.getSystemService(DevicePolicyManager::class.java)
                if (!dpm.isProfileOwnerApp(appContext.packageName)) {
                    DemoState.setKspStatus(appContext, "пропущено: приложение не Profile Owner")
                    return@execute
                }
                if (!Build.MANUFACTURER.equals("samsung", true)) {
                    DemoState.setKspStatus(appContext, "пропущено: устройство не Samsung")
                    return@execute
                }
                // When the installed version is older than the pinned one, first try to enable an
                // existing copy in this profile; success only updates the status, and execution
                // goes on to the activation check.
                if (installedVersion(appContext) < KSP_VERSION_CODE &&
                    KnoxSilentInstaller.enableExistingInProfile(
                        appContext, KSP_PACKAGE, KSP_VERSION_CODE
                    )
                ) {
                    DemoState.setKspStatus(appContext, "KSP подключён к Work Profile")
                }
                // Without activation the run asks for it and ends here, so a later call has to
                // retry the install.
                if (!KnoxLicenseManager.isActivated(appContext)) {
                    DemoState.setKspStatus(appContext, "ожидание Knox activation перед silent install")
                    KnoxLicenseManager.activateAsync(appContext, "before KSP install")
                    return@execute
                }
                // The version is read again after the enable attempt above, so a freshly enabled
                // copy skips the download.
                if (installedVersion(appContext) >= KSP_VERSION_CODE) {
                    applyProfileOwnerPolicy(appContext)
                    return@execute
                }
                downloadAndInstall(appContext)
            } catch (error: Exception) {
                // Failures thrown by the check and error calls in the helpers end up here as a
                // shortened status message.
                DemoState.setKspStatus(appContext, "ошибка: ${safeMessage(error)}")
            } finally {
                running.set(false)
            }
        }
    }

    fun applyProfileOwnerPolicyAsync(context: Context) {
        val appContext = context.applicationContext
        // This path does not take the running flag, so it can be queued beside an ensure run; any
        // failure is reported with the JSON error prefix whatever its cause.
        executor.execute { runCatching { applyProfileOwnerPolicy(appContext) }
            .onFailure { DemoState.setKspStatus(appContext, "ошибка JSON: ${safeMessage(it)}") } }
    }

    fun isInstalled(context: Context): Boolean =
        installedVersion(context) >= 0L

    /**
     * Returns -1 when the package is absent, so the ">= 0" test in isInstalled means present at
     * any version.
     */
    private fun installedVersion(context: Context): Long =
        try {
            context.packageManager.getPackageInfo(KSP_PACKAGE, 0).longVersionCode
        } catch (_: PackageManager.NameNotFoundException) {
            -1L
        }

    private fun downloadAndInstall(context: Context) {
        DemoState.setKspStatus(context, "загрузка KSP 1.5.64")
        // The file is named after the expected hash, and deleting it first drops any partial file
        // left by an earlier failed run.
        val target = File(context.cacheDir, "ksp-$KSP_SHA256.apk")
        target.delete()
        val connection = (URL(KSP_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/vnd.android.package-archive")
        }
        try {
            val status = connection.responseCode
            // A non-2xx response throws before anything is written; for example, a 404 gives "KSP
            // download HTTP 404".
            check(status in 200..299) { "KSP download HTTP $status" }
            connection.inputStream.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            connection.disconnect()
        }
        // The digest of the whole file must equal the pinned value; on a mismatch the file is
        // removed before throwing.
        if (sha256(target) != KSP_SHA256) {
            target.delete()
            error("KSP SHA-256 mismatch")
        }
        val prepared = prepareApks(context, target)
        try {
            // Reads package info from each prepared APK and takes the first whose package name
            // matches; files that do not parse are skipped by mapNotNull.
            val archiveVersion = prepared.apks.asSequence().mapNotNull { apk ->
                context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            }.firstOrNull { it.packageName == KSP_PACKAGE }
                ?.longVersionCode
                ?: error("архив сервера не содержит читаемый KSP APK")
            check(archiveVersion == KSP_VERSION_CODE) {
                "неожиданная версия KSP: $archiveVersion"
            }
            // The silent installer is tried only with a single APK; with several files, control
            // goes straight to the SDK check below.
            if (prepared.apks.size == 1 && KnoxSilentInstaller.installAndWait(
                    context,
                    prepared.apks.single(),
                    KSP_PACKAGE,
                    KSP_VERSION_CODE
                )
            ) {
                DemoState.setKspStatus(context, "KSP установлен через Knox ApplicationPolicy")
                applyProfileOwnerPolicy(context)
                return
            }
            // On this manufacturer's devices at this SDK level or newer, the PackageInstaller
            // fallback is not attempted and the run ends with a status about license binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                "samsung".equals(Build.MANUFACTURER, true)
            ) {
                DemoState.setKspStatus(
                    context,
                    "Knox silent install отклонён; проверьте license binding для amina.po"
                )
                return
            }
            DemoState.setKspStatus(context, "Knox silent install недоступен; PackageInstaller fallback")
            commitInstall(context, prepared.apks)
            DemoState.setKspStatus(context, "KSP передан PackageInstaller")
        } finally {
            // Cleanup runs whether the install succeeded or threw; commitInstall has already
            // written the APK bytes into the session by this point.
            target.delete()
            prepared.apks.forEach(File::delete)
            prepared.directory?.deleteRecursively()
        }
    }

    /**
     * A download that parses as a package is used as it is, with no extraction directory;
     * otherwise it is opened as a ZIP holding one or more APKs.
     */
    private fun prepareApks(context: Context, downloaded: File): ApkArtifact {
        if (context.packageManager.getPackageArchiveInfo(downloaded.absolutePath, 0) != null) {
            return ApkArtifact(listOf(downloaded), null)
        }
        // nanoTime gives each extraction its own directory, so one run does not pick up another
        // run's files.
        val directory = File(context.cacheDir, "ksp-extracted-${System.nanoTime()}")
        directory.mkdirs()
        val extracted = mutableListOf<File>()
        ZipFile(downloaded).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // Only file entries whose names end in .apk, in any letter case, are extracted.
                if (entry.isDirectory || !entry.name.lowercase(Locale.ROOT).endsWith(".apk")) {
                    continue
                }
                // Only the last path segment of the entry name is kept, so nested entries land
                // flat in the directory; a blank name becomes part-N.apk, where N is the count
                // extracted so far, for example part-0.apk for the first.
                val target = File(directory, File(entry.name).name.ifBlank { "part-${extracted.size}.apk" })
                zip.getInputStream(entry).use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                extracted += target
            }
        }
        if (extracted.isEmpty()) {
            directory.deleteRecursively()
            error("KSP ZIP не содержит APK")
        }
        return ApkArtifact(extracted, directory)
    }

    /**
     * Writes every APK into one full-install session; the first file becomes base.apk and the
     * later ones split-1.apk, split-2.apk and so on, so the order of the list matters.
     */
    private fun commitInstall(context: Context, apks: List<File>) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(KSP_PACKAGE)
        params.setSize(apks.sumOf(File::length))
        params.setInstallReason(PackageManager.INSTALL_REASON_POLICY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S onward the session asks to proceed without a user confirmation prompt.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apks.forEachIndexed { index, file ->
                val name = if (index == 0) "base.apk" else "split-$index.apk"
                file.inputStream().use { input ->
                    session.openWrite(name, 0, file.length()).use { output ->
                        input.copyTo(output)
                        // fsync flushes each written stream to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent, and the receiver gets the install result; FLAG_MUTABLE lets the
            // installer add status extras to the intent.
            val intent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, KspInstallReceiver::class.java),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            session.commit(intent.intentSender)
        }
    }

    /**
     * Both checks throw when this app is not profile owner or the package is missing, and the
     * caller turns that into an error status.
     */
    private fun applyProfileOwnerPolicy(context: Context) {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        check(dpm.isProfileOwnerApp(context.packageName)) { "not Profile Owner" }
        check(isInstalled(context)) { "KSP не установлен в Work Profile" }
        if (!KnoxLicenseManager.isActivated(context)) {
            DemoState.setKspStatus(context, "ожидание прямой Knox-активации amina.po")
            KnoxLicenseManager.activateAsync(context, "before KSP policy")
            return
        }
        val partnerKey = "YOUR_KPE_LICENSE_KEY".ifBlank {
            error("KPE Premium key отсутствует")
        }
        // The asset template is plain text with placeholders, which are replaced by the key before
        // the text is parsed as JSON.
        val template = context.assets.open("ksp_profile_owner.json").bufferedReader().use {
            it.readText()
        }
        val rendered = template
            .replace("\${KPE_PARTNER_LICENSE_KEY}", partnerKey)
            .replace("\${KPE_PREMIUM_LICENSE_KEY}", partnerKey)
        val bundle = jsonToBundle(JSONObject(rendered))
        val admin = ComponentName(context, AminaAdminReceiver::class.java)
        dpm.setApplicationRestrictions(admin, KSP_PACKAGE, bundle)
        notifyKsp(context)
        // Read the restrictions back to confirm that KSP accepted the policy.
        val readback = dpm.getApplicationRestrictions(admin, KSP_PACKAGE)
        val poPolicies = readback.getBundle("poPolicies")
        val appManagement = poPolicies?.getBundle("poAppMgmt")
        val whitelist = appManagement?.getString("poAppMgmtBatteryWhitelist").orEmpty()
        // verboseMode defaults to true when absent, so a missing key counts as not confirmed.
        val verbose = readback.getBoolean("verboseMode", true)
        // Confirmation needs verbose off, both IsControlled flags true, and this app's package
        // among the comma-separated allowlist entries after trimming; for example, "a.b, amina.po"
        // passes.
        val confirmed = !verbose &&
            poPolicies?.getBoolean("poPoliciesIsControlled", false) == true &&
            appManagement?.getBoolean("poAppMgmtIsControlled", false) == true &&
            whitelist.split(',').map(String::trim).contains(context.packageName)
        DemoState.setKspStatus(
            context,
            if (confirmed) {
                "PO JSON применён; KSP verbose выключен; battery allowlist=$whitelist"
            } else {
                "PO JSON отправлен, но readback не подтвердил verbose/allowlist"
            }
        )
    }

    /**
     * Sends two broadcasts, one aimed at a named receiver component and one package-scoped with
     * the platform action; each is wrapped so a failure in one does not stop the other or the
     * caller.
     */
    private fun notifyKsp(context: Context) {
        runCatching {
            context.sendBroadcast(
                Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED")
                    .setComponent(ComponentName(
                        KSP_PACKAGE,
                        "com.samsung.android.knox.kpu.agent.flow.KPUConfigurationReceiver"
                    ))
            )
        }
        runCatching {
            context.sendBroadcast(
                Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
                    .setPackage(KSP_PACKAGE)
            )
        }
    }

    /**
     * Converts JSON to a Bundle recursively by type: nested objects become nested bundles, arrays
     * go through putArray, numbers and booleans keep their type, and anything else is stored as
     * its string form.
     */
    private fun jsonToBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                is JSONArray -> putArray(bundle, key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                // A JSON null is stored as an empty string, not as a missing key.
                JSONObject.NULL -> bundle.putString(key, "")
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    // Arrays made only of objects become bundle arrays; anything else becomes a string array.
    private fun putArray(bundle: Bundle, key: String, array: JSONArray) {
        val length = array.length()
        // For example, [{..},{..}] becomes a Parcelable array of bundles, while [1,"a"] becomes
        // the string array ["1","a"] and an empty array becomes an empty string array.
        if (length > 0 && (0 until length).all { array.opt(it) is JSONObject }) {
            bundle.putParcelableArray(
                key,
                Array(length) { index -> jsonToBundle(array.getJSONObject(index)) }
            )
        } else {
            bundle.putStringArray(key, Array(length) { index -> array.get(index).toString() })
        }
    }

    /**
     * Reads the file in 32 KB chunks so the whole APK is never held in memory; each digest byte is
     * formatted as two lowercase hex digits to match KSP_SHA256.
     */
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
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Status text is capped at 180 characters; when there is no message, the exception's simple
     * class name is used.
     */
    private fun safeMessage(error: Throwable): String =
        error.message?.take(180) ?: error.javaClass.simpleName

    /**
     * directory is null when the download was used directly, so cleanup removes an extraction
     * folder only when one was made.
     */
    private data class ApkArtifact(val apks: List<File>, val directory: File?)
}
