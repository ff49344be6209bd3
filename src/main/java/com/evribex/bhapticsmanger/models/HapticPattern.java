package com.evribex.bhapticsmanger.models;

/**
 * One tact file of a mapping: its name, the position it plays at and the file as JSON text.
 */
public class HapticPattern {
  private String name;
  private String position;
  private String tactFile;

  public String getName() {
    return name;
  }

  public String getPosition() {
    return position;
  }

  public String getTactFile() {
    return tactFile;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public void setTactFile(String tactFile) {
    this.tactFile = tactFile;
  }
}
