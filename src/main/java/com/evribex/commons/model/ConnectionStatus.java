/*
 * Lists the three link states a device can be in.
 */
package com.evribex.commons.model;

public enum ConnectionStatus {
  Connected,
  Connecting,
  Disconnected
}
