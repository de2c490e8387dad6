package eu.dorbefen.zvonek

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

// What the tests share: the app started as Android starts it, a user's taps, and the host's state.

val app: Application get() = RuntimeEnvironment.getApplication()
val alarmManager: AlarmManager get() = app.getSystemService(AlarmManager::class.java)
val alarms: List<ScheduledAlarm> get() = shadowOf(alarmManager).scheduledAlarms
val notifications: List<Notification>
    get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps a view of the screen shown. */
fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** Switches screens through the bottom navigation. */
fun MainActivity.open(destination: Int) {
    findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = destination
    idle()
}

/** The user's grant in the system settings. */
fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

fun enableDays(vararg days: Int) {
    app.getSharedPreferences("bell_days_prefs", Context.MODE_PRIVATE).edit()
        .putStringSet("selected_days", days.map { toDayName(it) }.toSet()).commit()
}

fun dayOfWeek(daysFromToday: Int): Int =
    Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysFromToday) }.get(Calendar.DAY_OF_WEEK)

fun label(alarm: ScheduledAlarm): String? = shadowOf(alarm.operation).savedIntent.getStringExtra("label")

/** Moves the default time zone so that the local time is now hour:minute:00. */
fun setLocalTime(hour: Int, minute: Int) {
    val day = 24 * 3600_000L
    val offset = Math.floorMod((hour * 60 + minute) * 60_000L - System.currentTimeMillis() + day / 2, day) - day / 2
    TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
}
