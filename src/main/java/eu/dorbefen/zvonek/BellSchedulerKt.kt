@file:JvmName("BellSchedulerKt")

package eu.dorbefen.zvonek

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.time.DayOfWeek

/**
 * Scans 7 days × 21 indices, 147 codes in all: 0–20, 1000–1020, up to 6000–6020.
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
