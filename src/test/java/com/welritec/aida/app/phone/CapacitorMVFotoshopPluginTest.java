/*
 * Tests the photo plugin through the bridge. The download test serves a hand-built zip from a
 * local HttpServer that needs the Pin header "1234", then checks which entries land in the cache
 * dir, the header forwarding and the progress events. The gallery test writes real PNGs and reads
 * the inserts from Robolectric's content resolver. Listeners are registered with send, and their
 * ids are later passed to lastProgress to find their events.
 */
package com.welritec.aida.app.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class CapacitorMVFotoshopPluginTest extends BridgeTestBase {
  private static final String PLUGIN = "CapacitorMVFotoshopPlugin";

  @Test
  public void downloadImagesUnzipsOnlyTheAcceptedImages() throws Exception {
    // Seeding Random with the size gives equal bytes for equal sizes, so every 20000-byte entry
    // holds the same data.
    byte[] top = randomBytes(20000);
    byte[] nested = randomBytes(30000);
    ByteArrayOutputStream archive = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(archive)) {
      store(zip, "a.jpg", top);
      // At 19999 bytes this entry is one short of the 20000 that a.jpg has, and the test expects
      // it to be skipped.
      store(zip, "small.png", randomBytes(19999));
      store(zip, "__MACOSX/photos/._b.png", randomBytes(20000));
      store(zip, "notes.txt", randomBytes(20000));
      store(zip, "../escaped.jpg", randomBytes(20000));
      store(zip, "photos/b.png", nested);
    }
    List<Headers> requests = new ArrayList<>();
    // Port 0 lets the system pick a free port, read back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestHeaders());
      if ("1234".equals(exchange.getRequestHeaders().getFirst("Pin"))) {
        exchange.sendResponseHeaders(200, archive.size());
        exchange.getResponseBody().write(archive.toByteArray());
      } else {
        // Any other pin gets 401 with length -1, which means no response body.
        exchange.sendResponseHeaders(401, -1);
      }
      exchange.close();
    });
    server.start();
    try {
      // send, not call: a listener's callbackId keeps receiving events, looked up later by
      // lastProgress.
      String downloadListener = send(PLUGIN, "addListener", "{eventName: 'onDownloadProgress'}");
      String unzipListener = send(PLUGIN, "addListener", "{eventName: 'onUnzipProgress'}");
      JSONObject options = new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/images.zip")
          .put("pin", "1234").put("authorization", "Bearer token");

      JSONObject images = call(PLUGIN, "downloadImages", options).getJSONObject("data");
      File cache = activity.getCacheDir();
      // Only a.jpg and photos/b.png pass, answered under the keys "1" and "3" with paths in the
      // cache dir.
      assertEquals(2, images.length());
      assertEquals(cache + "/a.jpg", images.getString("1"));
      assertEquals(cache + "/photos/b.png", images.getString("3"));
      assertArrayEquals(top, Files.readAllBytes(new File(cache, "a.jpg").toPath()));
      assertArrayEquals(nested, Files.readAllBytes(new File(cache, "photos/b.png").toPath()));
      assertFalse(new File(cache.getParentFile(), "escaped.jpg").exists());
      assertEquals("Bearer token", requests.get(0).getFirst("Authorization"));
      assertEquals(100, lastProgress(downloadListener));
      assertEquals(100, lastProgress(unzipListener));

      // A later download that fails answers no images, not the previous archive's.
      JSONObject failed = call(PLUGIN, "downloadImages", options.put("pin", "0000"));
      // A second request shows the plugin really asked the server again.
      assertEquals(2, requests.size());
      assertEquals(0, failed.getJSONObject("data").length());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void copyFilesToLibPutsTheExistingImagesIntoTheGallery() throws Exception {
    String listener = send(PLUGIN, "addListener", "{eventName: 'onStoreImagesProgress'}");
    JSONArray paths = new JSONArray().put(image("one.png")).put("/missing.png").put(image("two.png"));

    JSONObject answer = call(PLUGIN, "copyFilesToLib", new JSONObject().put("filePaths", paths)).getJSONObject("data");
    assertTrue(answer.getBoolean("success"));
    // totalMoved is 3 although only two images are inserted, so the missing path is counted too.
    assertEquals(3, answer.getInt("totalMoved"));
    List<String> titles = new ArrayList<>();
    ShadowContentResolver gallery = shadowOf(activity.getContentResolver());
    for (ShadowContentResolver.InsertStatement insert : gallery.getInsertStatements()) {
      assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
      titles.add(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }
    // Only the existing files reach MediaStore, in the order given, named by their file names.
    assertEquals(List.of("one.png", "two.png"), titles);
    assertTrue(gallery.getDeletedUris().isEmpty());
    assertEquals(100, lastProgress(listener));
  }

  private int lastProgress(String listener) throws Exception {
    List<JSONObject> events = answers(listener);
    // Reads the progress of the latest event; a listener with no events makes get(-1) throw.
    return events.get(events.size() - 1).getJSONObject("data").getInt("progress");
  }

  private String image(String name) throws IOException {
    File file = new File(activity.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A 4x4 bitmap compressed to PNG gives a real image file for the plugin to read.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  private static byte[] randomBytes(int size) {
    byte[] bytes = new byte[size];
    new Random(size).nextBytes(bytes);
    return bytes;
  }

  /** Stores the entry with its size in the local header, as zip tools do. */
  private static void store(ZipOutputStream zip, String name, byte[] data) throws IOException {
    ZipEntry entry = new ZipEntry(name);
    CRC32 crc = new CRC32();
    crc.update(data);
    // With STORED, ZipOutputStream needs the size and CRC set before putNextEntry, or it throws
    // ZipException.
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(data.length);
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(data);
    zip.closeEntry();
  }
}
