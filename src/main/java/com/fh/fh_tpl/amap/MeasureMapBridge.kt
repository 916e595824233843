/*
 * Holds the current measuring setup and the channel to Dart between the plug-in and
 * MeasureMapActivity: the activity reads its mode from here and sends its outcome through here.
 */
package com.fh.fh_tpl.amap

import com.fh.fh_tpl.MeasureMapConfig
import com.fh.fh_tpl.MeasureMapFlutterApi
import com.fh.fh_tpl.MeasureMapPoint
import com.fh.fh_tpl.MeasureMapResult

object MeasureMapBridge {
    var config: MeasureMapConfig? = null
    var flutterApi: MeasureMapFlutterApi? = null

    fun mode(): String = config?.mode ?: ""

    fun isTrackMode() = mode() == "walk" || mode() == "vehicle"

    /** Crosshair mode: not a track, and points come from the camera centre instead of taps. */
    fun isCenterDrawMode() = !isTrackMode() && config?.manualByLocation == true

    fun sampleDistance(): Double = config?.sampleDistance ?: 0.0

    /** The config's centre, or null when both coordinates are 0.0 (no centre given). */
    fun initialLatLng(): Pair<Double, Double>? = config?.let {
        if (it.centerLatitude == 0.0 && it.centerLongitude == 0.0) null
        else it.centerLatitude to it.centerLongitude
    }

    fun buildPoint(lat: Double, lng: Double, accuracy: Double) = MeasureMapPoint(lat, lng, accuracy)

    fun emitResult(result: MeasureMapResult) {
        flutterApi?.onMeasureResult(result) {}
    }

    fun emitError(code: String, message: String) {
        flutterApi?.onMeasureError(code, message) {}
    }
}
