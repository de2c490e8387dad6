/*
 * Hosts the navigation graph and links the bottom navigation bar to its NavController. On every
 * creation it checks whether exact alarms and notifications are allowed. If either one is missing,
 * a dialog offers to open the settings destination.
 */
package eu.dorbefen.zvonek

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; arePermissionsGranted fetches its own instance because it runs before
     * this assignment.
     */
    private lateinit var alarmManager: AlarmManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Kontrola oprávnění při spuštění aplikace
        if (!arePermissionsGranted()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Potřebná oprávnění")
                .setMessage("Aplikace potřebuje povolit přesné budíky a oznámení. Přejděte prosím do Nastavení a povolte je.")
                .setPositiveButton("Přejít do Nastavení") { _, _ ->
                    findNavController(R.id.nav_host_fragment).navigate(R.id.settingsFragment)
                }
                .setNegativeButton("Později", null)
                .show()
        }

        // This setting applies to the whole app, not just this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.topAppBar))

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment

        val navController = navHostFragment.navController
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Bottom menu items open the destinations that have matching IDs.
        bottomNavigationView.setupWithNavController(navController)
    }

    private fun arePermissionsGranted(): Boolean {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below Android 12 exact alarms need no grant, so they count as allowed.
        val exactAlarms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            alarmManager.canScheduleExactAlarms() else true

        val notifications = NotificationManagerCompat.from(this).areNotificationsEnabled()

        return exactAlarms && notifications
    }
}
