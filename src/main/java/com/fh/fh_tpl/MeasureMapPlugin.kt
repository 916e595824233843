/*
 * The plug-in's start: attached by the Flutter host, it creates the MeasureMapFlutterApi for the
 * bridge and, on the Dart side's start message, stores the config and opens MeasureMapActivity.
 */
package com.fh.fh_tpl

import android.content.Intent
import com.fh.fh_tpl.amap.MeasureMapActivity
import com.fh.fh_tpl.amap.MeasureMapBridge
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel

class MeasureMapPlugin : FlutterPlugin {
  private var channel: BasicMessageChannel<Any?>? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    MeasureMapBridge.flutterApi = MeasureMapFlutterApi(binding.binaryMessenger)
    channel = BasicMessageChannel(binding.binaryMessenger, START_CHANNEL, MeasureMapFlutterApi.codec).apply {
      setMessageHandler { message, reply ->
        val args = message as List<Any?>
        MeasureMapBridge.config = MeasureMapConfig.fromList(args[0] as List<Any?>)
        val context = binding.applicationContext
        context.startActivity(
          Intent(context, MeasureMapActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        reply.reply(listOf<Any?>(null))
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMessageHandler(null)
    channel = null
  }

  companion object {
    const val START_CHANNEL = "dev.flutter.pigeon.measure_map_pigeon.MeasureMapHostApi.startMeasure"
  }
}
