/*
 * Exposes Adobe Experience Platform mobile SDK calls for core tracking, analytics, identity and
 * target to the web layer as Capacitor plugin methods. Each method reads its arguments from the
 * PluginCall, passes them to a static SDK entry point, and then answers the call with success or
 * error. Where the SDK replies asynchronously, the answer is sent from inside the AdobeCallback,
 * so the JS promise settles only when the SDK responds. Private helpers flatten JSON objects into
 * maps for the tracking and configuration calls, and md5 hex-encodes identifiers before the
 * logged-in and logged-out syncs. The class has no fields, so nothing is shared between calls.
 */
package com.welritec.aida.app.phone;

import android.content.Context;
import android.util.Log;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.adobe.marketing.mobile.Target;
import com.adobe.marketing.mobile.TargetRequest;
import com.adobe.marketing.mobile.VisitorID;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin
public class CapacitorAEPPlugin extends Plugin {
  @PluginMethod
  public void setPrivacyStatus(PluginCall call) {
    Context context = getActivity().getApplicationContext();

    try {
      // A missing "status" key gives null here, and unboxing it in the ternary below throws. The
      // catch then reports that as an error.
      Boolean status = call.getBoolean("status");

      MobileCore.setPrivacyStatus(status ? MobilePrivacyStatus.OPT_IN : MobilePrivacyStatus.OPT_OUT);
      // The device advertising id is read and handed to the SDK only on opt-in; opting out does
      // not touch it here.
      if (status) {
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        MobileCore.setAdvertisingIdentifier(adInfo.getId());
      }
      call.success();
    } catch (Exception e) {
      String err = String.format("Exception in call to setPrivacyStatus: %s", e.getLocalizedMessage());

      MobileCore.log(LoggingMode.WARNING, "AEP SDK", err);
      call.error("Error Setting privacy status", e);
    }
  }

  @PluginMethod
  public void trackState(PluginCall call) {
    String name = call.getString("name");
    // The params object is flattened by getStringMapFromJSON. A failure there lands in the same
    // catch as an SDK failure.
    JSObject params = call.getData().getJSObject("params");

    try {
      MobileCore.trackState(name, getStringMapFromJSON(params));
      call.success();
    } catch (Exception e) {
      String err = String.format("Exception in call to trackState: %s", e.getLocalizedMessage());

      MobileCore.log(LoggingMode.WARNING, "AEP SDK", err);
      call.error("Error tracking state", e);
    }
  }

  @PluginMethod
  public void trackAction(PluginCall call) {
    String name = call.getString("name");
    JSObject params = call.getData().getJSObject("params");

    try {
      MobileCore.trackAction(name, getStringMapFromJSON(params));
      call.success();
    } catch (Exception e) {
      String err = String.format("Exception in call to trackAction: %s", e.getLocalizedMessage());

      MobileCore.log(LoggingMode.WARNING, "AEP SDK", err);
      call.error("Error tracking action", e);
    }
  }


  @PluginMethod
  public void updateConfiguration(PluginCall call) {
      JSObject config = call.getData().getJSObject("config");
      try {
        // Every config value reaches the SDK as text, because getObjectMapFromJSON reads each key
        // with getString; a number 30 arrives as "30" and a nested object as its JSON text.
        MobileCore.updateConfiguration(getObjectMapFromJSON(config));
        call.success();
      } catch (Exception e) {
        String err = String.format("Exception in call to updateConfiguration: %s", e.getLocalizedMessage());
        MobileCore.log(LoggingMode.WARNING, "AEP SDK", err);
        call.error("Error updating configuration", e);
      }
  }

  @PluginMethod
  public void setAdvertisingIdentifier(PluginCall call) {
    Context context = getActivity().getApplicationContext();

    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      MobileCore.setAdvertisingIdentifier(adInfo.getId());
      // The advertising id is also written to the Android debug log under the tag CapacitorAEP.
      Log.d("CapacitorAEP", "Setting idfa "+adInfo.getId());
      call.success();
    } catch (Exception e) {
      String err = String.format("Exception in call to setAdvertisingIdentifier: %s", e.getLocalizedMessage());

      MobileCore.log(LoggingMode.WARNING, "AEP SDK", err);
      call.error("Error setting advertisingIdentifier", e);
    }
  }

  @PluginMethod
  public void analyticsSendQueuedHits(PluginCall call){
    try{
      Analytics.sendQueuedHits();
      call.success();
    }catch (Exception e) {
      call.error("Error sending Queue", e);
    }
  }

  @PluginMethod
  public void analyticsGetTrackingIdentifier(PluginCall call){
    try{
      // The call is resolved inside the callback, on whatever thread the SDK uses. The outer catch
      // only covers exceptions thrown while the request is registered, not ones raised later in
      // the callback.
      Analytics.getTrackingIdentifier(new AdobeCallback<String>() {
        @Override
        public void call(final String s) {
          JSObject data = new JSObject();
          data.put("trackingIdentifier", s);
          call.success(data);
        }
      });
    }catch (Exception e){
      call.error("Error getting tracking identifier",e);
    }
  }

  @PluginMethod
  public void analyticsGetVisitorIdentifier(PluginCall call){
    try{
      Analytics.getVisitorIdentifier(new AdobeCallback<String>() {
        @Override
        public void call(final String s) {
          JSObject data = new JSObject();
          data.put("visitorIdentifier", s);
          call.success(data);
        }
      });
    }catch (Exception e){
      call.error("Error getting visitor identifier", e);
    }
  }

  @PluginMethod
  public void analyticsSetVisitorIdentifier(PluginCall call){
    String visitorId = call.getData().getString("visitorId");

    try{
      // The identifier is read from the raw call data, so a missing "visitorId" passes null to the
      // SDK.
      Analytics.setVisitorIdentifier(visitorId);
      call.success();
    }catch (Exception e){
      call.error("Error while setting visitor identifier");
    }
  }

  @PluginMethod
  public void trackError(PluginCall call){
    String errorMessage = call.getData().getString("errorMessage");
    // Nothing is sent to an error service; the message only goes to the SDK log at ERROR level
    // under the tag "App Error".
    MobileCore.log(LoggingMode.ERROR, "App Error", errorMessage);
    call.success();
  }

  @PluginMethod
  public void identityAppendVisitorInfoForUrl(PluginCall call){
    String url = call.getData().getString("url");
    try{
      // The SDK returns the given URL with visitor identity parameters appended, and the call
      // resolves with it under "url".
      Identity.appendVisitorInfoForURL(url, new AdobeCallback<String>(){
        @Override
        public void call(String s) {
          JSObject data = new JSObject();
          data.put("url", s);
          call.success(data);
        }
      });
    }catch (Exception e){
      call.error("Error while appending url");
    }
  }

  @PluginMethod
  public void identitySyncLoggedIn(PluginCall call){
    JSObject data = call.getData();
    String identifierType = data.getString("identifierType");
    String identifier = data.getString("identifier");
    try{
      // Authenticated syncs send the MD5 hex of the identifier, not the identifier itself, as do
      // logged-out syncs. identitySyncIdentifier sends the raw value with state UNKNOWN.
      Identity.syncIdentifier(identifierType, md5(identifier), VisitorID.AuthenticationState.AUTHENTICATED);
    }catch (Exception e){
      call.error("Error while synching identifier");
    }
    call.success();
  }

  @PluginMethod
  public void identitySyncLoggedOut(PluginCall call){
    JSObject data = call.getData();
    String identifierType = data.getString("identifierType");
    String identifier = data.getString("identifier");
    try{
      Identity.syncIdentifier(identifierType, md5(identifier), VisitorID.AuthenticationState.LOGGED_OUT);
    }catch (Exception e){
      call.error("Error while synching identifier");
    }
    call.success();
  }

  @PluginMethod
  public void identitySyncIdentifier(PluginCall call){
    JSObject data = call.getData();
    String identifierType = data.getString("identifierType");
    String identifier = data.getString("identifier");
    try{
      Identity.syncIdentifier(identifierType, identifier, VisitorID.AuthenticationState.UNKNOWN);
    }catch (Exception e){
      call.error("Error while synching identifier");
    }
    call.success();
  }

  @PluginMethod
  public void retrieveLocationContent(PluginCall call) {
    JSArray locations = call.getArray("locations");
    try {
      List<TargetRequest> defs = new ArrayList<>();
      // Each location gets its own TargetRequest, and each request's callback answers this same
      // call. All requests go to the SDK in one batch after the loop.
      for (int i = 0; i < locations.length(); i++) {
        String location = locations.getString(i);
        // "default-content" is what the SDK hands back when no offer applies. An empty reply
        // string is rejected below as "no content found".
        final TargetRequest request = new TargetRequest(location, null, "default-content", new AdobeCallback<String>() {
          @Override
          public void call(String s) {
            if (s.isEmpty()) {
              call.error("no content found");
            } else {
              JSObject data = new JSObject();
              data.put("data", s);
              call.success(data);
            }
          }
        });
        defs.add(request);
      }
      // A missing "locations" array arrives empty, which the SDK refuses, and ends up in this catch.
      Target.retrieveLocationContent(defs, null);
    } catch (Exception e) {
      call.error("Could not find locations!");
    }
  }

  @PluginMethod
  public void clickedLocation(PluginCall call) {
    String location = call.getString("location");

    try {
      // Only the location name is reported; no extra parameters are sent with the click.
      Target.locationClicked(location, null);
      call.success();
    } catch (Exception e) {
      call.error(e.getMessage());
    }
  }

  /**
   * Copies each top-level key into a string map, coercing values with getString;
   * {"page":"home","count":3} becomes {page=home, count=3} with "3" as a string. A key whose read
   * throws is skipped after its stack trace is printed, and the rest are still copied.
   */
  private HashMap<String, String> getStringMapFromJSON(JSONObject jsonObject) {
    HashMap<String, String> map = new HashMap<>();
    Iterator<?> keys = jsonObject.keys();

    while( keys.hasNext() ){
      String key = (String)keys.next();
      try {
        String value = jsonObject.getString(key);
        map.put(key, value);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return map;
  }

  /**
   * Builds the same key-by-key map as getStringMapFromJSON but typed for Object values. The values
   * are still all strings, because each one is read with getString.
   */
  private HashMap<String, Object> getObjectMapFromJSON(JSONObject jsonObject) {
    HashMap<String, Object> map = new HashMap<>();
    Iterator<?> keys = jsonObject.keys();

    while( keys.hasNext() ){
      String key = (String)keys.next();
      try {
        String value = jsonObject.getString(key);
        map.put(key, value);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return map;
  }

  /**
   * Builds an SDK Event from the map's "name", "type" and "source" entries. The "data" entry is
   * parsed as JSON text and flattened into event data. A missing entry throws, because toString is
   * then called on null.
   */
  private Event getEventFromMap(final HashMap<String,Object> eventMap) throws Exception {
    return new Event.Builder(eventMap.get("name").toString(), eventMap.get("type").toString(), eventMap.get("source").toString()).setEventData(getObjectMapFromJSON(new JSONObject(eventMap.get("data").toString()))).build();
  }

  /**
   * Returns the 32-character lower-case hex MD5 of the string's bytes in the platform default
   * charset.
   */
  private static String md5(final String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and gives "ff" instead of
        // "ffffffff". The padding loop turns byte 10 from "a" into "0a".
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

}
