/*
 * Holds a measuring-map setup and converts it to and from a positional list, so index order in
 * fromList must match toList.
 */
package com.fh.fh_tpl

data class MeasureMapConfig (
  val mode: String,
  val manualByLocation: Boolean,
  val sampleDistance: Double,
  val centerLatitude: Double = 0.0,
  val centerLongitude: Double = 0.0,

) {
  companion object {
    fun fromList(list: List<Any?>): MeasureMapConfig {
      val mode = list[0] as String
      val manualByLocation = list[1] as Boolean
      val sampleDistance = list[2] as Double
      // A three-element list, or a non-Double value at index 3 or 4, gives 0.0 here instead of
      // throwing.
      val centerLatitude = list.getOrNull(3) as? Double ?: 0.0
      val centerLongitude = list.getOrNull(4) as? Double ?: 0.0
      return MeasureMapConfig(mode, manualByLocation, sampleDistance, centerLatitude, centerLongitude)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      mode,
      manualByLocation,
      sampleDistance,
      centerLatitude,
      centerLongitude,
    )
  }
}
