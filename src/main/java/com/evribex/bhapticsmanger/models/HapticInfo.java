/*
 * Turns a JSON haptic configuration into a HapticInfo holding a workspace id, a version and a list
 * of HapticMapping entries, each with tact and audio pattern lists. toHapticInfo does all the
 * parsing, and getMapping(String) then finds the entry for an event by its key. Parsing is
 * tolerant per entry: a malformed mapping is logged and left out, while a malformed top level
 * yields null.
 */
package com.evribex.bhapticsmanger.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HapticInfo {

  public static final String TAG = "HapticInfo";

  private List<HapticMapping> mapping = new ArrayList<>();
  private String workspaceId;
  private int version;

  public List<HapticMapping> getMapping() {
    return mapping;
  }

  /**
   * Linear scan that returns the first mapping whose key equals eventId, or null when none does; a
   * null eventId throws NullPointerException, since equals is called on it.
   */
  public HapticMapping getMapping(String eventId) {
    for (HapticMapping mapping : this.mapping) {
      if (eventId.equals(mapping.getKey())) {
        return mapping;
      }
    }

    return null;
  }

  public static HapticInfo toHapticInfo(String configJson) {
    if (configJson == null) {
      return null;
    }

    try {

      JSONObject jsonObject = new JSONObject(configJson);
      // A wrapper carrying "status" holds the real payload under "message"; without "status" the
      // object itself is the payload.
      if (jsonObject.has("status")) {
        jsonObject = jsonObject.getJSONObject("message");
      }

      String workspaceId = jsonObject.getString("workspaceId");
      Log.i(TAG, "toHapticInfo: " + workspaceId);

      int version = jsonObject.getInt("version");

      Log.i(TAG, "toHapticInfo: " + version);

      JSONArray mappingArray = jsonObject.getJSONArray("hapticMappings");

      HapticInfo hapticInfo = new HapticInfo();
      hapticInfo.setWorkspaceId(workspaceId);
      hapticInfo.setVersion(version);

      for (int i = 0; i < mappingArray.length(); i++) {
        // Each entry gets its own try, so one bad entry is skipped without losing the rest. The
        // mapping is added only after all its patterns parse, so a failure in any pattern drops
        // the whole mapping rather than leaving a half-filled one.
        try {
          HapticMapping mapping = new HapticMapping();

          JSONObject mappingJsonObject = mappingArray.getJSONObject(i);
          String key = mappingJsonObject.getString("key");
          mapping.setKey(key);
          mapping.setAudioFilePatterns(new ArrayList<>());
          mapping.setTactFilePatterns(new ArrayList<>());

          if (mappingJsonObject.has("tactFilePatterns")) {
            JSONArray patternArray = mappingJsonObject.getJSONArray("tactFilePatterns");
            for (int j = 0; j < patternArray.length(); j++) {
              JSONObject jsonObjectPattern = patternArray.getJSONObject(j);
              JSONObject jsonObjectFile = jsonObjectPattern.getJSONObject("tactFile");
              String name = jsonObjectFile.getString("name");
              String position = jsonObjectPattern.getString("position");

              // The stored tactFile string wraps the file object as {"project": <tactFile>}, while
              // audio clips keep only the clip object's own JSON.
              JSONObject project = new JSONObject();
              project.putOpt("project", jsonObjectFile);

              String tactFile = project.toString();

              HapticPattern hapticPattern = new HapticPattern();

              hapticPattern.setName(name);
              hapticPattern.setPosition(position);
              hapticPattern.setTactFile(tactFile);
              mapping.getTactFilePatterns().add(hapticPattern);
            }
          }

          if (mappingJsonObject.has("audioFilePatterns")) {
            JSONArray patternArray = mappingJsonObject.getJSONArray("audioFilePatterns");
            for (int j = 0; j < patternArray.length(); j++) {
              JSONObject jsonObjectPattern = patternArray.getJSONObject(j);
              JSONObject jsonObjectFile = jsonObjectPattern.getJSONObject("clip");
              AudioPattern audioPattern = new AudioPattern();
              audioPattern.setClip(jsonObjectFile.toString());
              mapping.getAudioFilePatterns().add(audioPattern);
            }
          }

          hapticInfo.mapping.add(mapping);
        } catch (Exception e) {
          Log.e(TAG, "initialize: parsing failed. ", e);
        }

      }

      return hapticInfo;
    } catch (Exception e) {
      Log.e(TAG, "parse: failed." + e.getMessage(), e);
      return null;
    }

  }

  public int getVersion() {
    return version;
  }

  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setMapping(List<HapticMapping> mapping) {
    this.mapping = mapping;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }
}
