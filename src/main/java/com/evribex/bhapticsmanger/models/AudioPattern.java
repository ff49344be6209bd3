package com.evribex.bhapticsmanger.models;

/**
 * One audio clip of a mapping, kept as its JSON text.
 */
public class AudioPattern {
  private String clip;

  public String getClip() {
    return clip;
  }

  public void setClip(String clip) {
    this.clip = clip;
  }
}
