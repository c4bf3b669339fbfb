/*
 * Runs MainActivity under Robolectric and talks to its plugins as the web code would. startApp
 * must run first, because it fetches the MessageHandler that send posts JSON calls to, each with a
 * fresh callbackId. Plugins answer by evaluating scripts in the web view. answers drains the main
 * looper and parses each new script into one shared list, which call polls until an entry carries
 * its callbackId.
 */
package com.welritec.aida.app.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to its plugins the way the web code does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
  protected MainActivity activity;
  private ShadowWebView webView;
  private MessageHandler handler;
  /**
   * Every parsed answer, for all callbackIds, in arrival order; nothing removes entries during a
   * test.
   */
  private final List<JSONObject> answers = new ArrayList<>();
  private String lastScript;
  private int lastCallbackId;

  @Before
  public void startApp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = shadowOf(activity.getBridge().getWebView());
    handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  /** Posts a call as the web code does and returns its callbackId. */
  protected String send(String pluginId, String methodName, Object options) throws JSONException {
    // Ids count up from "1" within one test instance, so no two calls share one.
    String callbackId = String.valueOf(++lastCallbackId);
    // Options go through toString and are parsed again, so a JSONObject and a loose literal such
    // as "{status: false}" both become JSON.
    handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", new JSONObject(options.toString())).toString());
    return callbackId;
  }

  /** Posts a call and waits for the first answer to it. */
  protected JSONObject call(String pluginId, String methodName, Object options) throws Exception {
    String callbackId = send(pluginId, methodName, options);
    long deadline = System.currentTimeMillis() + 10000;
    List<JSONObject> received;
    while ((received = answers(callbackId)).isEmpty()) {
      // Fails the test once ten seconds pass without an answer; the sleep gives plugin threads
      // time to post to the main looper.
      assertTrue("no answer to " + methodName, System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
    return received.get(0);
  }

  /** Every answer that has reached the web view for the callbackId so far. */
  protected List<JSONObject> answers(String callbackId) throws JSONException {
    ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    while (!mainLooper.isIdle()) {
      mainLooper.runOneTask();
      String script = webView.getLastEvaluatedJavascript();
      // Each task is checked only for the script it evaluated last, and that script counts as new
      // only when its reference differs from the previous one.
      if (script != lastScript) {
        lastScript = script;
        // Keeps the text between the first '(' and the last character, so "f({"a":1})" yields
        // {"a":1}.
        answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)));
      }
    }
    List<JSONObject> received = new ArrayList<>();
    for (JSONObject answer : answers) {
      // Earlier answers stay in the list, so a listener's id matches every event it has had so
      // far.
      if (answer.getString("callbackId").equals(callbackId)) {
        received.add(answer);
      }
    }
    return received;
  }
}
