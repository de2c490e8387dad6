/*
 * Checks on the Robolectric host how `BellReceiver` rings. An alarm that the app schedules, once
 * fired, starts a media player and posts a bell notification titled with its label. A direct call
 * rings only when today is an enabled day, and posts only after the notification permission is
 * granted.
 */
package eu.dorbefen.zvonek

import android.Manifest
import android.app.Notification
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BellReceiverTest {
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun recordPlayers() {
        // Gives every data source default media info, so a shadow player the receiver creates can
        // be started instead of rejecting an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Collects each player created during the test. JUnit makes a new instance per test, so
        // the list starts empty.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    /**
     * Calls `onReceive` directly, without a broadcast, so the intent can even be null.
     */
    private fun ring(intent: Intent?) = BellReceiver().onReceive(app, intent)

    private fun titles() = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun firedAlarmPlaysTheBellAndPostsItsLabel() {
        // At 00:01 almost all of today's bells are still ahead, so the first alarm is one of
        // today's.
        setLocalTime(0, 1)
        enableDays(dayOfWeek(0))
        allowExactAlarms()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startApp().tap(R.id.minimizeButton)

        val alarm = alarms.first()
        alarm.operation!!.send()
        idle()
        // Picks the bell notification by its channel, because minimizing has already posted the
        // ongoing one.
        val bell = notifications.single { it.channelId == "zvonek_channel_id2" }
        assertEquals("🔔 ${label(alarm)}", bell.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }

    @Test
    fun ringsOnlyOnEnabledDaysAndPostsOnlyWhenAllowed() {
        // Only tomorrow is enabled, so today's ring plays nothing and posts nothing.
        enableDays(dayOfWeek(1))
        ring(Intent().putExtra("label", "1. hodina"))
        assertEquals(0, players.size + notifications.size)

        enableDays(dayOfWeek(0))
        ring(Intent().putExtra("label", "1. hodina"))
        assertEquals(1, players.size)
        assertEquals(0, notifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A null intent still rings and falls back to a default title.
        ring(null)
        assertEquals(listOf("🔔 Zvonění"), titles())
    }
}
