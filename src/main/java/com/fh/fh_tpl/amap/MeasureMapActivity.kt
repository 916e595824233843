/*
 * Shows a full-screen map on which a plot boundary is built in one of three ways: tapping the map,
 * adding the camera centre under a crosshair, or recording a location track. It then computes area
 * and perimeter and hands a result to MeasureMapBridge. The mode read from MeasureMapBridge
 * decides what the Go button, map taps and side panels do. In track mode, location fixes flow
 * through consumeLocation, handleAssist and acceptTrackPoint into trackPoints, and
 * stopTrackAndSave filters these into the shared points list; manual modes append straight into
 * points and markers. Saving runs showSaveDialog, submit and emitSaved, which captures a map
 * thumbnail before emitting and finishing, while the back paths emit a cancellation error instead.
 */
package com.fh.fh_tpl.amap

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.fh.fh_tpl.MeasureMapResult
import com.fh.fh_tpl.R

import java.io.File
import java.io.FileOutputStream

/**
 * 高德原生测量地图：合规、地图类型切换、防抖、超速、首次设置作业宽度。
 */
class MeasureMapActivity : AppCompatActivity() {

    /**
     * Lifecycle calls are forwarded to this view from onCreate, onResume, onPause, onDestroy and
     * onSaveInstanceState.
     */
    private lateinit var mapView: TextureMapView
    /**
     * Every map call goes through ?. so drawing, camera moves and markers are silently skipped
     * while this is null.
     */
    private var aMap: AMap? = null
    /**
     * Outline of points, rebuilt by updatePolygon; polygon below is the filled shape, and
     * trackPolyline is the live recorded path from updateTrackLine.
     */
    private var polyline: Polyline? = null
    private var polygon: Polygon? = null
    private var trackPolyline: Polyline? = null
    /**
     * Set just before the result is emitted; it stops a second emission and keeps cancelAndFinish
     * from reporting a cancellation after a save.
     */
    private var resultEmitted = false
    /**
     * Boundary vertices used for saving and the result card; in track mode they are filled only
     * when stopTrackAndSave succeeds.
     */
    private val points = mutableListOf<GeoPoint>()
    /**
     * Kept in step with points in the manual modes, with marker i labelled i + 1; undoPoint
     * rebuilds the whole list to keep the labels in order.
     */
    private val markers = mutableListOf<Marker>()

    private var measuring = false
    /**
     * True from the start of a track until stop or clear; paused is only meaningful while this is
     * true.
     */
    private var recording = false
    private var paused = false
    /**
     * Crosshair mode only: false until the first Go tap starts a session, after which Go completes
     * the plot.
     */
    private var centerDrawing = false
    /**
     * Moved forward on resume so that now minus this value excludes paused time.
     */
    private var recordStartAt = 0L
    private var durationSec = 0
    /**
     * Zero means unset; the width dialog then prefills 2.0.
     */
    private var carWidthMeters = 0.0
    /**
     * Set on the first emitSaved call and never cleared, so any later save attempt returns at
     * once.
     */
    private var capturingPreview = false
    private var locationClient: AMapLocationClient? = null

    /**
     * Accepted raw fixes of the current recording, before the accuracy, dedup and simplify passes
     * applied at stop.
     */
    private val trackPoints = mutableListOf<GeoPoint>()
    /**
     * Counts fixes rejected as jumps or as too fast; at 3 or more, stopTrackAndSave refuses to
     * save.
     */
    private var abnormalRejectCount = 0
    /**
     * One timestamp shared by all throttled toasts, so different warnings also silence each other
     * for 15 s.
     */
    private var lastToastAt = 0L

    private var voice: MeasureTrackVoice? = null
    private var voiceOn = true
    private var overspeedOn = true
    private var currentSpeedKmh = 0.0
    /**
     * Only a default; bindUi replaces it with the stored limit for the vehicle or non-vehicle
     * mode.
     */
    private var speedLimitKmh = 8.0
    /**
     * Announcement clocks for handleAssist: periodic reports every 20 s, overspeed warnings every
     * 8 s.
     */
    private var lastPeriodicAt = 0L
    private var lastOverspeedAt = 0L
    /**
     * End of the 3 s window after start during which each new fix replaces the starting point.
     */
    private var stabilizeUntil = 0L

    /**
     * These getters query MeasureMapBridge on every access rather than caching the mode.
     */
    private val isTrack get() = MeasureMapBridge.isTrackMode()
    private val isVehicle get() = MeasureMapBridge.mode() == "vehicle"
    private val isCenterDraw get() = MeasureMapBridge.isCenterDrawMode()
    /**
     * A non-positive or null sample distance from the bridge falls back to 2.0 metres.
     */
    private val minDistance get() =
        MeasureMapBridge.sampleDistance().takeIf { it > 0 } ?: 2.0
    /**
     * Largest step in metres per second since the last accepted fix (at least one second), so a
     * gap left by a pause or by dropped fixes is not held to a single step; larger count as abnormal.
     */
    private val maxJump get() = if (isVehicle) 80.0 else 30.0
    /**
     * Compared with metres divided by seconds in acceptTrackPoint, so this is a metres-per-second
     * ceiling.
     */
    private val maxSpeed get() = if (isVehicle) 35.0 else 3.5

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ticks once per second for the activity's lifetime until removeCallbacks; it only updates the
     * duration while recording and not paused.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (recording && !paused && recordStartAt > 0) {
                // Example: started 65,400 ms ago gives 65 s; the value is clamped at 0 if the
                // clock moved backwards.
                durationSec = ((System.currentTimeMillis() - recordStartAt) / 1000).toInt().coerceAtLeast(0)
                refreshResultCard()
            }
            // Reposts even while paused or idle, so the chain keeps running until it is removed
            // explicitly.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Starts equal to the type setupMap applies, so the first tap of the type button moves to 1.
     */
    private var mapTypeCycle = AMap.MAP_TYPE_NIGHT

    /**
     * Privacy consent is ensured before the layout containing the map view is inflated, and
     * mapView.onCreate must run before its map is read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AmapPrivacy.ensureAgreed(this)
        setContentView(R.layout.activity_measure_map)

        mapView = findViewById(R.id.map_view)
        mapView.onCreate(savedInstanceState)
        aMap = mapView.map

        setupMap()
        bindUi()
        voice = MeasureTrackVoice(this)
        // Only vehicle mode asks for the working width, and only on the first launch.
        if (isVehicle) maybeShowCarWidthDialog()
        refreshResultCard()
        refreshGoButton()
        refreshAssistButtons()
        refreshDrawAssistButtons()
    }

    /**
     * Applies the map type, hides zoom controls, disables rotation, centres on the bridge's
     * initial coordinate if one is given, then asks for one live fix.
     */
    private fun setupMap() {
        val map = aMap ?: return
        map.mapType = AMap.MAP_TYPE_NIGHT
        mapTypeCycle = AMap.MAP_TYPE_NIGHT
        map.uiSettings.apply {
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
        }
        MeasureMapBridge.initialLatLng()?.let { (lat, lng) ->
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), INITIAL_ZOOM))
        }
        // In crosshair mode, points come only from the add button, so map and POI taps are not
        // wired; tryAddManualPoint also ignores taps in track mode.
        if (!isCenterDraw) {
            map.setOnMapClickListener { tryAddManualPoint(it.latitude, it.longitude) }
            map.setOnPOIClickListener { poi ->
                poi?.coordinate?.let { tryAddManualPoint(it.latitude, it.longitude) }
            }
        }
        // A one-shot fix that recentres at INITIAL_ZOOM when it arrives, possibly overriding the
        // initial camera above.
        locateOnce(true)
    }

    /**
     * Sets the title and panel visibility per mode, wires every button, loads the speed limit and
     * sets the starting flags.
     */
    private fun bindUi() {
        val mode = MeasureMapBridge.mode()
        findViewById<TextView>(R.id.tv_title).text = when (mode) {
            "walk" -> "走一圈"
            "vehicle" -> "车载测量"
            "draw" -> "画地块"
            "accurate" -> "精准地块"
            else -> "测亩"
        }

        val cross = findViewById<ImageView>(R.id.iv_center_cross)
        if (isCenterDraw) {
            cross.visibility = View.VISIBLE
            cross.setImageResource(
                if (mode == "accurate") R.mipmap.icon_jingzhun else R.mipmap.icon_dingwei,
            )
        } else {
            cross.visibility = View.GONE
        }

        findViewById<View>(R.id.btn_car_width).visibility =
            if (isVehicle) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panel_track_assist).visibility =
            if (isTrack) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_clear).visibility =
            if (isTrack) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panel_draw_assist).visibility =
            if (isCenterDraw) View.VISIBLE else View.GONE
        // Stays hidden until the first Go tap in crosshair mode; refreshGoButton then shows it
        // while centerDrawing is true.
        findViewById<View>(R.id.btn_add_center).visibility = View.GONE

        findViewById<View>(R.id.btn_back).setOnClickListener { cancelAndFinish() }
        findViewById<View>(R.id.btn_map_type).setOnClickListener { cycleMapType() }
        findViewById<View>(R.id.btn_clear).setOnClickListener { clearTrackDraft() }
        findViewById<View>(R.id.btn_undo).setOnClickListener { undoPoint() }
        findViewById<View>(R.id.btn_clear_points).setOnClickListener { clearPoints() }
        findViewById<View>(R.id.btn_car_width).setOnClickListener { showCarWidthDialog(true) }
        findViewById<View>(R.id.btn_go).setOnClickListener { onGoClicked() }
        findViewById<View>(R.id.btn_add_center).setOnClickListener { addCenterPoint() }

        findViewById<View>(R.id.btn_pause_track).setOnClickListener { pauseTrack() }
        findViewById<View>(R.id.btn_voice).setOnClickListener {
            voiceOn = !voiceOn
            voice?.setEnabled(voiceOn)
            if (voiceOn) voice?.speak("语音播报已打开", interrupt = true) else voice?.stop()
            refreshAssistButtons()
        }
        findViewById<View>(R.id.btn_overspeed).setOnClickListener {
            overspeedOn = !overspeedOn
            refreshAssistButtons()
        }
        findViewById<View>(R.id.tv_speed).setOnClickListener { editSpeedLimit() }
        speedLimitKmh = MeasureSpeedLimitStore.load(this, isVehicle)

        measuring = !isTrack && !isCenterDraw
        centerDrawing = false
    }

    /**
     * Go acts by mode: in track mode it starts, stops or resumes; in crosshair mode it starts a
     * session or completes it; in tap mode it opens the save dialog.
     */
    private fun onGoClicked() {
        when {
            isTrack -> when {
                // The paused case must be tested before plain recording, otherwise a paused track
                // would be stopped instead of resumed.
                recording && paused -> startOrResumeTrack()
                recording -> stopTrackAndSave()
                else -> startOrResumeTrack()
            }
            isCenterDraw -> {
                // The first tap wipes any points and overlays and starts a session; the next tap
                // goes to completeManual.
                if (!centerDrawing) {
                    points.clear()
                    markers.forEach { it.remove() }
                    markers.clear()
                    removeOverlays()
                    centerDrawing = true
                    measuring = true
                    findViewById<View>(R.id.btn_add_center).visibility = View.VISIBLE
                    toast("请移动地图使准星对准后点击「添加点」")
                    refreshGoButton()
                    refreshResultCard()
                    refreshDrawAssistButtons()
                } else {
                    completeManual()
                }
            }
            else -> completeManual()
        }
    }

    // 地图类型循环：1 标准 → 2 卫星 → 3 夜间 → 1 标准
    private fun cycleMapType() {
        mapTypeCycle = when (mapTypeCycle) {
            AMap.MAP_TYPE_NORMAL -> AMap.MAP_TYPE_SATELLITE
            AMap.MAP_TYPE_SATELLITE -> AMap.MAP_TYPE_NIGHT
            else -> AMap.MAP_TYPE_NORMAL
        }
        aMap?.mapType = mapTypeCycle
        toast(
            when (mapTypeCycle) {
                AMap.MAP_TYPE_SATELLITE -> "卫星地图"
                AMap.MAP_TYPE_NORMAL -> "标准地图"
                else -> "夜间地图"
            },
        )
    }

    /**
     * The camera target is the map centre, under the crosshair, so the added point is whatever the
     * user has panned to.
     */
    private fun addCenterPoint() {
        if (!isCenterDraw || !centerDrawing) return
        val target = aMap?.cameraPosition?.target ?: return
        addManualPoint(GeoPoint(target.latitude, target.longitude))
    }

    /**
     * The flag is written before the dialog shows, so it never appears again even if the user
     * leaves without confirming.
     */
    private fun maybeShowCarWidthDialog() {
        val prefs = getSharedPreferences("measure_map", MODE_PRIVATE)
        val isFirst = prefs.getBoolean("first_car_width", true)
        if (!isFirst) return
        prefs.edit().putBoolean("first_car_width", false).apply()
        showCarWidthDialog(false)
    }

    /**
     * force is passed to setCancelable: the first-run call (false) cannot be dismissed by back or
     * outside taps, while the button call (true) can.
     */
    private fun showCarWidthDialog(force: Boolean) {
        val dialog = Dialog(this, R.style.MeasureBottomDialog)
        dialog.setContentView(R.layout.dialog_measure_car_editor)
        val etWidth = dialog.findViewById<EditText>(R.id.done_width)
        etWidth.setText(if (carWidthMeters > 0) formatNum(carWidthMeters, 1) else "2.0")
        dialog.findViewById<View>(R.id.done_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.done_ok).setOnClickListener {
            // Text that does not parse gives 0.0, which resets the width to unset without a toast.
            carWidthMeters = etWidth.text.toString().toDoubleOrNull() ?: 0.0
            dialog.dismiss()
            if (carWidthMeters > 0) toast("作业宽度 ${formatNum(carWidthMeters, 1)} 米")
        }
        dialog.setCancelable(force)
        dialog.show()
        applyMeasureDialogWindow(dialog)
    }

    private fun tryAddManualPoint(lat: Double, lng: Double) {
        if (isTrack || isCenterDraw) return
        measuring = true
        addManualPoint(GeoPoint(lat, lng))
    }

    /**
     * The marker number is points.size after the add, so labels start at 1; the outline is closed
     * once 3 points exist.
     */
    private fun addManualPoint(geo: GeoPoint) {
        points.add(geo)
        val marker = aMap?.addMarker(
            MarkerOptions()
                .position(LatLng(geo.latitude, geo.longitude))
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        MeasureGeometry.numberedMarkerBitmap(points.size),
                    ),
                )
                .anchor(0.5f, 0.5f)
                .draggable(false),
        )
        marker?.let { markers.add(it) }
        updatePolygon(points, closed = points.size >= 3)
        refreshResultCard()
        refreshGoButton()
        refreshDrawAssistButtons()
    }

    /**
     * Removing only the last marker would also work, but the loop redraws all markers from points
     * so numbering and the list cannot drift apart.
     */
    private fun undoPoint() {
        if (points.isEmpty()) return
        points.removeAt(points.lastIndex)
        markers.forEach { it.remove() }
        markers.clear()
        points.forEachIndexed { index, geo ->
            val marker = aMap?.addMarker(
                MarkerOptions()
                    .position(LatLng(geo.latitude, geo.longitude))
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            MeasureGeometry.numberedMarkerBitmap(index + 1),
                        ),
                    )
                    .anchor(0.5f, 0.5f)
                    .draggable(false),
            )
            marker?.let { markers.add(it) }
        }
        updatePolygon(points, closed = points.size >= 3)
        refreshResultCard()
        refreshGoButton()
        refreshDrawAssistButtons()
    }

    /**
     * Does nothing when there are no points, so the "cleared" toast only shows after a real clear.
     */
    private fun clearPoints() {
        if (points.isEmpty()) return
        points.clear()
        markers.forEach { it.remove() }
        markers.clear()
        removeOverlays()
        refreshResultCard()
        refreshGoButton()
        refreshDrawAssistButtons()
        toast("已清除")
    }

    /**
     * Returns early only when nothing is recorded or drawn; otherwise it stops location and the
     * timer and resets the track state. Voice and speed-limit settings are kept.
     */
    private fun clearTrackDraft() {
        if (!recording && trackPoints.isEmpty() && points.isEmpty()) return
        recording = false
        paused = false
        stopLocation()
        handler.removeCallbacks(timerRunnable)
        trackPoints.clear()
        points.clear()
        markers.forEach { it.remove() }
        markers.clear()
        removeOverlays()
        durationSec = 0
        currentSpeedKmh = 0.0
        refreshGoButton()
        refreshResultCard()
        refreshAssistButtons()
        toast("已清除")
    }

    /**
     * Resume path example: durationSec 65 sets recordStartAt to now minus 65,000 ms, so the next
     * tick continues from 65.
     */
    private fun startOrResumeTrack() {
        if (recording && paused) {
            paused = false
            recordStartAt = System.currentTimeMillis() - durationSec * 1000L
            toast("已继续测量")
            voice?.speak(MeasureTrackAssist.resumeText(), interrupt = true)
            refreshGoButton()
            refreshResultCard()
            refreshAssistButtons()
            return
        }
        // A running, unpaused track ignores a repeated start.
        if (recording) return

        // A fresh start discards the previous track and any drawn plot.
        points.clear()
        trackPoints.clear()
        markers.forEach { it.remove() }
        markers.clear()
        removeOverlays()

        recording = true
        paused = false
        durationSec = 0
        abnormalRejectCount = 0
        currentSpeedKmh = 0.0
        lastPeriodicAt = System.currentTimeMillis()
        lastOverspeedAt = 0L
        stabilizeUntil = System.currentTimeMillis() + 3000L
        recordStartAt = System.currentTimeMillis()
        // Removed before posting so a restart never runs two timer chains at once.
        handler.removeCallbacks(timerRunnable)
        handler.post(timerRunnable)
        // startLocation stops any earlier client, so only one continuous client feeds
        // consumeLocation.
        startLocation()
        toast("开始记录轨迹，请沿地块边界行走")
        voice?.speak(MeasureTrackAssist.startText(isVehicle), interrupt = true)
        refreshGoButton()
        refreshResultCard()
        refreshAssistButtons()
    }

    /**
     * Tapping pause while paused resumes; while paused the location client keeps running, but
     * consumeLocation ignores the fixes.
     */
    private fun pauseTrack() {
        if (!recording) return
        if (paused) {
            startOrResumeTrack()
            return
        }
        paused = true
        toast("已暂停")
        voice?.speak(MeasureTrackAssist.pauseText(), interrupt = true)
        refreshGoButton()
        refreshResultCard()
        refreshAssistButtons()
    }

    /**
     * Both checks run before anything stops, so on failure recording simply continues.
     */
    private fun stopTrackAndSave() {
        if (trackPoints.size < 3) {
            toast("轨迹点不足，请继续沿地块边界行走")
            return
        }
        if (abnormalRejectCount >= 3) {
            toast("轨迹数据异常，请重新测量")
            return
        }
        recording = false
        paused = false
        stopLocation()
        handler.removeCallbacks(timerRunnable)
        voice?.speak(MeasureTrackAssist.stopText(), interrupt = true)

        // Three MeasureGeometry passes turn the raw fixes into vertices, using thresholds 15.0,
        // 1.0 and 3.0.
        val accurate = MeasureGeometry.filterByAccuracy(trackPoints, 15.0)
        val deduped = MeasureGeometry.deduplicateByDistance(accurate, 1.0)
        val simplified = MeasureGeometry.simplifyTrack(deduped, 3.0)

        // Recording has already stopped here, so after this failure Go starts a brand-new track
        // rather than continuing.
        if (simplified.size < 3) {
            toast("轨迹点不足，请继续沿地块边界行走")
            refreshGoButton()
            return
        }

        val first = simplified.first()
        val last = simplified.last()
        // Example: if the first and last vertices are 12 m apart, the first is appended again; at
        // 9 m the list is left as is.
        val gap = MeasureGeometry.haversineDistance(first, last)
        points.clear()
        points.addAll(simplified)
        // 首尾相距较远时补回起点闭合地块
        if (gap >= 10.0) points.add(first)

        // The outline is redrawn from the processed vertices before the area check, so a rejected
        // result is still visible on the map.
        updatePolygon(points, closed = true)
        if (MeasureGeometry.polygonArea(points) <= 0.0) {
            toast("测量结果不足，请继续行走后再保存")
            refreshGoButton()
            return
        }
        refreshGoButton()
        refreshResultCard()
        showSaveDialog()
    }

    /**
     * Shared by tap mode and the second Go tap in crosshair mode; fewer than 3 points only shows a
     * toast.
     */
    private fun completeManual() {
        if (points.size < 3) {
            toast("请至少打 3 个点")
            return
        }
        showSaveDialog()
    }

    /**
     * Area and perimeter are computed once here and passed on; the area and perimeter text fields
     * are only displayed and never read back.
     */
    private fun showSaveDialog() {
        val areaSqm = MeasureGeometry.polygonArea(points)
        val perimeterMeters = MeasureGeometry.perimeter(points)
        val mode = MeasureMapBridge.mode()
        val defaultName = when (mode) {
            "accurate" -> "精准地块测量地块"
            "draw" -> "画地块测量地块"
            "walk" -> "走一圈测量地块"
            "vehicle" -> "车载测量地块"
            else -> "测量地块"
        }

        val dialog = Dialog(this, R.style.MeasureBottomDialog)
        dialog.setContentView(R.layout.dialog_measure_result_editor)
        val edtName = dialog.findViewById<EditText>(R.id.done_name)
        val edtArea = dialog.findViewById<EditText>(R.id.done_area)
        val edtPerim = dialog.findViewById<EditText>(R.id.done_perimeter)
        val edtLoc = dialog.findViewById<EditText>(R.id.done_location)
        edtName.setText(defaultName)
        // The square-metre area is divided by 666.6667 and shown with the 亩 unit; for example
        // 1333.3334 gives "2.00亩".
        edtArea.setText("${formatNum(areaSqm / 666.6667, 2)}亩")
        edtPerim.setText("${formatNum(perimeterMeters, 1)}米")
        edtLoc.setText("")

        dialog.findViewById<View>(R.id.iv_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.done_ok).setOnClickListener {
            submit(edtName, edtLoc, dialog, areaSqm, perimeterMeters, false)
        }
        dialog.findViewById<View>(R.id.done_ok_camera).setOnClickListener {
            submit(edtName, edtLoc, dialog, areaSqm, perimeterMeters, true)
        }
        dialog.show()
        applyMeasureDialogWindow(dialog)
    }

    /**
     * Only the name and location fields are read; crop type is always the fixed "其他".
     */
    private fun submit(
        nameEdit: EditText,
        locEdit: EditText,
        dialog: Dialog,
        areaSqm: Double,
        perimeterMeters: Double,
        continueToCamera: Boolean,
    ) {
        // A blank or whitespace-only name falls back to "未命名地块".
        val name = nameEdit.text.toString().trim().ifEmpty { "未命名地块" }
        val location = locEdit.text.toString().trim()
        dialog.dismiss()
        emitSaved(
            name = name,
            cropType = "其他",
            areaSqm = areaSqm,
            perimeterMeters = perimeterMeters,
            location = location,
            continueToCamera = continueToCamera,
        )
    }

    /**
     * Converts dp to px with +0.5 rounding; at density 3, the margin is 48 px and the width is 960
     * px.
     */
    private fun applyMeasureDialogWindow(dialog: Dialog) {
        val density = resources.displayMetrics.density
        val marginPx = (16 * density + 0.5f).toInt()
        val maxW = (320 * density + 0.5f).toInt()
        dialog.window?.apply {
            // A transparent window background lets the layout's own shape show as the dialog.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT)
            attributes = attributes.apply {
                width = maxW
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                // With bottom gravity, y lifts the dialog this far above the screen's bottom edge.
                y = marginPx
            }
        }
    }

    /**
     * Builds and emits the result only after captureMapPreview reports an image path, which can
     * arrive up to about 3 s later.
     */
    private fun emitSaved(
        name: String,
        cropType: String,
        areaSqm: Double,
        perimeterMeters: Double,
        location: String = "",
        continueToCamera: Boolean = false,
    ) {
        // Repeated taps on either save button, or a save after a result was already emitted, are
        // ignored.
        if (capturingPreview || resultEmitted) return
        capturingPreview = true
        captureMapPreview { imagePath ->
            if (resultEmitted) return@captureMapPreview
            val result = MeasureMapResult(
                mode = MeasureMapBridge.mode(),
                landName = name,
                areaSquareMeters = areaSqm,
                perimeterMeters = perimeterMeters,
                address = "",
                cropType = cropType,
                note = location,
                accuracy = 0.0,
                previewImagePath = imagePath,
                sitePhotos = emptyList(),
                points = points.map {
                    MeasureMapBridge.buildPoint(it.latitude, it.longitude, it.accuracy)
                },
                continueToCamera = continueToCamera,
            )
            // Set before emitResult and finish so that no later callback or cancel can send a
            // second outcome.
            resultEmitted = true
            MeasureMapBridge.emitResult(result)
            finish()
        }
    }

    /**
     * With no map or fewer than 3 points, a schematic thumbnail is returned at once. Otherwise the
     * camera is fitted to the plot with 120 px padding, and after 500 ms a screenshot is requested
     * with a 2.5 s fallback.
     */
    private fun captureMapPreview(callback: (String) -> Unit) {
        val map = aMap
        if (map == null || points.size < 3) {
            callback(schematicThumb())
            return
        }
        try {
            val boundsBuilder = LatLngBounds.builder()
            points.forEach { boundsBuilder.include(LatLng(it.latitude, it.longitude)) }
            // A bounds failure is swallowed, and the screenshot is still taken at the current
            // camera.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 120))
        } catch (_: Exception) {
        }
        handler.postDelayed({
            // 截图回调与超时兜底只生效一次
            var done = false
            // Whichever of the screenshot callback, the exception path or the timeout arrives
            // first delivers the result; later arrivals only recycle their bitmap.
            fun finishWith(bmp: Bitmap?) {
                if (done) {
                    bmp?.takeIf { !it.isRecycled }?.recycle()
                    return
                }
                done = true
                callback(saveShotOrFallback(bmp))
            }
            try {
                map.getMapScreenShot(
                    object : AMap.OnMapScreenShotListener {
                        override fun onMapScreenShot(bitmap: Bitmap?) {
                            finishWith(bitmap)
                        }

                        // Both listener overloads are handled, so the result is delivered
                        // whichever one the SDK invokes.
                        override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                            finishWith(bitmap)
                        }
                    },
                )
            } catch (_: Exception) {
                finishWith(null)
            }
            // If the screenshot already arrived, done is true and this timeout does nothing.
            handler.postDelayed({ finishWith(null) }, 2500L)
        }, 500L)
    }

    /**
     * Writes the bitmap as a timestamped PNG in filesDir and returns its absolute path; a null,
     * recycled or unwritable bitmap falls back to the schematic thumbnail.
     */
    private fun saveShotOrFallback(bitmap: Bitmap?): String {
        if (bitmap == null || bitmap.isRecycled) return schematicThumb()
        return try {
            val file = File(filesDir, "land_map_thumb_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 92, out)
            }
            file.absolutePath
        } catch (_: Exception) {
            schematicThumb()
        } finally {
            // Runs after both the success and the fallback path, so the bitmap is always recycled
            // once this returns.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Falls back to an empty path when thumbnail creation throws.
     */
    private fun schematicThumb(): String = try {
        MeasureGeometry.createThumbnail(points, System.currentTimeMillis().toString(), filesDir)
    } catch (_: Exception) {
        ""
    }

    /**
     * Continuous high-accuracy fixes at 1 s intervals, routed to consumeLocation with camera
     * follow; this client is stored so stopLocation can end it.
     */
    private fun startLocation() {
        stopLocation()
        AmapPrivacy.ensureAgreed(this)
        try {
            val client = AMapLocationClient(applicationContext)
            val option = AMapLocationClientOption().apply {
                setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                setInterval(1000L)
                setOnceLocation(false)
                setNeedAddress(false)
                setSensorEnable(true)
            }
            client.setLocationOption(option)
            client.setLocationListener { loc -> consumeLocation(loc, moveCamera = true) }
            client.startLocation()
            locationClient = client
        } catch (_: Exception) {
            toast("定位启动失败，请检查定位权限")
        }
    }

    /**
     * Uses its own client that is never stored in locationClient; it stops and destroys itself in
     * its listener after the first fix, so stopLocation does not affect it.
     */
    private fun locateOnce(moveCamera: Boolean) {
        AmapPrivacy.ensureAgreed(this)
        try {
            val client = AMapLocationClient(applicationContext)
            val option = AMapLocationClientOption().apply {
                setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                setOnceLocation(true)
                setOnceLocationLatest(true)
                setNeedAddress(false)
            }
            client.setLocationOption(option)
            client.setLocationListener { loc ->
                consumeLocation(loc, moveCamera)
                client.stopLocation()
                client.onDestroy()
            }
            client.startLocation()
        } catch (_: Exception) {
            toast("定位启动失败，请检查定位权限")
        }
    }

    /**
     * Fixes that are null or have a non-zero error code are dropped; a missing fix time falls back
     * to the device clock.
     */
    private fun consumeLocation(loc: AMapLocation?, moveCamera: Boolean) {
        if (loc == null || loc.errorCode != 0) return
        val geo = GeoPoint(
            latitude = loc.latitude,
            longitude = loc.longitude,
            accuracy = loc.accuracy.toDouble(),
            timestamp = if (loc.time > 0) loc.time else System.currentTimeMillis(),
        )
        if (moveCamera) {
            val latLng = LatLng(geo.latitude, geo.longitude)
            // While recording, the current zoom is kept; otherwise the camera also resets to
            // INITIAL_ZOOM.
            if (recording) aMap?.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            else aMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, INITIAL_ZOOM))
        }
        // Only fixes from an active, unpaused recording reach the speed assist and track filter.
        if (isTrack && recording && !paused) {
            handleAssist(MeasureTrackAssist.msToKmh(loc.speed))
            acceptTrackPoint(geo)
        }
    }

    /**
     * Overspeed takes precedence and can speak at most once per 8 s; the periodic report needs 20
     * s since the last one and no overspeed. Example: speeding at 25 s after start triggers only
     * the warning, and the report waits until a non-speeding fix.
     */
    private fun handleAssist(speedKmh: Double) {
        currentSpeedKmh = speedKmh
        val over = overspeedOn && MeasureTrackAssist.isOverspeed(speedKmh, speedLimitKmh)
        // Runs on every fix, even with voice off, so the speed label tracks live speed.
        refreshAssistButtons(overspeed = over)

        if (!voiceOn) return
        val now = System.currentTimeMillis()
        if (over && now - lastOverspeedAt >= 8000L) {
            lastOverspeedAt = now
            voice?.speak(MeasureTrackAssist.overspeedText(isVehicle), interrupt = true)
            return
        }
        if (now - lastPeriodicAt >= 20_000L && !over) {
            lastPeriodicAt = now
            // Uses the raw accepted fixes, so the spoken area and length can differ from the
            // processed values shown after stop.
            val areaMu = if (trackPoints.size >= 3) {
                MeasureGeometry.polygonArea(trackPoints) / 666.6667
            } else {
                0.0
            }
            var lengthM = 0.0
            if (trackPoints.size >= 2) {
                for (i in 1 until trackPoints.size) {
                    lengthM += MeasureGeometry.haversineDistance(trackPoints[i - 1], trackPoints[i])
                }
            }
            voice?.speak(MeasureTrackAssist.periodicText(areaMu, lengthM, speedKmh))
        }
    }

    /**
     * overspeed defaults to false, so any refresh outside handleAssist clears the red overspeed
     * display until the next fix.
     */
    private fun refreshAssistButtons(overspeed: Boolean = false) {
        if (!isTrack) return
        findViewById<TextView>(R.id.btn_voice).apply {
            text = if (voiceOn) "语音开" else "语音关"
            setTextColor(if (voiceOn) 0xFF2CBBD7.toInt() else 0xFF222222.toInt())
        }
        findViewById<TextView>(R.id.btn_overspeed).apply {
            text = if (overspeedOn) "超速开" else "超速关"
            setTextColor(if (overspeedOn) 0xFF2CBBD7.toInt() else 0xFF222222.toInt())
        }
        findViewById<TextView>(R.id.btn_pause_track).apply {
            isEnabled = recording
            alpha = if (recording) 1f else 0.45f
            text = if (paused) "继续" else "暂停"
        }
        findViewById<TextView>(R.id.tv_speed).apply {
            // Shows the limit alone when idle or when speed is zero, "超速" when over the limit, and
            // the rounded current speed otherwise.
            text = if (!(recording && currentSpeedKmh > 0)) {
                "限速\n${formatNum(speedLimitKmh, 0)}"
            } else if (overspeed) {
                "限速${formatNum(speedLimitKmh, 0)}\n超速"
            } else {
                "限速${formatNum(speedLimitKmh, 0)}\n${formatNum(currentSpeedKmh, 0)}"
            }
            setTextColor(if (overspeed) 0xFFD32F2F.toInt() else 0xFF2CBBD7.toInt())
        }
    }

    /**
     * The undo and clear buttons are disabled and dimmed whenever there are no points.
     */
    private fun refreshDrawAssistButtons() {
        if (!isCenterDraw) return
        val empty = points.isEmpty()
        val undoBtn = findViewById<TextView>(R.id.btn_undo)
        val clearBtn = findViewById<TextView>(R.id.btn_clear_points)
        undoBtn.isEnabled = !empty
        clearBtn.isEnabled = !empty
        undoBtn.alpha = if (empty) 0.45f else 1f
        clearBtn.alpha = if (empty) 0.45f else 1f
        undoBtn.setTextColor(if (empty) 0xFF222222.toInt() else 0xFF2CBBD7.toInt())
        clearBtn.setTextColor(if (empty) 0xFF222222.toInt() else 0xFF2CBBD7.toInt())
    }

    /**
     * Offers the limits from min to max in the mode's step size; the picker holds an index into
     * options, not the speed itself. For example, with min 4, max 12 and step 2 the options are 4,
     * 6, 8, 10 and 12.
     */
    private fun editSpeedLimit() {
        val minV = MeasureTrackAssist.minLimitKmh(isVehicle).toInt()
        val maxV = MeasureTrackAssist.maxLimitKmh(isVehicle).toInt()
        val step = MeasureTrackAssist.stepKmh(isVehicle).toInt()
        // A Kotlin progression needs a positive step, so stepKmh must be at least 1 after
        // truncation to Int.
        val options = (minV..maxV step step).toList()
        val dialog = Dialog(this, R.style.MeasureBottomDialog)
        dialog.setContentView(R.layout.dialog_measure_speed_limit)
        dialog.findViewById<TextView>(R.id.tv_speed_hint).text =
            "单位：公里/小时，范围 $minV-$maxV"
        val picker = dialog.findViewById<NumberPicker>(R.id.np_speed_limit)
        picker.wrapSelectorWheel = false
        picker.minValue = 0
        picker.maxValue = options.lastIndex
        picker.displayedValues = options.map { it.toString() }.toTypedArray()
        val current = speedLimitKmh.toInt()
        // 当前限速不在可选项中时，选最接近的一项
        val idx = options.indexOf(current).takeIf { it >= 0 }
            ?: options.minByOrNull { kotlin.math.abs(it - current) }?.let { options.indexOf(it) }
            ?: 0
        picker.value = idx
        dialog.findViewById<View>(R.id.done_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.done_ok).setOnClickListener {
            // The chosen limit is saved per vehicle or non-vehicle mode and spoken only when voice
            // is on.
            speedLimitKmh = options[picker.value].toDouble()
            MeasureSpeedLimitStore.save(this, isVehicle, speedLimitKmh)
            refreshAssistButtons()
            if (voiceOn) voice?.speak(
                "限速已设为${speedLimitKmh.toInt()}公里",
                interrupt = true,
            )
            dialog.dismiss()
        }
        dialog.show()
        applyMeasureDialogWindow(dialog)
    }

    /**
     * Filters in order: poor accuracy, first point, stabilisation window, too short, too far, too
     * fast. Only the last two count as abnormal. Example in vehicle mode: a fix 50 m from the
     * previous one after 1 s passes the 80 m jump check but fails 50 > 35 m/s and is counted.
     */
    private fun acceptTrackPoint(geo: GeoPoint) {
        // Zero or negative accuracy is treated as unusable, just like accuracy worse than 80.
        if (geo.accuracy <= 0 || geo.accuracy > 80) {
            toastThrottled("定位精度较低，请到室外开阔区域测量")
            return
        }
        if (trackPoints.isEmpty()) {
            trackPoints.add(geo)
            return
        }
        // 开始记录后的稳定期内只保留最新点作为起点
        if (System.currentTimeMillis() < stabilizeUntil) {
            trackPoints.clear()
            trackPoints.add(geo)
            return
        }
        val last = trackPoints.last()
        val distance = MeasureGeometry.haversineDistance(last, geo)
        // Steps shorter than the sample distance are dropped quietly and do not count as abnormal.
        if (distance < minDistance) return
        // A zero or negative time difference skips the speed check, and the point is accepted on
        // distance alone.
        val dt = (geo.timestamp - last.timestamp) / 1000.0
        if (distance > maxJump * maxOf(1.0, dt)) {
            abnormalRejectCount++
            toastThrottled("定位漂移较大，已忽略异常点")
            return
        }
        if (dt > 0 && distance / dt > maxSpeed) {
            abnormalRejectCount++
            return
        }
        trackPoints.add(geo)
        updateTrackLine()
        refreshResultCard()
    }

    /**
     * Redraws the whole path from trackPoints on each accepted point and pans the camera to the
     * newest one.
     */
    private fun updateTrackLine() {
        trackPolyline?.remove()
        if (trackPoints.size < 2) return
        trackPolyline = aMap?.addPolyline(
            PolylineOptions()
                .addAll(trackPoints.map { LatLng(it.latitude, it.longitude) })
                .width(10f)
                .color(0xFFEA580C.toInt()),
        )
        val last = trackPoints.last()
        aMap?.animateCamera(
            CameraUpdateFactory.newLatLng(LatLng(last.latitude, last.longitude)),
        )
    }

    /**
     * The outline is closed by repeating the first vertex, and the fill is added only when closed
     * with at least 3 vertices. With fewer than 2 vertices the old shapes are removed but their
     * fields keep the removed references.
     */
    private fun updatePolygon(source: List<GeoPoint>, closed: Boolean) {
        polyline?.remove()
        polygon?.remove()
        if (source.size < 2) return
        val latLngs = source.map { LatLng(it.latitude, it.longitude) }
        val ring = if (closed) latLngs + latLngs.first() else latLngs
        polyline = aMap?.addPolyline(
            PolylineOptions().addAll(ring).width(8f).color(0xFF2CBBD7.toInt()),
        )
        if (closed && source.size >= 3) {
            polygon = aMap?.addPolygon(
                PolygonOptions()
                    .addAll(latLngs)
                    .fillColor(0x2E2CBBD7)
                    .strokeColor(0xFF2CBBD7.toInt())
                    .strokeWidth(4f),
            )
        }
    }

    /**
     * Also clears the fields, so later remove calls on them are no-ops.
     */
    private fun removeOverlays() {
        polyline?.remove()
        polygon?.remove()
        trackPolyline?.remove()
        polyline = null
        polygon = null
        trackPolyline = null
    }

    /**
     * Label and background follow the same state order as onGoClicked: paused, recording, idle
     * track, crosshair, tap mode.
     */
    private fun refreshGoButton() {
        val go = findViewById<TextView>(R.id.btn_go)
        when {
            isTrack && recording && paused -> {
                go.text = "继续"
                go.setBackgroundResource(
                    if (isVehicle) R.drawable.shape_bg_measure_start
                    else R.drawable.shape_bg_measure_btn,
                )
            }
            isTrack && recording -> {
                go.text = "停止"
                go.setBackgroundResource(
                    if (isVehicle) R.drawable.shape_bg_measure_stop
                    else R.drawable.shape_bg_measure_btn,
                )
            }
            isTrack -> {
                go.text = "开始"
                go.setBackgroundResource(
                    if (isVehicle) R.drawable.shape_bg_measure_start
                    else R.drawable.shape_bg_measure_btn,
                )
            }
            isCenterDraw -> {
                go.text = if (centerDrawing) "完成" else "开始"
                go.setBackgroundResource(R.drawable.shape_bg_measure_btn)
                findViewById<View>(R.id.btn_add_center).visibility =
                    if (centerDrawing) View.VISIBLE else View.GONE
            }
            else -> {
                go.text = "保存"
                go.setBackgroundResource(R.drawable.shape_bg_measure_btn)
            }
        }
    }

    /**
     * While recording, the card uses trackPoints and reports the open path length; otherwise it
     * uses points with MeasureGeometry.perimeter. Zero values leave the labels blank.
     */
    private fun refreshResultCard() {
        val tvArea = findViewById<TextView>(R.id.tv_area)
        val tvPerim = findViewById<TextView>(R.id.tv_zc)
        val source = when {
            isTrack && recording -> trackPoints
            else -> points
        }
        // Example: 1333.3334 square metres shows as "2.00亩", and fewer than 3 vertices shows a
        // blank area.
        val areaSqm = if (source.size >= 3) MeasureGeometry.polygonArea(source) else 0.0
        val perimeterMeters = when {
            source.size < 2 -> 0.0
            isTrack && recording -> {
                var sum = 0.0
                for (i in 1 until source.size) {
                    sum += MeasureGeometry.haversineDistance(source[i - 1], source[i])
                }
                sum
            }
            else -> MeasureGeometry.perimeter(source)
        }
        tvArea.text = if (areaSqm > 0) {
            "面积：${formatNum(areaSqm / 666.6667, 2)}亩"
        } else {
            "面积："
        }
        tvPerim.text = if (perimeterMeters > 0) {
            "周长：${formatNum(perimeterMeters, 1)}米"
        } else {
            "周长："
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Drops any message within 15 s of the previous throttled toast, whatever its text.
     */
    private fun toastThrottled(msg: String) {
        val now = System.currentTimeMillis()
        if (now - lastToastAt < 15_000L) return
        lastToastAt = now
        toast(msg)
    }

    /**
     * Uses the default locale, so the decimal separator follows the device settings.
     */
    private fun formatNum(value: Double, scale: Int) =
        String.format("%.${scale}f", value)

    /**
     * Ends only the continuous client started by startLocation.
     */
    private fun stopLocation() {
        locationClient?.stopLocation()
        locationClient?.onDestroy()
        locationClient = null
    }

    /**
     * Reports a cancellation to the bridge unless a result was already emitted, then closes.
     */
    private fun cancelAndFinish() {
        if (!resultEmitted) {
            MeasureMapBridge.emitError("measure-cancelled", "已取消测量")
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancelAndFinish()

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * The map is paused before the activity's own pause.
     */
    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    /**
     * The timer and location are stopped first so no callback touches the map after
     * mapView.onDestroy.
     */
    override fun onDestroy() {
        handler.removeCallbacks(timerRunnable)
        stopLocation()
        voice?.shutdown()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    companion object {
        /** 首次加载 / 重新定位的默认缩放 */
        private const val INITIAL_ZOOM = 15f
    }
}
