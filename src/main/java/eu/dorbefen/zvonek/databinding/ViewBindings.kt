/*
 * Inflates the schedule and days layouts and resolves, once per binding, the views the fragments
 * use. Each companion `inflate` goes through the file-private helper. That helper always inflates
 * without attaching, so the parent only supplies layout params, and then adds the root to the
 * parent only when `attachToParent` is true. With a null parent, nothing is attached whatever the
 * flag.
 */
package eu.dorbefen.zvonek.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import eu.dorbefen.zvonek.R

// View bindings of the layouts that the fragments bind, written by hand since no Android Gradle
// plugin generates them here: the root and a property for each view that the fragments use.

private fun inflate(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    inflater.inflate(layout, parent, false).also { if (attachToParent) parent?.addView(it) }

/**
 * The private constructor means a binding only comes from `inflate`. Its properties are looked up
 * in initializers, so they are resolved as soon as the binding exists.
 */
class FragmentScheduleBinding private constructor(val root: View) {
    val scheduleTextView: TextView = root.findViewById(R.id.scheduleTextView)
    val minimizeButton: Button = root.findViewById(R.id.minimizeButton)

    companion object {
        // Returns the binding of a freshly inflated `fragment_schedule`. Pass `attachToParent`
        // false when the fragment hands `root` to the framework itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentScheduleBinding(inflate(inflater, R.layout.fragment_schedule, parent, attachToParent))
    }
}

/**
 * Holds the seven day checkboxes, Monday through Sunday, plus the save and test-alarm buttons of
 * `fragment_days`.
 */
class FragmentDaysBinding private constructor(val root: View) {
    val checkMonday: CheckBox = root.findViewById(R.id.checkMonday)
    val checkTuesday: CheckBox = root.findViewById(R.id.checkTuesday)
    val checkWednesday: CheckBox = root.findViewById(R.id.checkWednesday)
    val checkThursday: CheckBox = root.findViewById(R.id.checkThursday)
    val checkFriday: CheckBox = root.findViewById(R.id.checkFriday)
    val checkSaturday: CheckBox = root.findViewById(R.id.checkSaturday)
    val checkSunday: CheckBox = root.findViewById(R.id.checkSunday)
    val saveButton: Button = root.findViewById(R.id.saveButton)
    val testAlarmButton: Button = root.findViewById(R.id.testAlarmButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDaysBinding(inflate(inflater, R.layout.fragment_days, parent, attachToParent))
    }
}
