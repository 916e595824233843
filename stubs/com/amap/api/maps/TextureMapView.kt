/*
 * Stand-in for the AMap map view (the SDK is a map renderer, not rebuilt here): a plain view in the
 * map type's colour. A tap reports the LatLng under the finger to the map-click listener and a drag
 * moves the camera, both worked out from the camera's target and zoom.
 */
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow

class TextureMapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
  val map = AMap(this)
  private var downX = 0f
  private var downY = 0f

  fun onCreate(savedInstanceState: Bundle?) {}
  fun onResume() {}
  fun onPause() {}
  fun onDestroy() {}
  fun onSaveInstanceState(outState: Bundle) {}

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(
      when (map.mapType) {
        AMap.MAP_TYPE_SATELLITE -> 0xFF33691E.toInt()
        AMap.MAP_TYPE_NIGHT -> 0xFF263238.toInt()
        else -> 0xFFF1EFE8.toInt()
      },
    )
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
      MotionEvent.ACTION_MOVE -> {
        map.moveCamera(CameraUpdateFactory.newLatLng(latLngAt(width / 2f - (event.x - downX), height / 2f - (event.y - downY))))
        downX = event.x
        downY = event.y
      }
      MotionEvent.ACTION_UP ->
        if (abs(event.x - downX) < 10 && abs(event.y - downY) < 10) map.click(latLngAt(event.x, event.y))
    }
    return true
  }

  /** Web-Mercator metres per pixel at the camera's zoom, offset from the view's centre. */
  private fun latLngAt(x: Float, y: Float): LatLng {
    val camera: CameraPosition = map.cameraPosition
    val metresPerPixel = 156543.03 * cos(Math.toRadians(camera.target.latitude)) / 2.0.pow(camera.zoom.toDouble())
    val north = (height / 2f - y) * metresPerPixel
    val east = (x - width / 2f) * metresPerPixel
    return LatLng(
      camera.target.latitude + Math.toDegrees(north / 6378137.0),
      camera.target.longitude + Math.toDegrees(east / (6378137.0 * cos(Math.toRadians(camera.target.latitude)))),
    )
  }
}
