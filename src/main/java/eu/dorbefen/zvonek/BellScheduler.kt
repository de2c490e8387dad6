/*
 * Plans the coming week's bells as exact alarms that send broadcasts to BellReceiver, using bell
 * times from a JSON asset and enabled weekdays from shared preferences. Each alarm's request code
 * is dayOffset * 1000 + bellIndex, and both cancel functions rebuild these codes to find the same
 * PendingIntents again. Alarms are set only for today and the following six days, and only for
 * times still in the future. toDayName turns Calendar weekdays into the names stored in the
 * preferences.
 */
package eu.dorbefen.zvonek

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.time.DayOfWeek
import java.util.Calendar

object BellScheduler {

    // Naplánuje všechna zvonění na aktuální týden
    fun scheduleDailyBell(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val bellTimes = loadSchedule(context)

        val prefs = context.getSharedPreferences("bell_days_prefs", Context.MODE_PRIVATE)
        // Days are stored as DayOfWeek names such as "MONDAY"; an empty or missing set means no
        // alarm is scheduled.
        val enabledDays = prefs.getStringSet("selected_days", emptySet()) ?: emptySet()

        val now = Calendar.getInstance()

        // Naplánuj zvonění pro každý den v týdnu
        for (dayOffset in 0..6) {
            // Each day starts from the current moment moved forward by dayOffset, so offset 0 is
            // today; its clock time stays until hour, minute, second and millisecond are
            // overwritten below.
            val targetDate = Calendar.getInstance()
            targetDate.add(Calendar.DAY_OF_YEAR, dayOffset)

            val dayOfWeek = targetDate.get(Calendar.DAY_OF_WEEK)
            val dayName = toDayName(dayOfWeek)

            // ⬇️ Pokud den není zapnutý v nastavení, přesuň na další
            if (dayName !in enabledDays) continue

            bellTimes.forEachIndexed { index, bellTime ->
                val triggerTime = targetDate.clone() as Calendar
                triggerTime.set(Calendar.HOUR_OF_DAY, bellTime.hour)
                triggerTime.set(Calendar.MINUTE, bellTime.minute)
                triggerTime.set(Calendar.SECOND, 0)
                triggerTime.set(Calendar.MILLISECOND, 0)

                // ⬇️ kontrola, zda čas není minulý
                if (triggerTime.after(now)) {
                    val intent = Intent(context, BellReceiver::class.java).apply {
                        putExtra("label", bellTime.label)
                    }

                    // Unikátní requestCode pro každý den i zvonění
                    val requestCode = dayOffset * 1000 + index
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12 and later, without exact-alarm access the bell is skipped
                        // silently; it is not set as an inexact alarm instead.
                        if (alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                triggerTime.timeInMillis,
                                pendingIntent
                            )
                        }
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime.timeInMillis,
                            pendingIntent
                        )
                    }
                }
            }
        }
    }

    // Zruší všechny dosud naplánované zvonění
    fun cancelAllAlarms(context: Context) {
        // Request codes are rebuilt from the current asset's bell count. The intent has no label
        // extra, but PendingIntent matching ignores extras, so the scheduled alarms still match.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val bellTimes = loadSchedule(context)

        for (dayOffset in 0..6) {
            bellTimes.indices.forEach { index ->
                val intent = Intent(context, BellReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    dayOffset * 1000 + index,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.cancel(pendingIntent)
            }
        }
    }

    // Načte plán zvonění ze souboru assets/bell_schedule.json
    private fun loadSchedule(context: Context): List<BellTime> {
        // The asset must hold a JSON array of objects whose hour, minute and label fields match
        // BellTime; a missing or unreadable file throws.
        val json = context.assets.open("bell_schedule.json")
            .bufferedReader()
            .use { it.readText() }

        val type = object : TypeToken<List<BellTime>>() {}.type
        return Gson().fromJson(json, type)
    }

    /**
     * BellReceiver calls this when an alarm fires, so a day switched off after scheduling stays
     * silent; it checks the device's current date.
     */
    fun isTodayEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("bell_days_prefs", Context.MODE_PRIVATE)
        val enabledDays = prefs.getStringSet("selected_days", emptySet()) ?: emptySet()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val dayName = toDayName(today)
        return dayName in enabledDays
    }

    fun loadBellSchedule(context: Context): List<BellTime> {
        return loadSchedule(context)
    }
}

/**
 * Unlike the member version, this tries bell indices 0–20 whatever the schedule's length.
 * FLAG_NO_CREATE makes getBroadcast return null where no matching PendingIntent exists, so nothing
 * is created or cancelled for those codes.
 */
fun cancelAllAlarms(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, BellReceiver::class.java)

    // Procházíme všechny dny a všechna možná zvonění
    for (day in 0..6) {
        for (bellIndex in 0..20) {
            val requestCode = day * 1000 + bellIndex
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            pendingIntent?.let {
                alarmManager.cancel(it)
            }
        }
    }
}

/**
 * The name under which a Calendar day of the week is stored in `selected_days`: MONDAY … SUNDAY
 * (Calendar counts from SUNDAY = 1, DayOfWeek from MONDAY = 1).
 */
fun toDayName(dayOfWeek: Int): String = DayOfWeek.of((dayOfWeek + 5) % 7 + 1).name
