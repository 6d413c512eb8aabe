// Stand-in for Capacitor's runtime: a plugin's base, with the Context that the host gives it.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  private Context context;

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
