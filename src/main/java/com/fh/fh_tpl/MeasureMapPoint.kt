/*
 * Holds one measured vertex and converts it to and from a three-element positional list whose
 * index order both methods share.
 */
package com.fh.fh_tpl

data class MeasureMapPoint(
  val latitude: Double,
  val longitude: Double,
  val accuracy: Double,
) {
  fun toList(): List<Any?> {
    return listOf(
      latitude,
      longitude,
      accuracy,
    )
  }

  companion object {
    fun fromList(list: List<Any?>): MeasureMapPoint {
      return MeasureMapPoint(
        latitude = list[0] as Double,
        longitude = list[1] as Double,
        accuracy = list[2] as Double,
      )
    }
  }
}
