/*
 * Stand-in for Adobe's Mobile SDK core (MobileCore), which no registry here serves. It keeps its
 * state in memory and writes a line under the tag "AEP SDK" for each thing it receives.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileCore {
  static final String TAG = "AEP SDK";
  static final List<String> hits = new ArrayList<>();
  static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.UNKNOWN;
  private static final Map<String, Object> configuration = new HashMap<>();

  public static void setPrivacyStatus(MobilePrivacyStatus status) {
    privacyStatus = status;
    Log.i(TAG, "privacy status " + status);
  }

  public static void setAdvertisingIdentifier(String advertisingIdentifier) {
    Log.i(TAG, "advertising identifier " + advertisingIdentifier);
  }

  public static void updateConfiguration(Map<String, Object> configMap) {
    configuration.putAll(configMap);
    Log.i(TAG, "configuration " + configuration);
  }

  public static void trackState(String state, Map<String, String> contextData) {
    track("state " + state + " " + contextData);
  }

  public static void trackAction(String action, Map<String, String> contextData) {
    track("action " + action + " " + contextData);
  }

  public static void log(LoggingMode mode, String tag, String message) {
    Log.println(mode.priority, tag, message);
  }

  private static synchronized void track(String hit) {
    if (privacyStatus == MobilePrivacyStatus.OPT_OUT) {
      Log.i(TAG, "dropped " + hit);
      return;
    }
    hits.add(hit);
    Log.i(TAG, "queued " + hit);
  }
}
