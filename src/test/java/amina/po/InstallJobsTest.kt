/*
 * Robolectric tests of the KSP and RuStore install jobs, the Knox licence flow and the two
 * install-result receivers. Each job runs on its manager's worker and is drained, and the test
 * then reads the status string the job wrote to DemoState. Conditions are added one by one
 * (profile owner, Samsung manufacturer, installed KSP) so that each gate is passed in turn. The
 * Knox stub refuses every activation with code 201, so every path that reaches the licence check
 * ends waiting for Knox.
 */
package amina.po

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InstallJobsTest {
    /**
     * Puts a KSP package into the shadow package manager so checks for an installed KSP pass
     * without a real install.
     */
    private fun installKsp() = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = KspManager.KSP_PACKAGE; longVersionCode = 156400400L }
    )

    /**
     * Runs the given KspManager entry point, waits for its worker and queued main-thread work, and
     * returns the KSP status left behind.
     */
    private fun ksp(start: (Context) -> Unit): String {
        start(app)
        drain(KspManager)
        return DemoState.kspStatus(app)
    }

    private fun ruStore(): String {
        RuStoreManager.ensureInstalledAsync(app)
        drain(RuStoreManager)
        return DemoState.ruStoreStatus(app)
    }

    /**
     * Sends the result broadcast straight to the receiver, with message "отказ"; idling the main
     * looper delivers it before the asserts run.
     */
    private fun answer(receiver: Class<*>, status: Int) {
        app.sendBroadcast(
            Intent(app, receiver)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "отказ")
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun knoxActivationIsRefusedAndTheGateStaysClosed() {
        KnoxLicenseManager.activateAsync(app, "проверка")
        assertEquals("Knox activation запрошена: проверка", DemoState.knoxStatus(app))
        // The stub's refusal is a broadcast, delivered only when the main looper runs; until then
        // the status still shows the request.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Knox activation отклонена (проверка): код 201", DemoState.knoxStatus(app))
        assertFalse(KnoxLicenseManager.isActivated(app))
    }

    @Test
    fun kspInstallRunsOnlyForTheProfileOwnerOnSamsungAndWaitsForKnox() {
        // Each call reruns the whole gate chain, and the status names the first gate that fails.
        assertEquals("пропущено: приложение не Profile Owner", ksp(KspManager::ensureInstalledAndApplyAsync))
        becomeProfileOwner()
        assertEquals("пропущено: устройство не Samsung", ksp(KspManager::ensureInstalledAndApplyAsync))
        ShadowBuild.setManufacturer("samsung")
        assertEquals("ожидание Knox activation перед silent install", ksp(KspManager::ensureInstalledAndApplyAsync))
        // The install job requested activation with this reason, and the refusal was delivered
        // during drain.
        assertEquals("Knox activation отклонена (before KSP install): код 201", DemoState.knoxStatus(app))
    }

    @Test
    fun kspPolicyNeedsTheProfileOwnerAnInstalledKspAndKnox() {
        assertEquals("ошибка JSON: not Profile Owner", ksp(KspManager::applyProfileOwnerPolicyAsync))
        becomeProfileOwner()
        assertEquals("ошибка JSON: KSP не установлен в Work Profile", ksp(KspManager::applyProfileOwnerPolicyAsync))
        installKsp()
        assertEquals("ожидание прямой Knox-активации amina.po", ksp(KspManager::applyProfileOwnerPolicyAsync))
        assertEquals("Knox activation отклонена (before KSP policy): код 201", DemoState.knoxStatus(app))
    }

    @Test
    fun kspInstallResultIsRecordedAndSuccessPushesThePolicy() {
        answer(KspInstallReceiver::class.java, PackageInstaller.STATUS_FAILURE)
        // 1 is the value of STATUS_FAILURE, copied into the status text.
        assertEquals("ошибка установки KSP (1): отказ", DemoState.kspStatus(app))
        becomeProfileOwner()
        installKsp()
        // Success makes the receiver start the policy job, which stops at the Knox gate, so its
        // status replaces the install message.
        answer(KspInstallReceiver::class.java, PackageInstaller.STATUS_SUCCESS)
        drain(KspManager)
        assertEquals("ожидание прямой Knox-активации amina.po", DemoState.kspStatus(app))
    }

    @Test
    fun ruStoreInstallRunsOnlyForTheProfileOwnerAndWaitsForKnox() {
        // RuStore has no Samsung gate: becoming profile owner alone reaches the Knox wait.
        assertEquals("пропущено: приложение не Profile Owner", ruStore())
        becomeProfileOwner()
        assertEquals("ожидание Knox activation перед silent install", ruStore())
        assertEquals("Knox activation отклонена (before RuStore install): код 201", DemoState.knoxStatus(app))
    }

    @Test
    fun ruStoreInstallResultIsRecorded() {
        answer(RuStoreInstallReceiver::class.java, PackageInstaller.STATUS_FAILURE)
        assertEquals("ошибка установки RuStore (1): отказ", DemoState.ruStoreStatus(app))
        answer(RuStoreInstallReceiver::class.java, PackageInstaller.STATUS_SUCCESS)
        assertEquals("RuStore установлен через PackageInstaller", DemoState.ruStoreStatus(app))
    }
}
