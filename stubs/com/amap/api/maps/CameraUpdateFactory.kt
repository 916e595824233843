/* Stand-in for the AMap camera updates: each turns the current camera into the next one. */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

fun interface CameraUpdate {
  fun apply(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
  @JvmStatic
  fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }

  @JvmStatic
  fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }

  /**
   * Centres on the bounds but keeps zoom and ignores padding, unlike AMap, which zooms to fit.
   */
  @JvmStatic
  fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
    CameraPosition(
      LatLng(
        (bounds.southwest.latitude + bounds.northeast.latitude) / 2,
        (bounds.southwest.longitude + bounds.northeast.longitude) / 2,
      ),
      it.zoom,
    )
  }
}
