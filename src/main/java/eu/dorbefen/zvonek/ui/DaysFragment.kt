/*
 * Lets the user pick the weekdays for the bell and fire a one-off test broadcast. When the view is
 * created it reads a string set from private SharedPreferences and ticks the checkbox of each
 * Calendar weekday whose toDayName value is in that set; the save button writes the ticked days
 * back in the same form. The test button schedules an exact wake-up alarm that sends a broadcast
 * to BellReceiver 30 seconds later, or opens the exact-alarm settings screen when the platform
 * refuses exact alarms.
 */
package eu.dorbefen.zvonek.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import androidx.fragment.app.Fragment
import eu.dorbefen.zvonek.BellReceiver
import eu.dorbefen.zvonek.databinding.FragmentDaysBinding
import eu.dorbefen.zvonek.toDayName
import java.util.Calendar

class DaysFragment : Fragment() {

    private var _binding: FragmentDaysBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!

    /**
     * Name of the preferences file itself, not a key inside it.
     */
    private val daysPrefsKey = "bell_days_prefs"
    private val selectedDaysKey = "selected_days"

    /**
     * Keys are the Calendar weekday constants; it is assigned in onViewCreated, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var checkBoxMap: Map<Int, CheckBox>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDaysBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs: SharedPreferences = requireContext().getSharedPreferences(daysPrefsKey, Context.MODE_PRIVATE)
        // A missing key yields an empty set, so every box starts unchecked.
        val selected = prefs.getStringSet(selectedDaysKey, emptySet()) ?: emptySet()

        checkBoxMap = mapOf(
            Calendar.MONDAY to binding.checkMonday,
            Calendar.TUESDAY to binding.checkTuesday,
            Calendar.WEDNESDAY to binding.checkWednesday,
            Calendar.THURSDAY to binding.checkThursday,
            Calendar.FRIDAY to binding.checkFriday,
            Calendar.SATURDAY to binding.checkSaturday,
            Calendar.SUNDAY to binding.checkSunday
        )

        // A stored entry that matches no weekday's toDayName value is simply ignored.
        checkBoxMap.forEach { (day, checkbox) ->
            checkbox.isChecked = selected.contains(toDayName(day))
        }

        binding.saveButton.setOnClickListener {
            // Replaces the whole stored set; with nothing ticked an empty set is saved, and apply
            // writes asynchronously.
            val selectedDays = checkBoxMap.filterValues { it.isChecked }.keys.map { toDayName(it) }.toSet()
            prefs.edit().putStringSet(selectedDaysKey, selectedDays).apply()
            Toast.makeText(requireContext(), "Dny uloženy", Toast.LENGTH_SHORT).show()
        }

        binding.testAlarmButton.setOnClickListener { scheduleTestAlarm() }

    }
    private fun scheduleTestAlarm() {
        val intent = Intent(requireContext(), BellReceiver::class.java)
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, repeated taps reuse
        // one PendingIntent, so a new test alarm replaces a pending one rather than adding a
        // second.
        val pendingIntent = PendingIntent.getBroadcast(
            requireContext(),
            7000, // pevné ID pro test, mimo kódy zvonění (den * 1000 + pořadí)
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val triggerTime = System.currentTimeMillis() + 30_000 // 30 sekund
        val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // canScheduleExactAlarms exists only from API 31, so older versions skip the check; when
        // permission is missing nothing is scheduled and the user must tap again after granting
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            startActivity(intent)
            return
        }

        // RTC_WAKEUP uses wall-clock time and wakes the device, and the AllowWhileIdle variant
        // lets the alarm fire in Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerTime,
            pendingIntent
        )

        Toast.makeText(requireContext(), "Zvonění naplánováno za 30s", Toast.LENGTH_LONG).show()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
