/*
 * Stand-ins for the AMap location SDK (a location device, not rebuilt here). The client takes its
 * fixes from Android's LocationManager (GPS provider) and hands each on as an AMapLocation with
 * errorCode 0; like the SDK, it refuses to be created before privacy is agreed.
 */
package com.amap.api.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class AMapLocation(location: Location) : Location(location) {
  var errorCode = 0
}

fun interface AMapLocationListener {
  fun onLocationChanged(location: AMapLocation?)
}

class AMapLocationClientOption {
  enum class AMapLocationMode { Hight_Accuracy }

  var interval = 2000L
    private set
  var isOnceLocation = false
    private set

  /**
   * Location mode, latest-fix, address and sensor settings are ignored in this stub, and fixes
   * come only from Android's GPS provider. The AMap SDK applies these options and combines its own
   * sources.
   */
  fun setLocationMode(mode: AMapLocationMode) = this
  fun setInterval(interval: Long) = apply { this.interval = interval }
  fun setOnceLocation(once: Boolean) = apply { isOnceLocation = once }
  fun setOnceLocationLatest(latest: Boolean) = this
  fun setNeedAddress(need: Boolean) = this
  fun setSensorEnable(enable: Boolean) = this
}

class AMapLocationClient(context: Context) {
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private var option = AMapLocationClientOption()
  private var listener: AMapLocationListener? = null
  private val gpsListener = LocationListener { location ->
    if (option.isOnceLocation) stopLocation()
    listener?.onLocationChanged(AMapLocation(location))
  }

  init {
    if (!privacyAgreed) throw IllegalStateException("privacy not agreed")
  }

  fun setLocationOption(option: AMapLocationClientOption) {
    this.option = option
  }

  fun setLocationListener(listener: AMapLocationListener) {
    this.listener = listener
  }

  fun startLocation() {
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f, gpsListener, Looper.getMainLooper())
  }

  fun stopLocation() {
    locationManager.removeUpdates(gpsListener)
  }

  fun onDestroy() = stopLocation()

  companion object {
    private var privacyAgreed = false

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
      privacyAgreed = isAgree
    }
  }
}
