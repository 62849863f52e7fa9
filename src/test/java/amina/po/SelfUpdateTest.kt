/*
 * Tests the self-update job end to end against a local update server, started once per class over
 * a manifest and APK published for the test. Each check rewrites app-update.json from the
 * published manifest with chosen fields changed, forces a check, drains the worker and returns the
 * update status. So each case changes one field and reads the resulting message. Cases cover the
 * handoff to PackageInstaller, a refused Knox install on Samsung, the profile-owner and 15-minute
 * gates, manifest validation, and mismatches between the download and the manifest or the
 * installed signer.
 */
package amina.po

import android.content.pm.PackageInstaller
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkSignatureShadow::class])
class SelfUpdateTest {
    companion object {
        /**
         * One temporary directory for all tests; the server serves it, and checkNow overwrites its
         * manifest.
         */
        private val site = Files.createTempDirectory("update-site").toFile()
        private lateinit var published: String
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            val apk = File(buildDir, "amina-po-update.apk").path
            ProcessBuilder("python3", "stubs/update-server/update_server.py", "publish", apk, site.path)
                .start().waitFor()
            // Kept as the baseline for every checkNow, so a change made by one case does not carry
            // into the next.
            published = File(site, "app-update.json").readText()
            server = startUpdateServer(site)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // waitFor after destroy makes sure the server process has exited before the class
            // finishes.
            server.destroy()
            server.waitFor()
        }
    }

    private fun checkNow(vararg changes: Pair<String, Any?>): String {
        val manifest = JSONObject(published)
        // A null value removes the key, as JSONObject.put does with null; the size_bytes case
        // relies on that.
        changes.forEach { (key, value) -> manifest.put(key, value) }
        File(site, "app-update.json").writeText(manifest.toString())
        // force skips the 15-minute interval, so each call checks at once.
        SelfUpdateManager.checkIfDueAsync(app, force = true)
        drain(SelfUpdateManager)
        return DemoState.updateStatus(app)
    }

    @Test
    fun updateIsDownloadedValidatedAndHandedToPackageInstaller() {
        becomeProfileOwner()
        installSignedApp()
        checkNow()
        // The last session is the one this check committed; its package name shows the update was
        // handed over for amina.po itself.
        val session = app.packageManager.packageInstaller.allSessions.last()
        assertEquals("amina.po", session.appPackageName)
        // answerInstaller delivers the result through the session's PendingIntent, as the
        // installer would.
        answerInstaller(SelfUpdateInstallReceiver::class.java, PackageInstaller.STATUS_SUCCESS)
        assertEquals("установлена 0.2.8", DemoState.updateStatus(app))
        // No downloaded APK remains in the cache after a successful install.
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.endsWith(".apk") })
        // A prompt is never waited for: the session is abandoned.
        answerInstaller(SelfUpdateInstallReceiver::class.java, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertTrue(DemoState.updateStatus(app).startsWith("тихое обновление отложено"))
    }

    @Test
    fun onSamsungARefusedKnoxInstallWaitsForTheNextAttempt() {
        becomeProfileOwner()
        installSignedApp()
        ShadowBuild.setManufacturer("samsung")
        // On Samsung the Knox path is taken and the stub refuses it, so no PackageInstaller
        // session is created.
        assertEquals("тихое обновление 0.2.9 отложено: Knox отклонил установку", checkNow())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun checksRunOnlyForTheProfileOwnerAndEvery15MinutesUnlessForced() {
        // Before becoming profile owner, even a forced check stores no check time, so the value
        // stays 0.
        SelfUpdateManager.checkIfDueAsync(app, force = true)
        drain(SelfUpdateManager)
        assertEquals(0L, DemoState.updateLastCheck(app))
        becomeProfileOwner()
        // With version_code set to 28, the check reports the app as current and installs nothing.
        assertEquals("актуальная версия 0.2.8", checkNow("version_code" to 28))
        val last = DemoState.updateLastCheck(app)
        // A sentinel status: any check that runs overwrites it.
        DemoState.setUpdateStatus(app, "ждёт")
        SelfUpdateManager.checkIfDueAsync(app)
        drain(SelfUpdateManager)
        assertEquals("ждёт", DemoState.updateStatus(app))
        // Moving the last check 15 minutes back makes the next unforced check due.
        DemoState.setUpdateLastCheck(app, last - 15 * 60 * 1000)
        SelfUpdateManager.checkIfDueAsync(app)
        drain(SelfUpdateManager)
        // >= because the new check time can fall in the same millisecond as the old one.
        assertTrue(DemoState.updateLastCheck(app) >= last)
        assertTrue(DemoState.updateStatus(app) != "ждёт")
    }

    @Test
    fun invalidManifestsAreRejected() {
        becomeProfileOwner()
        installSignedApp()
        val failures = mapOf(
            "unexpected update package" to ("package_name" to "other.app"),
            "invalid update version" to ("version_name" to " "),
            "invalid update SHA-256" to ("sha256" to "ab"),
            "invalid update size" to ("size_bytes" to null),
            "update URL must use HTTPS" to ("apk_url" to "http://update-server.example/files/a.apk"),
            "unexpected update host" to ("apk_url" to "https://other.example/files/a.apk"),
            "unexpected update path" to ("apk_url" to "https://update-server.example/a.apk"),
            "invalid update URL" to ("apk_url" to "https://update-server.example:443/files/a.apk"),
            "update download HTTP 404" to ("apk_url" to "https://update-server.example/files/none.apk")
        )
        // Every rejection shares the prefix saying a retry follows in 15 minutes, followed by the
        // specific reason.
        failures.forEach { (message, change) ->
            assertEquals("ошибка; повтор через 15 минут: $message", checkNow(change))
        }
    }

    @Test
    fun downloadsThatDoNotMatchTheManifestOrSignerAreRejected() {
        becomeProfileOwner()
        val size = JSONObject(published).getLong("size_bytes")
        // Without installSignedApp the installed app has no signers matching the download, so the
        // signer check fails on the unchanged manifest.
        assertEquals("ошибка; повтор через 15 минут: update signing certificate mismatch", checkNow())
        installSignedApp()
        val failures = mapOf(
            "update size mismatch" to ("size_bytes" to size - 1),
            "update SHA-256 mismatch" to ("sha256" to "0".repeat(64)),
            "update version mismatch" to ("version_code" to 30)
        )
        failures.forEach { (message, change) ->
            assertEquals("ошибка; повтор через 15 минут: $message", checkNow(change))
        }
        // None of the rejected downloads reached PackageInstaller.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
