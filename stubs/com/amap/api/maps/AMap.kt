/*
 * Stand-in for the AMap map controller: holds the map type, UI settings, camera and overlays of a
 * TextureMapView, calls its click listeners, and hands a bitmap of the view as its screenshot.
 */
package com.amap.api.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Poi
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.UiSettings

class AMap internal constructor(private val view: TextureMapView) {
  var mapType = MAP_TYPE_NORMAL
    set(value) { field = value; view.invalidate() }
  val uiSettings = UiSettings()
  var cameraPosition = CameraPosition(LatLng(39.909187, 116.397451), 10f)
    private set
  /** Overlays on the map; each removes itself. */
  val overlays = mutableListOf<Any>()
  private var mapClickListener: OnMapClickListener? = null
  /**
   * The POI listener is stored but never called here, whereas the AMap SDK calls it when a POI is
   * tapped.
   */
  private var poiClickListener: OnPOIClickListener? = null

  fun interface OnMapClickListener {
    fun onMapClick(latLng: LatLng)
  }

  fun interface OnPOIClickListener {
    fun onPOIClick(poi: Poi?)
  }

  interface OnMapScreenShotListener {
    fun onMapScreenShot(bitmap: Bitmap?)

    fun onMapScreenShot(bitmap: Bitmap?, status: Int)
  }

  fun moveCamera(update: CameraUpdate) {
    cameraPosition = update.apply(cameraPosition)
    view.invalidate()
  }

  /**
   * Jumps at once here, unlike the AMap SDK, which animates the camera and reaches the target
   * later.
   */
  fun animateCamera(update: CameraUpdate) = moveCamera(update)

  fun setOnMapClickListener(listener: OnMapClickListener?) {
    mapClickListener = listener
  }

  fun setOnPOIClickListener(listener: OnPOIClickListener?) {
    poiClickListener = listener
  }

  internal fun click(latLng: LatLng) {
    mapClickListener?.onMapClick(latLng)
  }

  fun addMarker(options: MarkerOptions): Marker = Marker(options, overlays).also { overlays.add(it) }

  fun addPolyline(options: PolylineOptions): Polyline = Polyline(options, overlays).also { overlays.add(it) }

  fun addPolygon(options: PolygonOptions): Polygon = Polygon(options, overlays).also { overlays.add(it) }

  fun getMapScreenShot(listener: OnMapScreenShotListener) {
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    listener.onMapScreenShot(bitmap)
    listener.onMapScreenShot(bitmap, 1)
  }

  companion object {
    const val MAP_TYPE_NORMAL = 1
    const val MAP_TYPE_SATELLITE = 2
    const val MAP_TYPE_NIGHT = 3
  }
}
