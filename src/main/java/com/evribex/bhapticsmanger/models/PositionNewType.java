/*
 * Names each device position with a display name and a number; single devices use 0 to 10, and
 * combinations use 200 to 202.
 */
package com.evribex.bhapticsmanger.models;

public enum  PositionNewType {

  All("All", 0),
  Vest("Vest", 1),
  Face("Face", 2),
  LeftArm("LeftArm", 3),
  RightArm("RightArm", 4),
  LeftHand("LeftHand", 5),
  RightHand("RightHand", 6),
  LeftFoot("LeftFoot", 7),
  RightFoot("RightFoot", 8),
  LeftGlove("LeftGlove", 9),
  RightGlove("RightGlove", 10),

  /**
   * Combined positions start at 200, leaving a gap after the single ones.
   */
  FaceVest("FaceVest", 200),
  RightArmVest("RightArmVest", 201),
  LeftArmVest("LeftArmVest", 202);

  PositionNewType(String name, int num) {
    posName = name;
    this.num = num;
  }

  private int num;

  private String posName;

  public int getNum() {
    return num;
  }
  public String getPosName() {
    return posName;
  }


}
