/*
 * Launches MainActivity as profile owner on a non-Samsung device with no update server running. It
 * then drains all three job workers and checks the exact four-line screen text the jobs leave.
 */
package amina.po

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startScreenShowsTheStatusesOfTheWorkItSetsGoing() {
        becomeProfileOwner()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Draining also runs queued main-thread work, so the Knox refusal broadcast and the
        // listener's redraw land before the text is read.
        drain(KspManager, RuStoreManager, SelfUpdateManager)
        assertEquals(
            listOf(
                "KSP: пропущено: устройство не Samsung",
                "RuStore: ожидание Knox activation перед silent install",
                // No update server runs here: the status says why.
                "Обновление: ошибка; повтор через 15 минут: Connection refused",
                "Knox: Knox activation отклонена (before RuStore install): код 201"
            ).joinToString("\n"),
            screenText(activity)
        )
    }
}
