/*
 * Handles a bell broadcast by checking that today is an enabled weekday, then plays a bundled
 * sound with MediaPlayer and posts a silent, vibrating notification that shows the bell's label.
 * The sound and the notification are independent of each other: if playback fails, the error is
 * logged and the notification is still posted.
 */
package eu.dorbefen.zvonek

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class BellReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Kontrola, zda je dnešní den povolen
        if (!BellScheduler.isTodayEnabled(context)) {
            Log.d("BellReceiver", "Dnešní den není povolen pro zvonění.")
            return
        }

        // The label comes from the extra that BellScheduler puts on each alarm intent; a null
        // intent or a missing extra falls back to the default text.
        val label = intent?.getStringExtra("label") ?: "Zvonění"

        Log.d("BellReceiver", "Spouštím zvonění: $label")

        // 1. PŘEHRÁNÍ VLASTNÍHO ZVUKU
        try {
            // MediaPlayer.create returns null when the resource can't be prepared, and then the
            // apply block is skipped; the player releases itself only after playback completes.
            val mediaPlayer = MediaPlayer.create(context, R.raw.bell_sound)
            mediaPlayer?.apply {
                start()
                setOnCompletionListener {
                    release()
                    Log.d("BellReceiver", "Zvonění dokončeno a uvolněno.")
                }
            }
        } catch (e: Exception) {
            Log.e("BellReceiver", "Chyba při přehrání zvuku: ${e.message}")
        }

        // 2. OHLÁŠENÍ NOTIFIKACÍ (bez vlastního zvuku, ale s vibrací)
        val channelId = "zvonek_channel_id2"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, "School Bell", importance).apply {
            description = "Zvonění ohlášené aplikací"
            enableVibration(true)
            setSound(null, null) // zvuk neplyne, necháme ho řešit jen MediaPlayer
        }

        // Re-creating a channel with an existing ID is allowed, but user changes to that channel's
        // importance or vibration are not overwritten by these values.
        notificationManager.createNotificationChannel(channel)

        // Current milliseconds truncated to Int give each bell its own notification ID, so a new
        // bell usually adds a notification instead of replacing the previous one.
        val notificationId = System.currentTimeMillis().toInt()
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("🔔 $label")
            .setContentText("Proběhlo automatické školní zvonění.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSilent(true) // vypínáme systémový zvuk notifikace
            .build()

        // Without POST_NOTIFICATIONS the notification is skipped silently, after the sound has
        // already started.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }
    }
}
