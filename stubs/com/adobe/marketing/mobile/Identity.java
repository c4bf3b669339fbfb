/* Stand-in for Adobe's Identity extension: it works from the stand-in Analytics' tracking id. */
package com.adobe.marketing.mobile;

import android.net.Uri;
import android.util.Log;

public class Identity {
  /**
   * Appends only a trackingIdentifier parameter, unlike Adobe's Identity, which adds its own
   * visitor parameters.
   */
  public static void appendVisitorInfoForURL(String baseURL, AdobeCallback<String> callback) {
    callback.call(Uri.parse(baseURL).buildUpon()
        .appendQueryParameter("trackingIdentifier", Analytics.trackingIdentifier).build().toString());
  }

  public static void syncIdentifier(String identifierType, String identifier,
                                    VisitorID.AuthenticationState authenticationState) {
    Log.i(MobileCore.TAG, "sync identifier " + identifierType + " " + identifier + " " + authenticationState);
  }
}
