/*
 * Holds the patterns bound to one event key, as tact patterns and audio patterns, and is filled by
 * HapticInfo.toHapticInfo. Both lists start null here; toHapticInfo sets them to empty lists
 * before adding, while a mapping built elsewhere has null lists until they are set.
 */
package com.evribex.bhapticsmanger.models;

import java.util.List;

public class HapticMapping {
  private List<HapticPattern> tactFilePatterns;
  private List<AudioPattern> audioFilePatterns;
  private String key;
  private String description;

  public List<AudioPattern> getAudioFilePatterns() {
    return audioFilePatterns;
  }

  public String getDescription() {
    return description;
  }

  public String getKey() {
    return key;
  }

  public List<HapticPattern> getTactFilePatterns() {
    return tactFilePatterns;
  }

  public void setAudioFilePatterns(List<AudioPattern> audioFilePatterns) {
    this.audioFilePatterns = audioFilePatterns;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setTactFilePatterns(List<HapticPattern> tactFilePatterns) {
    this.tactFilePatterns = tactFilePatterns;
  }
}
