/*
 * Downloads a zip of images into the app cache, extracts the image entries beside it, and can copy
 * chosen files into the device image library, reporting progress to JS listeners through three
 * events. downloadImages starts a DownloadTask on a background thread. The task runs
 * downloadArchive and then unzipArchive, in that order, on the fixed cache file archive.zip. It
 * resolves the call with a map from a 1-based entry index to each extracted path. copyFilesToLib
 * runs separately on the plugin's own thread and inserts each listed file that exists through
 * MediaStore.
 */
package com.welritec.aida.app.phone;

import android.os.AsyncTask;
import android.provider.MediaStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

@NativePlugin()
public class CapacitorMVFotoshopPlugin extends Plugin {
  /**
   * Each event carries a payload of {progress: n}, where n is a whole percentage from 0 to 100.
   */
  private static final String EVENT_DOWNLOAD_PROGRESS = "onDownloadProgress";
  private static final String EVENT_UNZIP_PROGRESS = "onUnzipProgress";
  private static final String EVENT_SAVING_PROGRESS = "onStoreImagesProgress";

  /*
   *  Unite downloadArchive and unzipArchive methods into a single downloadImages method
   */
  @PluginMethod()
  public void downloadImages(final PluginCall call) {
    final String archivePath = getContext().getCacheDir().toString() + "/archive.zip";

    new DownloadTask(call, archivePath).execute("");
  }

  @PluginMethod()
  public void copyFilesToLib(final PluginCall call){
    final JSArray images = call.getArray("filePaths");
    List<String> stringImages = new ArrayList<String>();
    try {
      // If the array cannot be converted, the list stays empty, the loop is skipped, and the call
      // still resolves with totalMoved 0.
      stringImages = images.toList();
    } catch (JSONException e) {}
    int totalImages = stringImages.size();

    for (int i = 0; i < totalImages; i++) {
      String file = stringImages.get(i);
      File f = new File(file);

      if(f.exists()) {
        String name = f.getName();

        try {
          MediaStore.Images.Media.insertImage(
            getContext().getContentResolver(),
            file,
            name,
            ""
          );
          // With 4 files, the third insertion reports 3*100/4 = 75. A file that does not exist
          // produces no progress event.
          notifyProgress(EVENT_SAVING_PROGRESS, (i + 1) * 100 / totalImages);
        } catch (FileNotFoundException e) {

        }
      }
    }

    // Notify add completed
    notifyProgress(EVENT_SAVING_PROGRESS, 100);
    JSObject outData = new JSObject();
    outData.put("success", true);
    // totalMoved is the number of paths received, so it also counts files skipped because they did
    // not exist.
    outData.put("totalMoved", totalImages);

    call.resolve(outData);
  }

  public String downloadArchive(final PluginCall call, final String outputPathStr) {
    int BUFFER_SIZE = 1024;
    // The URL, pin and authorization values come straight from the call, and the last two are sent
    // as request headers.
    final String fileURL = call.getString("url");
    final String pin = call.getString("pin");
    final String authorizationHeader = call.getString("authorization");
    HttpURLConnection httpConn = null;
    try {
      URL url = new URL(fileURL);

      httpConn = (HttpURLConnection) url.openConnection();
      httpConn.setUseCaches(false);
      // The connect and read timeouts are 5 seconds each; a stall longer than that ends the loop
      // with an IOException.
      httpConn.setConnectTimeout(5000);
      httpConn.setReadTimeout(5000);
      httpConn.setRequestProperty("User-Agent", "AIDAApp / Android");
      httpConn.addRequestProperty("Authorization", authorizationHeader);
      httpConn.addRequestProperty("Content-Type", "application/zip; charset=UTF-8");
      httpConn.addRequestProperty("Pin", pin);

      httpConn.connect();
      final int fileLength = httpConn.getContentLength();
      InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
      // opens an output stream to save into file
      FileOutputStream outputStream = new FileOutputStream(outputPathStr);

      byte[] buffer = new byte[BUFFER_SIZE];
      int bytesRead = -1;
      long total = 0;
      int lastProgress = 0;
      // If the server sends no Content-Length, progress stays 0 until the download ends.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        total += bytesRead;
        outputStream.write(buffer, 0, bytesRead);
        // With fileLength 2,000,000 and total 1,000,000, progress is 50. An event is sent only
        // when the whole percentage changes.
        int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
        if (progress != lastProgress) {
          notifyProgress(EVENT_DOWNLOAD_PROGRESS, progress);
          lastProgress = progress;
        }
      }
      notifyProgress(EVENT_DOWNLOAD_PROGRESS, 100);

      outputStream.flush();
      outputStream.close();
      inputStream.close();
      return outputPathStr;
    } catch (IOException e) {
      e.printStackTrace();
      // On an I/O failure the partly written archive is removed, so no truncated zip is left for
      // extraction.
      new File(outputPathStr).delete();
    } finally {
      if (httpConn != null) {
        httpConn.disconnect();
      }
    }
    // The path is returned even after a failed download. unzipArchive then finds no file at that
    // path, as a failed download removes it.
    return outputPathStr;
  }

  /**
   * Works in two passes. A ZipFile reads the central directory to count the valid entries for
   * progress, then a ZipInputStream streams and extracts them. A missing archive yields an empty
   * object, so the call resolves with {} instead of rejecting.
   */
  public JSObject unzipArchive(final String archivePath) throws IOException {
    File zipFileObj = new File(archivePath);
    if (!zipFileObj.exists()) {
      return new JSObject();
    }

    // Count entries to get a total number and calculate progress
    int entryCount = 0;
    ZipFile entryCountZipFile = new ZipFile(archivePath);
    Enumeration<? extends ZipEntry> enumZipEntry = entryCountZipFile.entries();
    while (enumZipEntry.hasMoreElements()) {
      if (isZipEntryInvalid(enumZipEntry.nextElement())) {
        continue;
      }
      entryCount++;
    }
    entryCountZipFile.close();

    FileInputStream fis = new FileInputStream(archivePath);

    ZipInputStream zipIn = new ZipInputStream(fis);
    String destDirectory = getContext().getCacheDir().toString();
    // The trailing separator makes the prefix test match only paths inside the cache directory. An
    // entry named "../x.png" resolves above it and is skipped.
    String destCanonicalPath = new File(destDirectory).getCanonicalPath() + File.separator;
    ZipEntry entry = zipIn.getNextEntry();
    int BUFFER_SIZE = 1024;
    byte[] buffer = new byte[BUFFER_SIZE];
    JSObject result = new JSObject();

    int progress = 0;
    int currentIndex = 0;

    // iterates over entries in the zip file
    while (entry != null) {

      if (isZipEntryInvalid(entry)) {
        entry = zipIn.getNextEntry();
        continue;
      }

      // The index is raised before the path check. A valid entry skipped for leaving the cache
      // directory still uses up a number, so the result keys can have gaps.
      currentIndex++;
      String filePath = destDirectory + "/" + entry.getName();

      // skip entries that would be written outside the cache directory
      if (!new File(filePath).getCanonicalPath().startsWith(destCanonicalPath)) {
        entry = zipIn.getNextEntry();
        continue;
      }

      if (!entry.isDirectory()) {
        // if the entry is a file, extract it
        new File(filePath).getParentFile().mkdirs();
        FileOutputStream bos = new FileOutputStream(filePath);

        int read = 0;

        while ((read = zipIn.read(buffer)) != -1) {
          bos.write(buffer, 0, read);
        }
        bos.close();
        zipIn.closeEntry();
        // Keys are the string form of the index, such as "1" or "2", pointing at the absolute
        // extracted path.
        result.put(""+currentIndex, filePath);

        // An entry of unknown size here can have a small size in the directory and so be left out
        // of entryCount.
        progress = currentIndex * 100 / Math.max(entryCount, currentIndex);
        notifyProgress(EVENT_UNZIP_PROGRESS, progress);
      } else {
        // if the entry is a directory, make the directory
        File dir = new File(filePath);
        dir.mkdirs();
      }

      entry = zipIn.getNextEntry();
    }

    notifyProgress(EVENT_UNZIP_PROGRESS, 100);
    zipIn.close();
    // Only the archive is deleted; extracted files stay in the cache directory for later use, such
    // as copyFilesToLib.
    zipFileObj.delete();

    return result;
  }

  private void notifyProgress(final String eventName, final int progress) {
    JSObject outData = new JSObject();
    outData.put("progress", progress);
    notifyListeners(eventName, outData);
  }

  /**
   * An entry is rejected if it lies under __MACOSX/, if its size is known and under 20000 bytes,
   * or if its lower-cased name contains none of the listed image extensions. For example,
   * "img/Photo.JPG" of 50000 bytes is kept, while an entry of size -1 passes the size test.
   */
  private boolean isZipEntryInvalid(final ZipEntry entry) {
    if (entry.getName().contains("__MACOSX/")) {
      return true;
    }

    if (entry.getSize() > -1 && entry.getSize() < 20000) {
      return true;
    }

    ArrayList<String> whitelist = new ArrayList<String>();
    whitelist.add(".webp");
    whitelist.add(".png");
    whitelist.add(".jpg");
    whitelist.add(".jpeg");

    String entryName = entry.getName().toLowerCase(Locale.ROOT);
    // An allowed image extension anywhere in the name makes the entry valid, not only at the end.
    boolean invalid = true;
    for (String s : whitelist) {
      if (entryName.contains(s)) {
        invalid = false;
        break;
      }
    }

    return invalid;
  }

  /**
   * Carries the call and archive path into the worker thread. The string passed to execute is not
   * read.
   */
  private class DownloadTask extends AsyncTask<String, Integer, String> {

    String filePath;
    PluginCall call;

    public DownloadTask(final PluginCall call, final String filePath) {
      this.call = call;
      this.filePath = filePath;
    }

    @Override
    protected String doInBackground(String... sUrl) {
      String path = downloadArchive(call, filePath);
      try {
        final JSObject result = unzipArchive(path);
        call.resolve(result);
      } catch(IOException e){
        // A corrupt or unreadable archive surfaces here as an IOException, and the call is
        // rejected with "Failed".
        call.reject("Failed");
      }
      return path;
    }
  }
}
