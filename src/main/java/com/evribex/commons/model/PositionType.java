/*
 * Body positions. fromString matches constant names case-insensitively and returns null when
 * nothing matches, including for null.
 */
package com.evribex.commons.model;

public enum PositionType {
  Head, Tactal,
  VestFront,
  VestBack,
  Vest,
  HandL,
  HandR,
  FootL,
  FootR,
  ForearmL,
  ForearmR,
  GloveL,
  GloveR;

  public static PositionType fromString(String text) {
    for (PositionType t : PositionType.values()) {
      if (t.toString().equalsIgnoreCase(text)) {
        return t;
      }
    }
    return null;
  }
}
