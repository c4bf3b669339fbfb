/*
 * Drives the AEP plugin through the bridge and checks what it hands the Adobe SDK classes, which
 * write one log line under the tag "AEP SDK" per call. sdkLog gathers those lines in order, so
 * most tests compare the exact sequence a run of plugin calls produced.
 */
package com.welritec.aida.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CapacitorAEPPluginTest extends BridgeTestBase {
  private static final String PLUGIN = "CapacitorAEPPlugin";

  @Test
  public void setPrivacyStatusOptsInWithTheAdvertisingIdOrOptsOut() throws Exception {
    // Opting out first means the tracked action is dropped, logged as "dropped action tap {}"
    // because empty params print as {}.
    assertTrue(call(PLUGIN, "setPrivacyStatus", "{status: false}").getBoolean("success"));
    call(PLUGIN, "trackAction", "{name: 'tap', params: {}}");
    // After opting in, the test expects the advertising id to follow the privacy line.
    assertTrue(call(PLUGIN, "setPrivacyStatus", "{status: true}").getBoolean("success"));
    assertEquals(List.of("privacy status OPT_OUT", "dropped action tap {}", "privacy status OPT_IN",
        "advertising identifier " + advertisingId()), sdkLog());

    // Without a status key the call fails with this error message instead of a success flag.
    JSONObject missing = call(PLUGIN, "setPrivacyStatus", "{}");
    assertFalse(missing.getBoolean("success"));
    assertEquals("Error Setting privacy status", missing.getJSONObject("error").getString("message"));
  }

  @Test
  public void setAdvertisingIdentifierHandsTheIdToTheSdk() throws Exception {
    // No options are needed: the id comes from AdvertisingIdClient, the same source advertisingId
    // reads.
    assertTrue(call(PLUGIN, "setAdvertisingIdentifier", "{}").getBoolean("success"));
    assertEquals(List.of("advertising identifier " + advertisingId()), sdkLog());
  }

  @Test
  public void trackingHandsTheParamsOnAsTextAndLogsErrors() throws Exception {
    call(PLUGIN, "setPrivacyStatus", "{status: true}");
    // Numbers and booleans in params reach the SDK as a map, printed here as {visits=3} and
    // {member=true}.
    call(PLUGIN, "trackState", "{name: 'home', params: {visits: 3}}");
    call(PLUGIN, "trackAction", "{name: 'buy', params: {member: true}}");
    // containsAll rather than equals, because the privacy status line comes first in the log.
    assertTrue(sdkLog().containsAll(List.of("queued state home {visits=3}", "queued action buy {member=true}")));

    assertTrue(call(PLUGIN, "trackError", "{errorMessage: 'broken'}").getBoolean("success"));
    // trackError writes the message at ERROR level under its own tag "App Error", not under "AEP
    // SDK".
    ShadowLog.LogItem error = ShadowLog.getLogsForTag("App Error").get(0);
    assertEquals(Log.ERROR, error.type);
    assertEquals("broken", error.msg);
  }

  @Test
  public void updateConfigurationMergesTheKeys() throws Exception {
    // The key is quoted because it contains a dot; the first SDK line is the merged configuration
    // map.
    assertTrue(call(PLUGIN, "updateConfiguration", "{config: {'global.ssl': 'true'}}").getBoolean("success"));
    String configuration = sdkLog().get(0);
    assertTrue(configuration, configuration.contains("global.ssl=true"));
  }

  @Test
  public void analyticsSendsHitsAndAnswersTheIdentifiers() throws Exception {
    call(PLUGIN, "setPrivacyStatus", "{status: true}");
    call(PLUGIN, "trackAction", "{name: 'pay', params: {}}");
    // Hits queued after opt-in are written as "sent ..." once this call flushes them.
    assertTrue(call(PLUGIN, "analyticsSendQueuedHits", "{}").getBoolean("success"));
    assertTrue(sdkLog().contains("sent action pay {}"));

    String trackingId = trackingIdentifier();
    assertFalse(trackingId.isEmpty());
    // The visitor id set here must come back unchanged from the getter.
    call(PLUGIN, "analyticsSetVisitorIdentifier", "{visitorId: 'v-42'}");
    assertEquals("v-42", call(PLUGIN, "analyticsGetVisitorIdentifier", "{}").getJSONObject("data").getString("visitorIdentifier"));
  }

  @Test
  public void identityDecoratesUrlsAndSyncsIdentifiers() throws Exception {
    JSONObject answer = call(PLUGIN, "identityAppendVisitorInfoForUrl", "{url: 'https://shop.example/cart'}");
    // The URL gains a trackingIdentifier query parameter carrying the Analytics tracking id.
    assertEquals("https://shop.example/cart?trackingIdentifier=" + trackingIdentifier(), answer.getJSONObject("data").getString("url"));

    // Logged-in and logged-out syncs pass the identifier on in a hashed form with AUTHENTICATED or
    // LOGGED_OUT; the plain sync passes "abc" unchanged as UNKNOWN.
    call(PLUGIN, "identitySyncLoggedIn", "{identifierType: 'email', identifier: 'abc'}");
    call(PLUGIN, "identitySyncLoggedOut", "{identifierType: 'email', identifier: 'abc'}");
    call(PLUGIN, "identitySyncIdentifier", "{identifierType: 'email', identifier: 'abc'}");
    assertEquals(List.of("sync identifier email 900150983cd24fb0d6963f7d28e17f72 AUTHENTICATED",
        "sync identifier email 900150983cd24fb0d6963f7d28e17f72 LOGGED_OUT",
        "sync identifier email abc UNKNOWN"), sdkLog());
  }

  @Test
  public void targetAnswersTheLocationContentAndTakesClicks() throws Exception {
    // The answer's data field holds the location's default content.
    JSONObject answer = call(PLUGIN, "retrieveLocationContent", "{locations: ['home-banner']}");
    assertEquals("default-content", answer.getJSONObject("data").getString("data"));
    // An empty options object has no locations and yields this error message.
    assertEquals("Could not find locations!",
        call(PLUGIN, "retrieveLocationContent", "{}").getJSONObject("error").getString("message"));

    assertTrue(call(PLUGIN, "clickedLocation", "{location: 'home-banner'}").getBoolean("success"));
    // The retrieval line comes before the click line because each call is awaited before the next.
    assertEquals(List.of("location home-banner answered with its default content", "location clicked home-banner"), sdkLog());
  }

  private String trackingIdentifier() throws Exception {
    return call(PLUGIN, "analyticsGetTrackingIdentifier", "{}").getJSONObject("data").getString("trackingIdentifier");
  }

  private String advertisingId() {
    return AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
  }

  /**
   * Collects only messages under "AEP SDK", in logging order.
   */
  private static List<String> sdkLog() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AEP SDK")) {
      messages.add(item.msg);
    }
    return messages;
  }
}
