/*
 * Stateless helpers that supply unit conversion, per-mode limit bounds and announcement strings.
 * Walking uses a 4–12 km/h range in 2 km/h steps, and vehicles use 10–60 km/h in 5 km/h steps.
 */
package com.fh.fh_tpl.amap

/** Speed rules and spoken texts of a recorded track. */
object MeasureTrackAssist {
    /**
     * 1 m/s is 3.6 km/h, so 3 m/s gives 10.8.
     */
    fun msToKmh(speed: Float): Double = speed * 3.6

    /**
     * The comparison is strict, so moving exactly at the limit is not overspeed.
     */
    fun isOverspeed(speedKmh: Double, limitKmh: Double) = speedKmh > limitKmh

    fun minLimitKmh(isVehicle: Boolean) = if (isVehicle) 10.0 else 4.0

    fun maxLimitKmh(isVehicle: Boolean) = if (isVehicle) 60.0 else 12.0

    fun stepKmh(isVehicle: Boolean) = if (isVehicle) 5.0 else 2.0

    fun startText(isVehicle: Boolean) =
        if (isVehicle) "开始车载测量，请沿地块边界匀速行驶" else "开始测量，请沿地块边界行走"

    fun pauseText() = "测量已暂停"

    fun resumeText() = "继续测量"

    fun stopText() = "测量结束"

    fun overspeedText(isVehicle: Boolean) =
        if (isVehicle) "车速过快，请减速行驶" else "速度过快，请放慢脚步"

    fun periodicText(areaMu: Double, lengthM: Double, speedKmh: Double) =
        "已测面积${"%.2f".format(areaMu)}亩，长度${lengthM.toInt()}米，速度${speedKmh.toInt()}公里每小时"
}
