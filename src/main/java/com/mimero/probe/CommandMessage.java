/*
 * Pairs a command name with its JSON payload in two public, mutable fields.
 */
package com.mimero.probe;

import org.json.JSONObject;

public class CommandMessage {
  public String command;
  public JSONObject payload;


  public CommandMessage(String command, JSONObject object) {
    this.command = command;
    this.payload = object;
  }
}
