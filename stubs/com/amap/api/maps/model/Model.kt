/*
 * Stand-ins for the AMap map SDK's model classes: coordinates, bounds, camera, overlays and their
 * options, marker icons, POIs and UI settings.
 */
package com.amap.api.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
  class Builder {
    private val points = mutableListOf<LatLng>()

    fun include(latLng: LatLng) = apply { points.add(latLng) }

    fun build() = LatLngBounds(
      LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
      LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
    )
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}

class Poi(val name: String, val coordinate: LatLng, val poiId: String)

class UiSettings {
  var isZoomControlsEnabled = true
  var isRotateGesturesEnabled = true
}

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
  @JvmStatic
  fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
  var position: LatLng? = null
    private set

  fun position(latLng: LatLng) = apply { position = latLng }
  /**
   * The icon is ignored in this stub, unlike AMap's MarkerOptions, which keeps it for the marker;
   * anchor and draggable are ignored too.
   */
  fun icon(icon: BitmapDescriptor) = this
  fun anchor(u: Float, v: Float) = this
  fun draggable(draggable: Boolean) = this
}

class PolylineOptions {
  val points = mutableListOf<LatLng>()

  fun addAll(latLngs: Iterable<LatLng>) = apply { points.addAll(latLngs) }
  /**
   * Width and colour are ignored in this stub, unlike AMap's PolylineOptions, which keeps them for
   * drawing.
   */
  fun width(width: Float) = this
  fun color(color: Int) = this
}

class PolygonOptions {
  val points = mutableListOf<LatLng>()

  fun addAll(latLngs: Iterable<LatLng>) = apply { points.addAll(latLngs) }
  /**
   * Fill, stroke colour and stroke width are ignored here, unlike AMap's PolygonOptions.
   */
  fun fillColor(color: Int) = this
  fun strokeColor(color: Int) = this
  fun strokeWidth(width: Float) = this
}

/** An overlay that takes itself off the map's list. */
open class Overlay(private val owner: MutableList<Any>) {
  fun remove() {
    owner.remove(this)
  }
}

class Marker(val options: MarkerOptions, owner: MutableList<Any>) : Overlay(owner)

class Polyline(val options: PolylineOptions, owner: MutableList<Any>) : Overlay(owner)

class Polygon(val options: PolygonOptions, owner: MutableList<Any>) : Overlay(owner)
