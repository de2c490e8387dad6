/*
 * Shows the day's bell timetable and the next upcoming bell, and can send the app to the
 * background with an ongoing notification. onViewCreated fills the timetable from the
 * bell_schedule.json asset parsed by Gson into BellTime items, then fills the next-bell field from
 * BellScheduler.loadBellSchedule with a countdown. Both fields are filled once, in onViewCreated.
 * The minimize button moves the task back, posts the notification and asks BellScheduler to
 * schedule the daily bell. getNextBellText parses the same asset to build a shorter next-bell
 * string.
 */
package eu.dorbefen.zvonek.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import eu.dorbefen.zvonek.BellScheduler
import eu.dorbefen.zvonek.BellTime
import eu.dorbefen.zvonek.R
import eu.dorbefen.zvonek.databinding.FragmentScheduleBinding
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar

class ScheduleFragment : Fragment() {

    private var _binding: FragmentScheduleBinding? = null

    /**
     * Throws when read outside the onCreateView to onDestroyView span.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentScheduleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadAndDisplaySchedule()



        // The task is moved back first, yet the notification and scheduling still run because the
        // fragment stays attached; passing true lets this work even when the activity is not the
        // task root.
        binding.minimizeButton.setOnClickListener {
            // Minimalizuj aplikaci (úloha půjde do pozadí)
            requireActivity().moveTaskToBack(true)

            // Vytvoř notifikaci, která zobrazí, že aplikace běží
            showRunningNotification()
            // Runs on every tap, so repeated taps call the scheduler again.
            BellScheduler.scheduleDailyBell(requireContext())

            Toast.makeText(requireContext(), "Aplikace spuštěna na pozadí", Toast.LENGTH_SHORT).show()
        }

        updateNextBellInfo()


    }
    /**
     * Creating a channel that already exists with the same ID does not duplicate it, so calling
     * this on each tap is harmless.
     */
    private fun showRunningNotification() {
        val channelId = "zvonek_channel_id"
        val channelName = "Zvonění běží"
        val channelDescription = "Notifikace informující, že aplikace běží na pozadí"

        // Vytvoř kanál
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = channelDescription
        }
        val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // Vytvoř notifikaci
        val notification = NotificationCompat.Builder(requireContext(), channelId)
            .setContentTitle("🔔 Školní zvonek")
            .setContentText("Aplikace běží na pozadí")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true) // Notifikace nejde odstranit
            .build()

        with(NotificationManagerCompat.from(requireContext())) {
            // A fixed ID means repeated taps replace the existing notification instead of stacking
            // new ones.
            notify(1001, notification) // ID notifikace = 1001
        }
    }
    /**
     * Any failure, such as a missing asset or malformed JSON, ends in the catch and shows the
     * fallback text instead of the list.
     */
    private fun loadAndDisplaySchedule() {
        try {
            val inputStream = requireContext().assets.open("bell_schedule.json")
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val json = reader.use { it.readText() }
            val gson = Gson()
            val type = object : TypeToken<List<BellTime>>() {}.type
            val scheduleList: List<BellTime> = gson.fromJson(json, type)

            // Entries appear in file order, not sorted; hour 8 and minute 5 render as "08:05"
            // through padStart.
            val formatted = scheduleList.joinToString("\n") {
                "• ${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')} – ${it.label}"
            }

            binding.scheduleTextView.text = formatted

        } catch (e: Exception) {
            binding.scheduleTextView.text = "Nepodařilo se načíst rozvrh."
            e.printStackTrace()
        }
    }
    /**
     * Parses the asset on every call rather than sharing a loaded list with
     * loadAndDisplaySchedule.
     */
    private fun getNextBellText(): String {
        try {
            val inputStream = requireContext().assets.open("bell_schedule.json")
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val json = reader.use { it.readText() }
            val gson = Gson()
            val type = object : TypeToken<List<BellTime>>() {}.type
            val scheduleList: List<BellTime> = gson.fromJson(json, type)

            val now = Calendar.getInstance()
            val nowHour = now.get(Calendar.HOUR_OF_DAY)
            val nowMinute = now.get(Calendar.MINUTE)

            // Only bells strictly after the current minute qualify, and minByOrNull on minutes
            // since midnight picks the earliest even in an unsorted list; at 9:40 a 9:40 bell is
            // skipped and 10:00 wins over 11:00.
            val next = scheduleList
                .filter {
                    it.hour > nowHour || (it.hour == nowHour && it.minute > nowMinute)
                }
                .minByOrNull { it.hour * 60 + it.minute }

            return if (next != null) {
                "Další zvonění: ${next.hour.toString().padStart(2, '0')}:${next.minute.toString().padStart(2, '0')} – ${next.label}"
            } else {
                "Žádné další zvonění dnes"
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return "Zvonění: nelze načíst rozvrh"
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    private fun updateNextBellInfo() {
        // Looks the view up directly and returns quietly when no view exists.
        val nextBellTextView = view?.findViewById<TextView>(R.id.nextBellTextView) ?: return
        val now = Calendar.getInstance()

        // This uses the scheduler's list, so it can differ from the asset-based timetable shown
        // above.
        val schedule = BellScheduler.loadBellSchedule(requireContext())

        val nextBellPair = schedule
            .map { bellTime ->
                val cal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, bellTime.hour)
                    set(Calendar.MINUTE, bellTime.minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                Pair(cal, bellTime.label)
            }
            .filter { it.first.after(now) }
            .minByOrNull { it.first.timeInMillis }

        if (nextBellPair != null) {
            val nextBellTime = nextBellPair.first
            val label = nextBellPair.second

            val diffMillis = nextBellTime.timeInMillis - now.timeInMillis
            // Integer division truncates: from 9:41:30 to 11:05:00 is 83.5 minutes, so 83 minutes,
            // which shows as "1 h 23 min"; a bell under a minute away shows "0 min".
            val diffMinutes = diffMillis / 1000 / 60
            val diffHours = diffMinutes / 60
            val remainingMinutes = diffMinutes % 60

            val formattedTime = String.format(
                "%02d:%02d",
                nextBellTime.get(Calendar.HOUR_OF_DAY),
                nextBellTime.get(Calendar.MINUTE)
            )

            val remainingText = if (diffHours > 0) {
                "$diffHours h $remainingMinutes min"
            } else {
                "$remainingMinutes min"
            }

            nextBellTextView.text = "Další zvonění bude v $formattedTime\n$label \n(za $remainingText)"
        } else {
            nextBellTextView.text = "Dnes už žádné zvonění není naplánováno."
        }
    }
}
