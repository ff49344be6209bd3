/*
 * Product types, each with a lowercase name prefix and the body positions it may occupy.
 * ToDeviceType resolves a device name, plus an optional rawValue override, to a type. Others, with
 * no positions, is the fallback.
 */
package com.evribex.commons.model;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum EvribexDeviceType {
  Tactosy2("tactosy2_", Arrays.asList(PositionType.ForearmL, PositionType.ForearmR)),
  TactSleeveL("tactsleeve (l", Arrays.asList(PositionType.ForearmL)),
  TactSleeveR("tactsleeve (r", Arrays.asList(PositionType.ForearmR)),
  Tactot("tactot", Arrays.asList(PositionType.Vest)),
  TacSuitPro("tactsuitpro", Arrays.asList(PositionType.Vest)),
  TacSuitAir("tactsuitair", Arrays.asList(PositionType.Vest)),
  TacSuit40("tactsuitx40", Arrays.asList(PositionType.Vest)),
  TacSuit16("tactsuitx16", Arrays.asList(PositionType.Vest)),
  Tactal("tactal", Arrays.asList(PositionType.Head)),
  Hand("tactosyh", Arrays.asList(PositionType.HandL, PositionType.HandR)),
  Foot("tactosyf", Arrays.asList(PositionType.FootL, PositionType.FootR)),
  GloveL("tactglove (l", Arrays.asList(PositionType.GloveL)),
  GloveR("tactglove (r", Arrays.asList(PositionType.GloveR)),

  GloveDK3L("tactglove_dk3 (l", Arrays.asList(PositionType.GloveL)),
  GloveDK3R("tactglove_dk3 (r", Arrays.asList(PositionType.GloveR)),
  TactThermoHL("tactthermohl", Arrays.asList(PositionType.HandL)),
  TactThermoHR("tactthermohr", Arrays.asList(PositionType.HandR)),
  TactThermoFL("tactthermofl", Arrays.asList(PositionType.FootL)),
  TactThermoFR("tactthermofr", Arrays.asList(PositionType.FootR)),

  TactFacial("tactfacial_", Arrays.asList(PositionType.Head)),
  TactVisor("tactvisor", Arrays.asList(PositionType.Head)),
  Others("unknwon", new ArrayList<>());


  public static final String TAG = LogUtils.makeLogTag(EvribexDeviceType.class);

  /**
   * Example: "Tactosy_12" lowercases to "tactosy_12", which matches no prefix because "tactosy2_"
   * needs the '2'. The "tactosy" fallback then returns Tactosy2. For any "tact" name, rawValue 509
   * or 510 wins over the prefix.
   */
  public static EvribexDeviceType ToDeviceType(String name, int rawValue) {
    try {
      if (name == null) return EvribexDeviceType.Others;

      String lowerName = name.toLowerCase(Locale.US);
      if (lowerName.startsWith("tact")) {
        if (rawValue == 509) return TacSuit40;
        else if (rawValue == 510) return TacSuit16;
      }

      // Scans in declaration order, and the first matching prefix wins.
      for (EvribexDeviceType type : EvribexDeviceType.class.getEnumConstants()) {
        if (lowerName.startsWith(type.getPrefix())) {
          return type;
        }
      }

      if (lowerName.startsWith("tactosy")) {
        return Tactosy2;
      }
    } catch (Exception ex) {
      Log.w(TAG, "ToDeviceType: " + ex.getMessage() + ", " + name, ex);
    }
    return EvribexDeviceType.Others;
  }

  /**
   * The check for "Tact" is case-sensitive. Passing 508 avoids the 509 and 510 overrides, so the
   * answer depends on the name alone.
   */
  public static boolean isEvribexProduct(String name) {
    if (!name.startsWith("Tact")) return false;

    return ToDeviceType(name, 508) != EvribexDeviceType.Others;
  }

  /**
   * Each list is shared by every device of the type. Others alone holds an empty list.
   */
  private List<PositionType> positions;
  private String deviceNamePrefix;

  EvribexDeviceType(String deviceNamePrefix, List<PositionType> positions) {
    this.deviceNamePrefix = deviceNamePrefix;
    this.positions = positions;
  }

  public List<PositionType> getPositions() {
    return positions;
  }

  public String getPrefix() {
    return deviceNamePrefix;
  }

}
