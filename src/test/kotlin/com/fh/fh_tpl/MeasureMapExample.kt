/*
 * The README's start: does the Flutter host's part under Robolectric. It attaches the plug-in,
 * sends the Dart side's start message with a config from -D properties, opens the activity that was
 * started, prints its title and card, and saves a PNG of the screen under target/.
 * Run: mvn -q test -Dtest=MeasureMapExample -Dmode=walk
 */
package com.fh.fh_tpl

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.fh.fh_tpl.amap.MeasureMapActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** The host's messenger: prints and keeps every message the plug-in sends to Dart. */
class HostMessenger : BinaryMessenger {
  val sent = mutableListOf<Pair<String, Any?>>()
  private val handlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()

  override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
    val decoded = MeasureMapFlutterApi.codec.decodeMessage(message)
    println("to Dart on $channel: $decoded")
    sent.add(channel.substringAfterLast('.') to decoded)
    callback?.reply(null)
  }

  override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** What the Dart side does to start a measurement. */
  fun startMeasure(config: MeasureMapConfig) {
    handlers.getValue(MeasureMapPlugin.START_CHANNEL)
      .onMessage(MeasureMapFlutterApi.codec.encodeMessage(listOf(config.toList()))) {}
  }
}

/** Attaches the plug-in to a new host, starts a measurement and opens the activity it started. */
fun startThroughPlugin(config: MeasureMapConfig, messenger: HostMessenger = HostMessenger()): MeasureMapActivity {
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
  MeasureMapPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
  messenger.startMeasure(config)
  val intent = shadowOf(app).nextStartedActivity
  return Robolectric.buildActivity(MeasureMapActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureMapExample {
  @Test
  fun start() {
    val config = MeasureMapConfig(
      System.getProperty("mode") ?: "draw",
      System.getProperty("manualByLocation").toBoolean(),
      System.getProperty("sampleDistance")?.toDouble() ?: 2.0,
      System.getProperty("centerLatitude")?.toDouble() ?: 0.0,
      System.getProperty("centerLongitude")?.toDouble() ?: 0.0,
    )
    val activity = startThroughPlugin(config)
    println("title: " + activity.findViewById<TextView>(R.id.tv_title).text)
    println("card: " + activity.findViewById<TextView>(R.id.tv_area).text + " " +
      activity.findViewById<TextView>(R.id.tv_zc).text)
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target/measure_map_${config.mode}.png")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen: ${file.absolutePath}")
  }
}
