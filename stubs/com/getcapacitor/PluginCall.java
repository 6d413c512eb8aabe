// Stand-in for Capacitor's runtime: a call from the page, answered to whoever made it.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
  private final JSObject data;
  private final Consumer<JSObject> onResolve;
  private final Consumer<String> onReject;

  public PluginCall(JSObject data, Consumer<JSObject> onResolve, Consumer<String> onReject) {
    this.data = data;
    this.onResolve = onResolve;
    this.onReject = onReject;
  }

  public String getString(String name, String defaultValue) {
    return data.optString(name, defaultValue);
  }

  public Integer getInt(String name, Integer defaultValue) {
    // optInt converts numeric strings and doubles, where Capacitor returns the default for any
    // non-Integer.
    return data.optInt(name, defaultValue);
  }

  public void resolve(JSObject result) {
    onResolve.accept(result);
  }

  public void reject(String message) {
    onReject.accept(message);
  }
}
