/*
 * Checks the schedule screen. It lists every bell with the next one left today, and its minimize
 * button schedules each bell of the enabled days as an exact `RTC_WAKEUP` alarm on `BellReceiver`
 * and posts an ongoing notification. It also checks when `scheduleDailyBell` schedules nothing: no
 * grant, no enabled days, or bells already past.
 */
package eu.dorbefen.zvonek

import android.app.AlarmManager
import android.app.Notification
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScheduleFragmentTest {
    /**
     * Loaded from the app itself, so the expectations follow whatever schedule it ships.
     */
    private val schedule = BellScheduler.loadBellSchedule(app)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listsTheBellsAndTheNextOneToday() {
        setLocalTime(8, 30)
        val activity = startApp()
        assertEquals(schedule.size, activity.text(R.id.scheduleTextView).lines().size)
        assertTrue(activity.text(R.id.scheduleTextView).startsWith("• 08:00 – 1. hodina\n• 08:45 – Přestávka\n"))
        // Local time is set to 08:30:00, and a few milliseconds pass before the screen renders. So
        // 14 min 59 s remain to 08:45, which shows as 14 minutes.
        assertEquals("Další zvonění bude v 08:45\nPřestávka \n(za 14 min)", activity.text(R.id.nextBellTextView))

        // At 23:00 no bell of today remains.
        setLocalTime(23, 0)
        assertEquals("Dnes už žádné zvonění není naplánováno.", startApp().text(R.id.nextBellTextView))
    }

    @Test
    fun runInBackgroundSchedulesTheEnabledDaysAndPostsTheOngoingNotification() {
        setLocalTime(12, 0)
        // Enables tomorrow and three days ahead, not today.
        enableDays(dayOfWeek(1), dayOfWeek(3))
        allowExactAlarms()
        startApp().tap(R.id.minimizeButton)

        val days = alarms.map {
            Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }.get(Calendar.DAY_OF_WEEK)
        }
        // Alarms come grouped by day and, within each day, in schedule order.
        assertEquals(List(schedule.size) { dayOfWeek(1) } + List(schedule.size) { dayOfWeek(3) }, days)
        assertEquals(schedule.map { it.label } + schedule.map { it.label }, alarms.map { label(it) })
        assertTrue(alarms.all { it.type == AlarmManager.RTC_WAKEUP })
        assertEquals(BellReceiver::class.java.name, shadowOf(alarms[0].operation).savedIntent.component!!.className)

        val ongoing = notifications.single()
        assertEquals("🔔 Školní zvonek", ongoing.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Aplikace spuštěna na pozadí", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun schedulesOnlyAllowedEnabledBellsStillAhead() {
        setLocalTime(9, 0)
        enableDays(dayOfWeek(0))
        BellScheduler.scheduleDailyBell(app)
        // Nothing is scheduled without the exact-alarm grant.
        assertEquals(0, alarms.size)

        allowExactAlarms()
        // Nothing is scheduled with the grant but no enabled days.
        enableDays()
        BellScheduler.scheduleDailyBell(app)
        assertEquals(0, alarms.size)

        enableDays(dayOfWeek(0))
        BellScheduler.scheduleDailyBell(app)
        // Keeps only bells strictly after 09:00. A bell at 08:45 (525 min) or at 09:00 (540 min)
        // is dropped.
        val ahead = schedule.filter { it.hour * 60 + it.minute > 9 * 60 }
        assertEquals(ahead.map { it.label }, alarms.map { label(it) })
        assertTrue(alarms.all { it.triggerAtMs > System.currentTimeMillis() })
    }
}
