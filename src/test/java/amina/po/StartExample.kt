package amina.po

import android.content.pm.PackageInstaller
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts amina.po on Robolectric as the host would and prints what its screen shows (README:
 * `mvn test -Dtest=StartExample`; not part of the default test run). It does only the host's part:
 * provisioning as profile owner, the signed installed APK, launching MainActivity, and the
 * installer's answer to a committed session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkSignatureShadow::class])
class StartExample {
    @Test
    fun start() {
        becomeProfileOwner()
        installSignedApp()
        // The update status passes through its steps faster than the screen is drawn here, so
        // each step is printed as it is stored.
        val working = AtomicBoolean(true)
        val steps = thread {
            var last = ""
            while (working.get()) {
                DemoState.updateStatus(app).takeIf { it != last }?.let { last = it; println("update: $it") }
                Thread.sleep(0, 100_000)
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitWorkers(KspManager, RuStoreManager, SelfUpdateManager)
        working.set(false)
        steps.join()
        app.packageManager.packageInstaller.allSessions.lastOrNull()?.let {
            println("PackageInstaller session ${it.sessionId} (${it.appPackageName}) committed; Robolectric answered without a status, the installer's answer follows: success")
            answerInstaller(SelfUpdateInstallReceiver::class.java, PackageInstaller.STATUS_SUCCESS)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("--- screen ---\n${screenText(activity)}")
    }
}
