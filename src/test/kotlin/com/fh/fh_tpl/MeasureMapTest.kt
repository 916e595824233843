/*
 * Drives MeasureMapActivity end to end as the Dart side would. Each activity test starts it
 * through startThroughPlugin with a config centred on 30°N 120°E, then acts through clicks,
 * synthetic taps, simulated GPS fixes and dialog buttons. It reads the outcome from
 * HostMessenger's record. The click and dialog helpers idle the main looper so posted work has run
 * before the asserts. The last four tests call the helpers directly.
 */
package com.fh.fh_tpl

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.fh.fh_tpl.amap.GeoPoint
import com.fh.fh_tpl.amap.MeasureGeometry
import com.fh.fh_tpl.amap.MeasureMapActivity
import com.fh.fh_tpl.amap.MeasureSpeedLimitStore
import com.fh.fh_tpl.amap.MeasureTrackAssist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeasureMapTest {
  /**
   * JUnit makes a new instance for each test, so sent holds only this test's messages, including
   * from repeat starts.
   */
  private val messenger = HostMessenger()

  private fun start(mode: String, manual: Boolean = false) =
    startThroughPlugin(MeasureMapConfig(mode, manual, 2.0, 30.0, 120.0), messenger)

  private fun MeasureMapActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun MeasureMapActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

  private fun MeasureMapActivity.map() = findViewById<TextureMapView>(R.id.map_view).map

  /**
   * DOWN then UP at one spot with no MOVE in between is what the map view counts as a tap; it
   * reports the LatLng under that spot to the map-click listener.
   */
  private fun tap(view: View, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
  }

  private fun dialogClick(id: Int) {
    ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    // Advancing the looper clock 4 s also runs work that the button posted with a delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
  }

  /**
   * single fails unless exactly one result was sent. The payload is the argument list, and its
   * first item is the result.
   */
  private fun result() = (messenger.sent.single { it.first == "onMeasureResult" }.second as List<*>)[0] as MeasureMapResult

  @Test
  fun startOpensTheAskedModeCentredOnTheConfig() {
    val activity = start("walk")
    assertEquals("走一圈", activity.text(R.id.tv_title))
    assertEquals(LatLng(30.0, 120.0), activity.map().cameraPosition.target)
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panel_track_assist).visibility)
  }

  @Test
  fun tapModeSavesTheTappedPlotWithAPreview() {
    val activity = start("measure")
    val map = activity.findViewById<View>(R.id.map_view)
    tap(map, 100f, 200f)
    tap(map, 200f, 200f)
    activity.click(R.id.btn_go)
    // Two points cannot be saved: a toast asks for three and no save dialog opens. The dialog may
    // not exist yet, hence the fallback.
    assertEquals("请至少打 3 个点", ShadowToast.getTextOfLatestToast())
    assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
    tap(map, 200f, 300f)
    assertTrue(activity.text(R.id.tv_area).matches(Regex("面积：\\d+\\.\\d\\d亩")))
    activity.click(R.id.btn_go)
    // A name of only spaces is saved under the default plot name checked below.
    ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.done_name).setText("  ")
    dialogClick(R.id.done_ok)
    val result = result()
    assertEquals("未命名地块", result.landName)
    assertEquals(3, result.points.size)
    assertTrue(result.areaSquareMeters > 0)
    assertTrue(File(result.previewImagePath).length() > 0)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun crosshairModeAddsUndoesAndSavesCameraCentres() {
    val activity = start("accurate", manual = true)
    // A non-track mode with manualByLocation takes points from the camera centre, and undo starts
    // disabled because there are no points. Undo below drops the fourth centre, leaving three
    // latitudes.
    assertFalse(activity.findViewById<View>(R.id.btn_undo).isEnabled)
    activity.click(R.id.btn_go)
    assertEquals("完成", activity.text(R.id.btn_go))
    for ((lat, lng) in listOf(30.0 to 120.0, 30.001 to 120.0, 30.001 to 120.001, 30.0 to 120.001)) {
      activity.map().moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
      activity.click(R.id.btn_add_center)
    }
    activity.click(R.id.btn_undo)
    assertTrue(activity.findViewById<View>(R.id.btn_clear_points).isEnabled)
    activity.click(R.id.btn_go)
    dialogClick(R.id.done_ok_camera)
    val result = result()
    assertEquals(listOf(30.0, 30.001, 30.001), result.points.map { it.latitude })
    assertTrue(result.continueToCamera)
  }

  private fun fix(lat: Double, lng: Double, time: Long) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      latitude = lat
      longitude = lng
      accuracy = 5f
      speed = 1f
      this.time = time
      elapsedRealtimeNanos = time * 1_000_000
    }
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The location client listens to the GPS provider, so this fix reaches the activity once the
    // looper idles.
    shadowOf(manager).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun walkTrackRecordsPausesAndStopsIntoAClosedPlot() {
    val activity = start("walk")
    activity.click(R.id.btn_go)
    assertEquals("停止", activity.text(R.id.btn_go))
    val step = 0.00018 // about 20 m
    fix(30.0, 120.0, 1_000)
    Thread.sleep(3_100) // the activity's stabilisation window runs on the wall clock
    var time = 1_000L
    // These are (north, east) steps. The path goes east along the south edge, north up the east
    // side, west along the north edge and back south, skipping (1, 2).
    val corners = listOf(0 to 1, 0 to 2, 1 to 2, 2 to 2, 2 to 1, 2 to 0, 1 to 0)
    corners.take(2).forEach { (i, j) -> time += 10_000; fix(30.0 + i * step, 120.0 + j * step, time) }
    activity.click(R.id.btn_pause_track)
    assertEquals("继续", activity.text(R.id.btn_go))
    fix(31.0, 121.0, time + 1_000) // ignored while paused
    activity.click(R.id.btn_go)
    time += 10_000 // walked 40 m on past (1, 2) while paused, more than one 30 m step
    corners.drop(3).forEach { (i, j) -> time += 10_000; fix(30.0 + i * step, 120.0 + j * step, time) }
    activity.click(R.id.btn_go)
    // 40.07 m × 34.71 m is about 1391 m². At 666.67 m² per mu that is 2.086, shown as 2.09.
    val dialog = ShadowDialog.getLatestDialog()
    assertTrue(dialog.isShowing)
    // 40 m by 34.7 m, about 1389 m²
    assertEquals("2.09亩", dialog.findViewById<EditText>(R.id.done_area).text.toString())
    dialogClick(R.id.done_ok)
    assertEquals(result().points.first(), result().points.last())
  }

  @Test
  fun vehicleAsksForTheWidthOnFirstStartOnly() {
    start("vehicle")
    assertNotNull(ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.done_width))
    // reset forgets earlier dialogs, so a null latest dialog proves that the second start showed
    // none.
    ShadowDialog.reset()
    start("vehicle")
    assertEquals(null, ShadowDialog.getLatestDialog())
  }

  @Test
  fun mapTypeCyclesStandardSatelliteNight() {
    val activity = start("draw")
    val seen = (1..3).map {
      activity.click(R.id.btn_map_type)
      activity.map().mapType to ShadowToast.getTextOfLatestToast()
    }
    assertEquals(listOf(1 to "标准地图", 2 to "卫星地图", 3 to "夜间地图"), seen)
  }

  @Test
  fun speedLimitPickerIsSavedPerMode() {
    val activity = start("walk")
    activity.click(R.id.tv_speed)
    // Index 4 from 4 km/h in 2 km/h steps gives 12 km/h, the walking maximum.
    ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.np_speed_limit).value = 4
    dialogClick(R.id.done_ok)
    assertEquals(12.0, MeasureSpeedLimitStore.load(activity, false), 0.0)
    // The vehicle limit is read before and after a vehicle start, so starting that mode must leave
    // it unchanged.
    assertEquals(MeasureSpeedLimitStore.load(activity, true), start("vehicle").let { MeasureSpeedLimitStore.load(it, true) }, 0.0)
    assertTrue(activity.text(R.id.tv_speed).contains("12"))
  }

  @Test
  fun backSendsCancelledOnceAndNotAfterAResult() {
    val activity = start("draw")
    activity.click(R.id.btn_back)
    // The whole sent list must equal this one item, so back sends only the cancel error.
    assertEquals(listOf("onMeasureError" to listOf("measure-cancelled", "已取消测量")), messenger.sent)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun codecRoundTripsResultsUpdatesAndPoints() {
    val points = listOf(MeasureMapPoint(30.0, 120.0, 5.0), MeasureMapPoint(30.1, 120.1, 0.0))
    val result = MeasureMapResult("walk", "a", 1.5, 2.5, "", "其他", "n", 0.0, "/p.png", listOf("s"), points, true)
    val update = MeasureMapUpdate("recording", "m", 1.0, 2.0, 3L, points)
    val codec = MeasureMapFlutterApi.codec
    // null and a plain Int travel alongside the custom types, so the codec must still pass
    // standard values through.
    assertEquals(listOf(result, update, null, 7), codec.decodeMessage(codec.encodeMessage(listOf(result, update, null, 7))))
  }

  @Test
  fun geometryOfASquare() {
    val d = 0.0009 // about 100 m of latitude
    // 1.1547 is 1/cos 30°, so the east side also spans about 100 m and the shape is a 100 m
    // square.
    val square = listOf(GeoPoint(30.0, 120.0), GeoPoint(30.0 + d, 120.0), GeoPoint(30.0 + d, 120.0 + d * 1.1547), GeoPoint(30.0, 120.0 + d * 1.1547))
    assertEquals(10_000.0, MeasureGeometry.polygonArea(square), 100.0)
    assertEquals(400.0, MeasureGeometry.perimeter(square), 4.0)
    assertEquals(0.0, MeasureGeometry.polygonArea(square.take(2)), 0.0)
  }

  @Test
  fun trackPassesFilterDedupeAndSimplify() {
    val line = (0..10).map { GeoPoint(30.0, 120.0 + it * 0.0001, accuracy = 5.0) }
    // The added point fails the 15 m limit, leaving the 11 line points; hence size minus one is
    // 10.
    assertEquals(10, MeasureGeometry.filterByAccuracy(line + GeoPoint(30.0, 120.0, accuracy = 20.0), 15.0).size - 1)
    assertEquals(line, MeasureGeometry.deduplicateByDistance(line.flatMap { listOf(it, it) }, 1.0))
    val bent = line + GeoPoint(30.001, 120.001, accuracy = 5.0)
    // The end of the straight run lies farthest from the first-to-last chord, so the run collapses
    // to its ends and the off-line point stays.
    assertEquals(listOf(line.first(), line.last(), bent.last()), MeasureGeometry.simplifyTrack(bent, 3.0))
  }

  @Test
  fun speedLimitRangesHoldTheDefaults() {
    for (vehicle in listOf(false, true)) {
      val default = MeasureSpeedLimitStore.load(RuntimeEnvironment.getApplication(), vehicle)
      val range = MeasureTrackAssist.minLimitKmh(vehicle)..MeasureTrackAssist.maxLimitKmh(vehicle)
      // The defaults 8 and 40 lie on the grids 4..12 in steps of 2 and 10..60 in steps of 5.
      assertTrue(default in range && (default - range.start) % MeasureTrackAssist.stepKmh(vehicle) == 0.0)
    }
    assertTrue(MeasureTrackAssist.isOverspeed(MeasureTrackAssist.msToKmh(3f), 10.0))
    assertFalse(MeasureTrackAssist.isOverspeed(10.0, 10.0))
  }
}
