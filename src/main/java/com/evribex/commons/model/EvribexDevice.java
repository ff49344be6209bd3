/*
 * Mutable model of one device. It holds its address and name, a type and default position derived
 * once in the constructor, and live state such as connection status, RSSI, battery, version and
 * flags. Defaults until set: RSSI -1000, battery -1, version "0.0", Disconnected.
 */
package com.evribex.commons.model;

public class EvribexDevice {
  private String version = "0.0";
  private String address;
  private String deviceName;
  private ConnectionStatus connectionStatus;
  private int rssi = -1000;
  private int battery;
  /**
   * The constructor always overwrites this initial value with its argument.
   */
  private int rawValue = -1;
  private EvribexDeviceType type;
  private PositionType position;
  private boolean isPing;
  private boolean isPaired;
  private boolean enable = true;
  private boolean audioJackIn = false;
  private boolean isTactVisor = false;
  /**
   * Starts as a 20-byte zero buffer. The getter and setter pass the array reference itself.
   */
  private byte[] lastBytes = new byte[20];


  public EvribexDevice(String address, String deviceName, int rawValue, boolean isEnable) {
    this.address = address;
    this.deviceName = deviceName;

    // Only "visor" and "Visor" match, so "VISOR" leaves the flag false. The flag is set
    // independently of the derived type.
    if (deviceName != null && (deviceName.contains("visor") || deviceName.contains("Visor"))) {
      isTactVisor = true;
    }

    connectionStatus = ConnectionStatus.Disconnected;

    battery = -1;
    // The type depends on rawValue as well as the name, for example 509 or 510 selecting a suit
    // type for names starting with "Tact".
    type = EvribexDeviceType.ToDeviceType(deviceName, rawValue);

    // Others has no positions, so its position stays null until setPosition is called.
    if (type.getPositions().size() > 0) {
      position = type.getPositions().get(0);
    }

    this.rawValue = rawValue;
    this.enable = isEnable;
  }

  public String getAddress() {
    return address;
  }

  public int getBattery() {
    return battery;
  }

  public ConnectionStatus getConnectionStatus() {
    return connectionStatus;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public byte[] getLastBytes() {
    return lastBytes;
  }

  public PositionType getPosition() {
    return position;
  }

  public int getRawValue() {
    return rawValue;
  }

  public int getRssi() {
    return rssi;
  }

  public EvribexDeviceType getType() {
    return type;
  }

  public String getVersion() {
    return version;
  }

  public boolean isAudioJackIn() {
    return audioJackIn;
  }

  public boolean isEnable() {
    return enable;
  }

  public boolean isPaired() {
    return isPaired;
  }

  public boolean isPing() {
    return isPing;
  }

  public boolean isTactVisor() {
    return isTactVisor;
  }

  public void setAudioJackIn(boolean audioJackIn) {
    this.audioJackIn = audioJackIn;
  }

  public void setBattery(int battery) {
    this.battery = battery;
  }

  public void setConnectionStatus(ConnectionStatus connectionStatus) {
    this.connectionStatus = connectionStatus;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public void setLastBytes(byte[] lastBytes) {
    this.lastBytes = lastBytes;
  }

  public void setPaired(boolean isPaired) {
    this.isPaired = isPaired;
  }

  public void setPing(boolean isPing) {
    this.isPing = isPing;
  }

  public void setPosition(PositionType position) {
    this.position = position;
  }

  public void setRawValue(int rawValue) {
    this.rawValue = rawValue;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * RSSI, rawValue, type and enable are left out of this text.
   */
  @Override
  public String toString() {
    return "EvribexDevice" +
        " {addr: " + address +
        ", name: " + deviceName +
        ", position: " + position +
        ", battery: " + battery +
        ", isPaired: " + isPaired +
        ", version: " + version +
        ", audioJackIn: " + audioJackIn +
        ", connectionStatus, " + connectionStatus + "}";
  }
}
