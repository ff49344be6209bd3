/*
 * Kinds of haptic request: play variants, stops, pause and resume.
 */
package com.evribex.bhapticsmanger.models;

public enum RequestType {
  Play,
  PlayDot,
  PlayPath,
  PlayGlove,
  PlayLoop,
  StopAll,
  StopByRequestId,
  StopByEvent,
  Pause,
  Resume,
  PlayStart,
}
