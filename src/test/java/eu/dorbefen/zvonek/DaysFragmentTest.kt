/*
 * Drives the days screen the way a user does. Checked days are saved to the same preference set
 * that `enableDays` writes, and are shown again after navigating away and back. The test button is
 * also checked: without the exact-alarm grant it sends the user to the system request. With the
 * grant it adds a single alarm about 30 seconds ahead, on top of the bells already scheduled.
 */
package eu.dorbefen.zvonek

import android.content.Context
import android.provider.Settings
import android.widget.CheckBox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DaysFragmentTest {
    /**
     * Reads the checkboxes from Monday to Sunday, the same order as the expected list in the first
     * test.
     */
    private fun MainActivity.checked() = listOf(
        R.id.checkMonday, R.id.checkTuesday, R.id.checkWednesday, R.id.checkThursday,
        R.id.checkFriday, R.id.checkSaturday, R.id.checkSunday
    ).map { findViewById<CheckBox>(it).isChecked }

    @Test
    fun savesTheCheckedDaysAndShowsThemAgain() {
        val activity = startApp()
        activity.open(R.id.daysFragment)
        // Each tap toggles a box that starts unchecked, because no days are stored yet.
        activity.tap(R.id.checkMonday)
        activity.tap(R.id.checkFriday)
        activity.tap(R.id.saveButton)
        assertEquals("Dny uloženy", ShadowToast.getTextOfLatestToast())
        val stored = app.getSharedPreferences("bell_days_prefs", Context.MODE_PRIVATE).getStringSet("selected_days", null)
        assertEquals(setOf(toDayName(Calendar.MONDAY), toDayName(Calendar.FRIDAY)), stored)

        // Leaving and returning rebuilds the screen, so the restored checks can only come from the
        // saved preferences.
        activity.open(R.id.scheduleFragment)
        activity.open(R.id.daysFragment)
        assertEquals(listOf(true, false, false, false, true, false, false), activity.checked())
    }

    @Test
    fun testAlarmRingsIn30SecondsOrAsksForExactAlarms() {
        val activity = startApp()
        activity.open(R.id.daysFragment)
        activity.tap(R.id.testAlarmButton)
        // Without exact alarms allowed, the button opens the grant request and schedules nothing.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, alarms.size)

        // The test bell comes on top of the bells already scheduled, and replaces none of them.
        setLocalTime(0, 1)
        enableDays(dayOfWeek(1))
        allowExactAlarms()
        activity.open(R.id.scheduleFragment)
        activity.tap(R.id.minimizeButton)
        val bells = alarms.toList()
        activity.open(R.id.daysFragment)
        activity.tap(R.id.testAlarmButton)
        // The test alarm is the one alarm that was not there before the tap.
        val test = alarms.single { it !in bells }
        assertEquals(bells.size + 1, alarms.size)
        // Integer seconds within 25..30 allow for time elapsed during the test. For example, a
        // trigger 29.6 s ahead divides down to 29.
        assertTrue((test.triggerAtMs - System.currentTimeMillis()) / 1000 in 25..30)
        assertEquals(BellReceiver::class.java.name, shadowOf(test.operation).savedIntent.component!!.className)
        assertEquals("Zvonění naplánováno za 30s", ShadowToast.getTextOfLatestToast())
    }
}
