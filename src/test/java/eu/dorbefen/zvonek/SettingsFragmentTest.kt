/*
 * Checks the settings screen. Its status line names the missing permissions each time the screen
 * resumes. Its two buttons open this app's exact-alarm and notification settings. The stop button,
 * like `cancelAllAlarms`, removes every scheduled bell. The helper first fills the week with
 * bells, so the cancelling tests start from a known count.
 */
package eu.dorbefen.zvonek

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.provider.Settings
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * Enables all seven days at 00:01 and minimizes, expecting one alarm per bell per day.
     */
    private fun scheduleEveryBellOfTheWeek(activity: MainActivity) {
        setLocalTime(0, 1)
        // `Calendar.SUNDAY..SATURDAY` spans the seven day constants, spread into the vararg.
        enableDays(*(Calendar.SUNDAY..Calendar.SATURDAY).toList().toIntArray())
        allowExactAlarms()
        activity.open(R.id.scheduleFragment)
        activity.tap(R.id.minimizeButton)
        assertEquals(7 * BellScheduler.loadBellSchedule(app).size, alarms.size)
    }

    @Test
    fun statusLineTellsWhichPermissionsAreMissingWhenTheScreenResumes() {
        // The controller is kept so that pause and resume can be driven, which is when the status
        // line is rebuilt.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().open(R.id.settingsFragment)
        val status = controller.get().findViewById<TextView>(R.id.tvPermissionStatus)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // By default the host allows notifications but not exact alarms, so only exact alarms are
        // reported missing.
        assertEquals("❌ Chybí oprávnění: Přesné budíky", status.text)

        notifications.setNotificationsEnabled(false)
        // The status line changes only after a pause and resume, not when the grant changes.
        controller.pause().resume()
        assertEquals("❌ Chybí oprávnění: Přesné budíky + Oznámení", status.text)

        allowExactAlarms()
        controller.pause().resume()
        assertEquals("❌ Chybí oprávnění: Oznámení", status.text)

        notifications.setNotificationsEnabled(true)
        controller.pause().resume()
        assertEquals("✅ Všechna oprávnění jsou povolena", status.text)
    }

    @Test
    fun buttonsOpenTheAppsExactAlarmAndNotificationSettings() {
        val activity = startApp()
        activity.open(R.id.settingsFragment)
        activity.tap(R.id.btnExactAlarms)
        val exact = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.action)
        // The exact-alarm request targets this app through a `package:` URI.
        assertEquals("package:eu.dorbefen.zvonek", exact.dataString)

        activity.tap(R.id.btnNotifications)
        val notification = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notification.action)
        // The notification settings receive the package name as an extra instead of as data.
        assertEquals("eu.dorbefen.zvonek", notification.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun stopButtonCancelsTheScheduledBells() {
        val activity = startApp()
        scheduleEveryBellOfTheWeek(activity)
        activity.open(R.id.settingsFragment)
        activity.tap(R.id.stopButton)
        assertEquals(0, alarms.size)
        assertEquals("Zvonění bylo zastaveno", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelAllAlarmsCancelsEveryBellCodeWhateverTheSchedule() {
        scheduleEveryBellOfTheWeek(startApp())
        // Registers an alarm on `BellReceiver` with request code 6020 directly on `AlarmManager`,
        // outside the app's scheduling. `cancelAllAlarms` must remove it too.
        val lastCode = PendingIntent.getBroadcast(
            app, 6020, Intent(app, BellReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setExactAndAllowWhileIdle(0, System.currentTimeMillis() + 60_000, lastCode)

        cancelAllAlarms(app)
        assertEquals(0, alarms.size)
    }
}
