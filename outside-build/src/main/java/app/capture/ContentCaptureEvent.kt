/*
 * Holds one capture event: id, private timestamp, type and optional structure.
 */
package app.capture

import app.structure.ContentCaptureStructure

internal data class ContentCaptureEvent(
  val id: Int,
  private val timestamp: Long,
  val type: ContentCaptureType,
  val structureCompat: ContentCaptureStructure?
)
