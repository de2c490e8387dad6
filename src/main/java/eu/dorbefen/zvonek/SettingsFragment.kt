/*
 * Shows whether exact alarms and notifications are allowed, opens the matching system settings
 * pages, and offers a stop button that cancels the scheduled bells through BellScheduler's member
 * cancelAllAlarms. The status text is refreshed in onResume, so it shows any change made in system
 * settings once the user comes back. tvStatus is bound in onCreateView and read in
 * updatePermissionStatus, which relies on the view having been created first.
 */
package eu.dorbefen.zvonek

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment

class SettingsFragment : Fragment() {

    /**
     * Must be set in onCreateView before onResume reads it.
     */
    private lateinit var tvStatus: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_settings, container, false)

        val btnExact = root.findViewById<Button>(R.id.btnExactAlarms)
        val btnNotif = root.findViewById<Button>(R.id.btnNotifications)
        tvStatus = root.findViewById(R.id.tvPermissionStatus)

        root.findViewById<Button>(R.id.stopButton).setOnClickListener {
            // The stored weekday preferences stay unchanged, so a later call to scheduleDailyBell
            // sets the alarms again.
            BellScheduler.cancelAllAlarms(requireContext())
            Toast.makeText(requireContext(), "Zvonění bylo zastaveno", Toast.LENGTH_SHORT).show()
        }


        btnExact.setOnClickListener {
            openExactAlarmSettings()
        }

        btnNotif.setOnClickListener {
            openNotificationSettings()
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        updatePermissionStatus()
    }

    private fun updatePermissionStatus() {
        val exactAlarmsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else true

        val notificationsGranted = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()

        // Example: on Android 11 exactAlarmsGranted is always true, so the text is either the
        // all-granted message or the missing-notifications message.
        tvStatus.text = when {
            exactAlarmsGranted && notificationsGranted -> {
                "✅ Všechna oprávnění jsou povolena"
            }
            !exactAlarmsGranted && !notificationsGranted -> {
                "❌ Chybí oprávnění: Přesné budíky + Oznámení"
            }
            !exactAlarmsGranted -> {
                "❌ Chybí oprávnění: Přesné budíky"
            }
            !notificationsGranted -> {
                "❌ Chybí oprávnění: Oznámení"
            }
            else -> "⚠️ Stav oprávnění nelze ověřit"
        }
    }

    private fun openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The package URI opens the exact-alarm grant page for this app itself.
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            intent.data = Uri.parse("package:" + requireContext().packageName)
            startActivity(intent)
        } else {
            Toast.makeText(requireContext(), "Není potřeba na tomto Androidu", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openNotificationSettings() {
        val intent = Intent().apply {
            // The package extra tells the system whose notification settings to show.
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
        }
        startActivity(intent)
    }
}
