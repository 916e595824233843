/* Stand-in for the AMap map SDK's MapsInitializer: takes the privacy notice and consent. */
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
  @JvmStatic
  fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}

  @JvmStatic
  fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
}
