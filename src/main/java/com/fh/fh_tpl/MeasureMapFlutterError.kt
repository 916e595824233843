package com.fh.fh_tpl

/** Error carrying a code, an optional message and optional details. */
class MeasureMapFlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
