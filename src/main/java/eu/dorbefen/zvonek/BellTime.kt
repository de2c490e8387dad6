/*
 * Holds one bell's time of day and label, parsed from the schedule asset.
 */
package eu.dorbefen.zvonek

data class BellTime(
    val hour: Int,
    val minute: Int,
    val label: String
)
