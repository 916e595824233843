/*
 * Holds one measurement update and converts it to and from a six-element positional list whose
 * index order both methods share.
 */
package com.fh.fh_tpl

data class MeasureMapUpdate(
  val state: String,
  val message: String,
  val areaSquareMeters: Double,
  val perimeterMeters: Double,
  val pointCount: Long,
  val points: List<MeasureMapPoint>,
) {
  fun toList(): List<Any?> {
    return listOf(
      state,
      message,
      areaSquareMeters,
      perimeterMeters,
      pointCount,
      points,
    )
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(list: List<Any?>): MeasureMapUpdate {
      // A list shorter than six or an element of another type makes these casts throw. An Int
      // count such as 4 is widened to 4L.
      return MeasureMapUpdate(
        state = list[0] as String,
        message = list[1] as String,
        areaSquareMeters = list[2] as Double,
        perimeterMeters = list[3] as Double,
        // The count may arrive as an Int or a Long.
        pointCount = list[4].let { if (it is Int) it.toLong() else it as Long },
        points = list[5] as List<MeasureMapPoint>,
      )
    }
  }
}
