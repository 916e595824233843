/*
 * Holds the outcome of one map measurement and converts it to and from a twelve-element positional
 * list. fromList reads each field at the same index where toList writes it, so the two must change
 * together.
 */
package com.fh.fh_tpl

data class MeasureMapResult(
  val mode: String,
  val landName: String,
  val areaSquareMeters: Double,
  val perimeterMeters: Double,
  val address: String,
  val cropType: String,
  val note: String,
  val accuracy: Double,
  val previewImagePath: String,
  val sitePhotos: List<String>,
  val points: List<MeasureMapPoint>,
  val continueToCamera: Boolean = false,
) {
  fun toList(): List<Any?> {
    return listOf(
      mode,
      landName,
      areaSquareMeters,
      perimeterMeters,
      address,
      cropType,
      note,
      accuracy,
      previewImagePath,
      sitePhotos,
      points,
      continueToCamera,
    )
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(list: List<Any?>): MeasureMapResult {
      // Indices 0 to 10 use hard casts, so a shorter list or a wrong element type throws, and list
      // element types go unchecked because of erasure. Index 11 is optional: an eleven-element
      // list, or a non-Boolean there, yields false.
      return MeasureMapResult(
        mode = list[0] as String,
        landName = list[1] as String,
        areaSquareMeters = list[2] as Double,
        perimeterMeters = list[3] as Double,
        address = list[4] as String,
        cropType = list[5] as String,
        note = list[6] as String,
        accuracy = list[7] as Double,
        previewImagePath = list[8] as String,
        sitePhotos = list[9] as List<String>,
        points = list[10] as List<MeasureMapPoint>,
        continueToCamera = (list.getOrNull(11) as? Boolean) ?: false,
      )
    }
  }
}
