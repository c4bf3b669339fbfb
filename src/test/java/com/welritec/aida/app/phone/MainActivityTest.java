/*
 * Checks that the web code reaches both registered plugins, one through trackError and one through
 * copyFilesToLib.
 */
package com.welritec.aida.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {
  @Test
  public void bothPluginsAnswerTheWebCode() throws Exception {
    assertTrue(call("CapacitorAEPPlugin", "trackError", "{errorMessage: 'start'}").getBoolean("success"));

    JSONObject answer = call("CapacitorMVFotoshopPlugin", "copyFilesToLib", "{filePaths: []}");
    assertTrue(answer.getJSONObject("data").getBoolean("success"));
    // An empty filePaths list still answers success, with totalMoved 0.
    assertEquals(0, answer.getJSONObject("data").getInt("totalMoved"));
  }
}
