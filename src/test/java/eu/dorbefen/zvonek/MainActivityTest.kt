/*
 * Checks the activity's start-up and navigation. It opens on the schedule screen with a permission
 * dialog, whose positive button leads to settings. The bottom bar then switches between the other
 * screens. The dialog is absent once exact alarms are allowed, because notifications are already
 * enabled by default on the host.
 */
package eu.dorbefen.zvonek

import android.content.DialogInterface
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Returns the id of the navigation destination currently shown in the nav host.
     */
    private fun MainActivity.screen() = findNavController(R.id.nav_host_fragment).currentDestination!!.id

    @Test
    fun startsOnTheScheduleAndItsDialogAndBottomBarSwitchScreens() {
        val activity = startApp()
        assertEquals("Zvonek", activity.supportActionBar!!.title)
        assertEquals(R.id.scheduleFragment, activity.screen())
        assertTrue(activity.findViewById<TextView>(R.id.scheduleTextView).isShown)

        // The dialog appears at start because exact alarms are not yet allowed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.settingsFragment, activity.screen())
        assertTrue(activity.findViewById<TextView>(R.id.tvPermissionStatus).isShown)

        activity.open(R.id.daysFragment)
        assertEquals(R.id.daysFragment, activity.screen())
        assertTrue(activity.findViewById<TextView>(R.id.checkMonday).isShown)
        activity.open(R.id.settingsFragment)
        assertEquals(R.id.settingsFragment, activity.screen())
    }

    @Test
    fun noDialogWhenExactAlarmsAndNotificationsAreAllowed() {
        allowExactAlarms()
        startApp()
        // A null latest dialog counts as not showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
    }
}
