/*
 * Carries a measured shape's id, name, area, perimeter, center and points, flattened by toList and
 * rebuilt by fromList in the same seven-index order.
 */
package com.fh.fh_tpl

data class MeasureMapDisplayConfig (
  val id: String,
  val name: String,
  val areaSquareMeters: Double,
  val perimeterMeters: Double,
  val centerLatitude: Double,
  val centerLongitude: Double,
  val points: List<MeasureMapPoint?>
) {
  companion object {
    /**
     * Every index from 0 to 6 is required, so a shorter list or a value of the wrong type throws
     * instead of getting a default.
     */
    fun fromList(list: List<Any?>): MeasureMapDisplayConfig {
      val id = list[0] as String
      val name = list[1] as String
      val areaSquareMeters = list[2] as Double
      val perimeterMeters = list[3] as Double
      val centerLatitude = list[4] as Double
      val centerLongitude = list[5] as Double
      val points = list[6] as List<MeasureMapPoint?>
      return MeasureMapDisplayConfig(id, name, areaSquareMeters, perimeterMeters, centerLatitude, centerLongitude, points)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      id,
      name,
      areaSquareMeters,
      perimeterMeters,
      centerLatitude,
      centerLongitude,
      points,
    )
  }
}
