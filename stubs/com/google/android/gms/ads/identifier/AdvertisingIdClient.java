/*
 * Stand-in for Google Play services' AdvertisingIdClient. The real one asks Google-signed Play
 * services on the device for the advertising id, and no such device is here: this one answers a
 * random id made once per run.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
  private static final Info info = new Info(UUID.randomUUID().toString());

  /**
   * Answers at once on any thread. Google's version blocks, and throws if called on the main
   * thread.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    return info;
  }

  public static final class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
