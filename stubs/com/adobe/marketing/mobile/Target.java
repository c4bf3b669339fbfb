/*
 * Stand-in for Adobe's Target extension. There is no Target server, so each request is answered
 * with its default content. A call without requests is refused.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.List;

public class Target {
  public static void retrieveLocationContent(List<TargetRequest> requests, TargetParameters parameters) {
    if (requests.isEmpty()) {
      throw new IllegalArgumentException("no location requests");
    }
    for (TargetRequest request : requests) {
      Log.i(MobileCore.TAG, "location " + request.name + " answered with its default content");
      request.callback.call(request.defaultContent);
    }
  }

  public static void locationClicked(String name, TargetParameters parameters) {
    Log.i(MobileCore.TAG, "location clicked " + name);
  }
}
