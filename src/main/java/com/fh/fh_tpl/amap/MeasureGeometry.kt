/*
 * Pure functions on GeoPoints. Lengths use the haversine formula on a sphere of EARTH_RADIUS.
 * Area, simplification and the thumbnail first project points to metres east and north of the
 * list's first point and then work in the plane. perimeter and polygonArea both close the ring
 * from the last point to the first, so callers need not repeat it. The track passes return a list,
 * so callers can chain them.
 */
package com.fh.fh_tpl.amap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances, areas and track passes on latitude/longitude points, plus the drawn marker and thumbnail. */
object MeasureGeometry {
    /**
     * Used by both the haversine and the projection, so both turn the same degrees into the same
     * metres.
     */
    private const val EARTH_RADIUS = 6378137.0

    fun haversineDistance(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        // For a pure latitude step of 0.0009° the longitude term is zero and the result reduces to
        // R·dLat, about 100.2 m.
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(h))
    }

    /** Metres east and north of origin on a local flat projection. */
    private fun project(p: GeoPoint, origin: GeoPoint): Pair<Double, Double> {
        // East distance shrinks with the cosine of the origin's latitude. At 30°, 0.001° of
        // longitude is about 96.4 m, against 111.3 m for 0.001° of latitude.
        val x = Math.toRadians(p.longitude - origin.longitude) * EARTH_RADIUS * cos(Math.toRadians(origin.latitude))
        val y = Math.toRadians(p.latitude - origin.latitude) * EARTH_RADIUS
        return x to y
    }

    /** Shoelace area in square metres; 0 below 3 points. */
    fun polygonArea(points: List<GeoPoint>): Double {
        if (points.size < 3) return 0.0
        val xy = points.map { project(it, points.first()) }
        var sum = 0.0
        for (i in xy.indices) {
            val (x1, y1) = xy[i]
            // The modulo pairs the last vertex with the first. A ring that already repeats its
            // first point only adds a zero term, so both forms give the same area, and abs below
            // drops the sign from the winding direction.
            val (x2, y2) = xy[(i + 1) % xy.size]
            sum += x1 * y2 - x2 * y1
        }
        return abs(sum) / 2
    }

    /** Length of the closed ring, back to the first point. */
    fun perimeter(points: List<GeoPoint>): Double {
        if (points.size < 2) return 0.0
        // With exactly two points this sums the leg out and the leg back, so the result is twice
        // the segment.
        return points.indices.sumOf { haversineDistance(points[it], points[(it + 1) % points.size]) }
    }

    fun filterByAccuracy(points: List<GeoPoint>, maxAccuracy: Double) =
        points.filter { it.accuracy <= maxAccuracy }

    fun deduplicateByDistance(points: List<GeoPoint>, minMetres: Double): List<GeoPoint> {
        val kept = mutableListOf<GeoPoint>()
        // Each point is compared with the last kept point, not with its neighbour. Many short
        // steps are therefore kept again once they add up to minMetres. Exact repeats are dropped
        // whenever minMetres is positive.
        points.forEach { if (kept.isEmpty() || haversineDistance(kept.last(), it) >= minMetres) kept.add(it) }
        return kept
    }

    /** Douglas–Peucker: drops points closer than the tolerance to the line between kept ones. */
    fun simplifyTrack(points: List<GeoPoint>, toleranceMetres: Double): List<GeoPoint> {
        if (points.size < 3) return points
        val first = points.first()
        val (ex, ey) = project(points.last(), first)
        val length = sqrt(ex * ex + ey * ey)
        var maxDistance = -1.0
        var index = 0
        for (i in 1 until points.lastIndex) {
            val (px, py) = project(points[i], first)
            // When the ends coincide, as on a closed ring, the chord has no direction. Distance to
            // the first point is used instead.
            val d = if (length == 0.0) sqrt(px * px + py * py) else abs(ex * py - ey * px) / length
            if (d > maxDistance) {
                maxDistance = d
                index = i
            }
        }
        if (maxDistance <= toleranceMetres) return listOf(first, points.last())
        // The split point ends the left half and starts the right one, so dropLast(1) keeps it
        // once. For example, a straight run plus one off-line end splits at the run's end, and
        // each half then collapses.
        return simplifyTrack(points.subList(0, index + 1), toleranceMetres).dropLast(1) +
            simplifyTrack(points.subList(index, points.size), toleranceMetres)
    }

    fun numberedMarkerBitmap(n: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2CBBD7.toInt() }
        canvas.drawCircle(24f, 24f, 22f, paint)
        paint.color = Color.WHITE
        paint.textSize = 24f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(n.toString(), 24f, 32f, paint)
        return bitmap
    }

    /** Draws the outline on a small bitmap, writes it as a PNG in dir and returns its path. */
    fun createThumbnail(points: List<GeoPoint>, name: String, dir: File): String {
        val size = 240
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // With fewer than two points the PNG is still written, but plain white.
        if (points.size >= 2) {
            val xy = points.map { project(it, points.first()) }
            val minX = xy.minOf { it.first }
            val maxY = xy.maxOf { it.second }
            // Scaling both axes by the larger extent keeps the outline's shape. A 20 px margin on
            // each side leaves 200 px for it, and the 1e-9 floor avoids dividing by zero when all
            // points coincide.
            val span = maxOf(xy.maxOf { it.first } - minX, maxY - xy.minOf { it.second }, 1e-9)
            val scale = (size - 40) / span
            val path = Path()
            xy.forEachIndexed { i, (x, y) ->
                val px = (20 + (x - minX) * scale).toFloat()
                // Canvas y grows downward, so north is flipped by measuring from maxY.
                val py = (20 + (maxY - y) * scale).toFloat()
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF2CBBD7.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 4f
            })
        }
        val file = File(dir, "land_thumb_$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
