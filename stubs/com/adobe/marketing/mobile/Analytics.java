/*
 * Stand-in for Adobe's Analytics extension: it sends queued hits to the log under "AEP SDK"
 * instead of an Analytics server.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.UUID;

public class Analytics {
  static final String trackingIdentifier = UUID.randomUUID().toString();
  private static String visitorIdentifier;

  public static void sendQueuedHits() {
    synchronized (MobileCore.class) {
      if (MobileCore.privacyStatus != MobilePrivacyStatus.OPT_IN) {
        Log.i(MobileCore.TAG, "hits held until opt-in: " + MobileCore.hits.size());
        return;
      }
      for (String hit : MobileCore.hits) {
        Log.i(MobileCore.TAG, "sent " + hit);
      }
      MobileCore.hits.clear();
    }
  }

  public static void getTrackingIdentifier(AdobeCallback<String> callback) {
    callback.call(trackingIdentifier);
  }

  public static void getVisitorIdentifier(AdobeCallback<String> callback) {
    callback.call(visitorIdentifier);
  }

  public static void setVisitorIdentifier(String identifier) {
    visitorIdentifier = identifier;
    Log.i(MobileCore.TAG, "visitor identifier " + identifier);
  }
}
