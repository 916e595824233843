package com.fh.fh_tpl.amap

/** A vertex or location fix; manual points have no accuracy or fix time. */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double = 0.0,
    val timestamp: Long = 0L,
)
