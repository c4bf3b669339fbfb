/*
 * Hosts the Capacitor web app; both plugins are registered before super.onCreate builds the
 * bridge, so web calls reach them.
 */
package com.welritec.aida.app.phone;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(CapacitorAEPPlugin.class);
    registerPlugin(CapacitorMVFotoshopPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
