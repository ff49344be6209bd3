/*
 * Carries one haptic command from an application. The chosen constructor fixes its RequestType and
 * fills only the fields that type uses, leaving the rest at 0, 0f or null. No setter changes the
 * type, so the constructor decides which other fields are meaningful. Event types use eventId with
 * intensity, duration, angleX and offsetY. Dot and path types use position, toSend and
 * durationMillis, and the glove type uses the motor, play-time and shape arrays.
 */
package com.evribex.bhapticsmanger.models;

public class HapticRequest {

  private String application;
  private RequestType type;
  /**
   * Boxed, so it can be null, unlike the numeric fields, which default to zero.
   */
  private Integer requestId;

  private int position;
  private int[] toSend;
  private int durationMillis;

  private float intensity;
  private float duration;
  private float angleX;
  private float offsetY;
  private String eventId;

  private int[] motorValues;
  private int[] playTimeValues;
  private int[] shapeValues;
  private int repeatCount;

  private float[] x;
  private float[] y;

  private int maxCount;
  private int interval;

  private int startTime;

  /**
   * Play request for an event; startTime, interval and maxCount stay 0, and position and all
   * arrays stay unset.
   */
  public HapticRequest(String application, String eventId, Integer requestId,
      float intensity, float duration, float angleX, float offsetY) {
    type = RequestType.Play;
    this.application = application;
    this.eventId = eventId;
    this.requestId = requestId;
    this.intensity = intensity;
    this.duration = duration;
    this.angleX = angleX;
    this.offsetY = offsetY;
  }

  /**
   * Differs from the Play constructor by the int startTime inserted after requestId, giving eight
   * parameters instead of seven.
   */
  public HapticRequest(String application, String eventId, Integer requestId, int startTime,
      float intensity, float duration, float angleX, float offsetY) {
    type = RequestType.PlayStart;
    this.application = application;
    this.eventId = eventId;
    this.requestId = requestId;
    this.intensity = intensity;
    this.duration = duration;
    this.angleX = angleX;
    this.offsetY = offsetY;
    this.startTime = startTime;
  }

  /**
   * PlayLoop puts interval and maxCount last, after the four floats; for example, trailing
   * arguments (100, 3) set interval 100 and maxCount 3, with startTime left 0.
   */
  public HapticRequest(String application, String eventId, Integer requestId,
      float intensity, float duration, float angleX, float offsetY, int interval, int maxCount) {
    type = RequestType.PlayLoop;
    this.application = application;
    this.eventId = eventId;
    this.requestId = requestId;
    this.intensity = intensity;
    this.duration = duration;
    this.angleX = angleX;
    this.offsetY = offsetY;
    this.interval = interval;
    this.maxCount = maxCount;
  }

  /**
   * PlayDot leaves eventId null, so lookups keyed on the event id find nothing for dot requests;
   * toSend is kept by reference, not copied.
   */
  public HapticRequest(String application, Integer requestId, int position, int[] toSend,
      int durationMillis) {
    type = RequestType.PlayDot;
    this.application = application;
    this.requestId = requestId;
    this.position = position;
    this.toSend = toSend;
    this.durationMillis = durationMillis;
  }

  /**
   * PlayPath stores xArr and yArr as given, with no length check against each other or against
   * toSend.
   */
  public HapticRequest(String application, Integer requestId, int position, float[] xArr,
      float[] yArr, int[] toSend, int durationMillis) {
    type = RequestType.PlayPath;
    this.application = application;
    this.requestId = requestId;
    this.position = position;
    this.toSend = toSend;
    this.x = xArr;
    this.y = yArr;
    this.durationMillis = durationMillis;
  }

  /**
   * PlayGlove fixes eventId to "glove", so the request carries an event id even though the caller
   * names none.
   */
  public HapticRequest(String application, Integer requestId, int position,
      int[] motorValues, int[] playTimeValues, int[] shapeValues, int repeatCount) {
    type = RequestType.PlayGlove;
    this.application = application;
    this.eventId = "glove";
    this.requestId = requestId;
    this.position = position;
    this.motorValues = motorValues;
    this.playTimeValues = playTimeValues;
    this.shapeValues = shapeValues;
    this.repeatCount = repeatCount;
  }

  /**
   * Sets only type, application, eventId and requestId, so every numeric field stays 0.
   */
  public HapticRequest(String application,
      RequestType requestType,
      String eventId,
      int id) {

    type = requestType;
    this.application = application;
    requestId = id;
    this.eventId = eventId;
  }


  public float getAngleX() {
    return angleX;
  }

  public String getApplication() {
    return application;
  }

  public float getDuration() {
    return duration;
  }

  public int getDurationMillis() {
    return durationMillis;
  }

  public String getEventId() {
    return eventId;
  }

  public float getIntensity() {
    return intensity;
  }

  public int getInterval() {
    return interval;
  }

  public int getMaxCount() {
    return maxCount;
  }

  public int[] getMotorValues() {
    return motorValues;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public int[] getPlayTimeValues() {
    return playTimeValues;
  }

  public int getPosition() {
    return position;
  }

  public int getRepeatCount() {
    return repeatCount;
  }

  public Integer getRequestId() {
    return requestId;
  }


  public int[] getShapeValues() {
    return shapeValues;
  }

  public int getStartTime() {
    return startTime;
  }

  /**
   * Returns the stored array itself, so a caller's changes to it show in this request.
   */
  public int[] getToSend() {
    return toSend;
  }

  public RequestType getType() {
    return type;
  }

  public float[] getX() {
    return x;
  }

  public float[] getY() {
    return y;
  }

  public void setAngleX(float angleX) {
    this.angleX = angleX;
  }

  public void setApplication(String application) {
    this.application = application;
  }

  public void setDuration(float duration) {
    this.duration = duration;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
  }

  public void setInterval(int interval) {
    this.interval = interval;
  }

  public void setMaxCount(int maxCount) {
    this.maxCount = maxCount;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  public void setRepeatCount(int repeatCount) {
    this.repeatCount = repeatCount;
  }

  public void setRequestId(Integer requestId) {
    this.requestId = requestId;
  }

  public void setStartTime(int startTime) {
    this.startTime = startTime;
  }

  public void setX(float[] x) {
    this.x = x;
  }

  public void setY(float[] y) {
    this.y = y;
  }
}
