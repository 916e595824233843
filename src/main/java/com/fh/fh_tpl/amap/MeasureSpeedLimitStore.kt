/*
 * Keeps one float per mode in the private measure_map preferences. load falls back to 40 km/h for
 * vehicles and 8 km/h for walking until save has written that mode's key; a saved Double comes
 * back through Float precision.
 */
package com.fh.fh_tpl.amap

import android.content.Context

/** The chosen speed limit in km/h, kept apart for walking and vehicle tracks. */
object MeasureSpeedLimitStore {
    private const val PREFS = "measure_map"

    private fun key(isVehicle: Boolean) = if (isVehicle) "speed_limit_vehicle" else "speed_limit_walk"

    fun load(context: Context, isVehicle: Boolean): Double =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getFloat(key(isVehicle), if (isVehicle) 40f else 8f).toDouble()

    fun save(context: Context, isVehicle: Boolean, kmh: Double) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat(key(isVehicle), kmh.toFloat()).apply()
    }
}
