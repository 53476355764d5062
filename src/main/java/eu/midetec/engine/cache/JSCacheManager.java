/*
 * Keeps files under one working directory: it writes strings, JSON and raw bytes there, reads them
 * back as text, JSON or bitmaps, copies bundled assets into it and downloads remote files into it
 * over HTTP(S). A single shared instance holds the asset manager and the directory, so init must
 * run before any path-based method. Downloads run on a new thread that buffers the whole body in
 * memory and then hands it to writeToFile, which refuses any path whose canonical form leaves the
 * working directory. One download variant blocks the caller for a bounded time and returns a
 * boolean; the other returns at once and reports through OnFileDownloaded.
 */
package eu.midetec.engine.cache;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.midetec.engine.api.TLSEnabledSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JSCacheManager {

    /**
     * Parent for every fileName argument; null until init is called.
     */
    private File workingDirectory;
    private AssetManager assetManager;
    /**
     * Created on the first call to sharedInstance and then reused, so every caller shares the same
     * directory and asset manager.
     */
    private static JSCacheManager sharedInstance = null;



    /**
     * Private so instances come only from sharedInstance.
     */
    private JSCacheManager() {
    }

    public static JSCacheManager sharedInstance() {
        if (sharedInstance == null) sharedInstance = new JSCacheManager();
        return sharedInstance;
    }



    /**
     * Calling init again points all later calls at the new directory; files written earlier stay
     * where they were.
     */
    public void init(AssetManager am, File directory) {
        assetManager = am;
        workingDirectory = directory;
    }

    /**
     * mkdirs also returns false when the directory already exists, so false does not mean the
     * directory is missing.
     */
    public boolean createDirectoryIfNeeded(String fileName) {
        File file = new File(workingDirectory, fileName);
        boolean success = file.mkdirs();
        return success;
    }

    /**
     * Also true when the name refers to a directory.
     */
    public boolean fileExists(String fileName) {
        File file = new File(workingDirectory, fileName);
        return file.exists();
    }

    /**
     * Returns true only when the file was written within the wait. A failed download, or one
     * still running when the wait ends, returns false.
     */
    public boolean nAdownloadFile(String requestStr, final String fileName, final int timeout) {
        // An empty name returns at once, before any network activity.
        if (fileName.isEmpty()) return false;

        Thread thread = null;
        // A one-element array lets the anonymous Runnable set the result, since captured locals
        // must be effectively final.
        final boolean[] written = {false};

        try {

            // Sets the process-wide default, so this connection and any HttpsURLConnection created
            // later in the process use this factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL requestUrl = new URL(requestStr);
            Timber.e("Request: %s", requestUrl.toString());

            // openConnection does not contact the server yet; the request starts at connect() on
            // the worker thread.
            final HttpURLConnection connection_final = (HttpURLConnection) requestUrl.openConnection();

            // The timeout is in milliseconds and applies to connecting and to each read
            // separately, so a slow but steady transfer can last longer than it.
            connection_final.setConnectTimeout(timeout);
            connection_final.setReadTimeout(timeout);

            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Connect or read errors, including an HTTP error status that makes
                        // getInputStream throw, are logged below and leave written[0] false.
                        connection_final.connect();

                        // The whole body is held in memory and written only after the stream ends,
                        // so a broken transfer writes nothing to disk.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        BufferedInputStream inb = new BufferedInputStream(connection_final.getInputStream());
                        byte[] buffer = new byte[1024];

                        int len = 0;
                        while ((len = inb.read(buffer)) > -1) out.write(buffer, 0, len);


                        written[0] = writeToFile(fileName, out.toByteArray());

                    } catch (Exception e) {
                        Timber.e("EXCEPTION: %s", e.toString());
                    } finally {
                        connection_final.disconnect();
                    }
                }
            });


            thread.start();


        } catch (IOException e) {
            // A malformed URL lands here as well; thread then stays null, the join is skipped and
            // the method returns false.
            Timber.e("IO EXCEPTION: %s", e.toString());
        }


        // Wait for the download a bit longer than the connect timeout
        if (thread != null) {
            try {
                // With a timeout of 3000 this waits at most 3250 ms; if the thread is still
                // running the method returns false, but the thread keeps going and may still write
                // the file afterwards.
                thread.join(timeout + 250);
            } catch (InterruptedException e) {
                Timber.e("Downloading thread has been interrupted! File: %s", fileName);
                // The worker thread is not stopped and may still finish the download.
                return false;
            }
        }



        // After a completed join the worker's write is visible here; after a timed-out join the
        // value may still be false.
        return written[0];
    }

    /**
     * Asynchronous variant with fixed 3000 ms timeouts; it returns right away and the delegate is
     * invoked on the worker thread, not the caller's. With a malformed URL the delegate is never
     * called.
     */
    public void downloadFile(String requestStr, final String fileName, final OnFileDownloaded delegate) {
        if (fileName.isEmpty()  ) return;

        try {

            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSEnabledSocketFactory());
            URL requestUrl = new URL(requestStr);
            Timber.e("Request: %s", requestUrl.toString());

            final HttpURLConnection connection_final = (HttpURLConnection) requestUrl.openConnection();

            connection_final.setConnectTimeout(3000);
            connection_final.setReadTimeout(3000);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        connection_final.connect();

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        BufferedInputStream inb = new BufferedInputStream(connection_final.getInputStream());
                        byte[] buffer = new byte[1024];

                        int len = 0;
                        while ((len = inb.read(buffer)) > -1) out.write(buffer, 0, len);


                        if (writeToFile(fileName, out.toByteArray())) {
                            if (delegate != null) delegate.onFileDownloaded(true);
                            // Returning here skips the failure callback below; the finally block
                            // still disconnects.
                            return;
                        }

                    } catch (Exception e) {
                        Timber.e("EXCEPTION: %s", e.toString());
                    } finally {
                        connection_final.disconnect();
                    }


                    // Reached when writeToFile returned false or any exception was caught.
                    if (delegate != null) delegate.onFileDownloaded(false);


                }
            }).start();


        } catch (IOException e) {
            Timber.e("IO EXCEPTION: %s", e.toString());
            return;
        }


    }


    /**
     * The JSON overloads serialize with toString and then go through the UTF-8 string overload.
     */
    public boolean writeToFile(String fName, JsonObject json) {
        return writeToFile(fName, json.toString());
    }

    public boolean writeToFile(String fName, JsonArray json) {
        return writeToFile(fName, json.toString());
    }

    public boolean writeToFile(String fName, String content) {
        return writeToFile(fName, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces any existing file completely; returns false if the path leaves the working
     * directory or any IOException occurs.
     */
    public boolean writeToFile(String fileName, byte[] content) {

        try {

            File file = new File(workingDirectory, fileName);
            // Checked before creating parent directories, so a name such as "../x" creates nothing
            // outside the working directory.
            if (!isInsideWorkingDirectory(file)) {
                Timber.e("File outside of working directory: %s", fileName);
                return false;
            }

            File p = file.getParentFile();
            if (!p.exists()) {
                if (!p.mkdirs()) {
                    // Failure only logs; the FileOutputStream below then throws and the method
                    // returns false.
                    Timber.e("Couldn't create dir: %s", p);
                }
            }

            FileOutputStream fOut = new FileOutputStream(file);

            // The bytes are copied as they are, so downloaded binary files stay intact.
            fOut.write(content);
            fOut.close();
            return true;
        } catch (IOException ex) {
            Timber.e("Unable to write in file (%s): %s", fileName, ex.toString());
        }

        return false;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The appended
     * separator stops a sibling matching by prefix: with base "/data/cache", "/data/cache2/a"
     * fails because it does not start with "/data/cache/", and the directory itself fails too.
     */
    private boolean isInsideWorkingDirectory(File file) throws IOException {
        // A null working directory makes the process's current directory the base.
        File base = workingDirectory != null ? workingDirectory : new File("");
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Any read, parse or non-object root error is logged and yields null.
     */
    public JsonObject readFileAsJsonObject(String fileName) {
        try {
            String jsonContent = readFile(fileName);
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(jsonContent);

            return element.getAsJsonObject();
        } catch (Exception e) {
            Timber.e("Json from file (%s) error: %s", fileName, e.toString());
        }

        return null;
    }

    /**
     * Same as readFileAsJsonObject, but the root must be a JSON array.
     */
    public JsonArray readFileAsJsonArray(String fileName) {
        try {
            String jsonContent = readFile(fileName);
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(jsonContent);

            return element.getAsJsonArray();
        } catch (Exception e) {
            Timber.e("Json from file (%s) error: %s", fileName, e.toString());
        }

        return null;
    }

    /**
     * Decodes the file as UTF-8 one character at a time. A missing or unreadable file gives an
     * empty string, so callers cannot tell it from an empty file; an error midway returns what was
     * read so far.
     */
    public String readFile(String fileName) {

        StringBuilder builder = new StringBuilder();

        try {

            File file = new File(workingDirectory, fileName);

            FileInputStream fin = new FileInputStream(file);
            InputStreamReader inputReader = new InputStreamReader(fin, "UTF-8"); // transform FileInputStream into InputStreamReader;

            BufferedReader bufferedInputReader = new BufferedReader(inputReader);

            int readedChar = bufferedInputReader.read(); // read char by char

            while (readedChar > -1) { // if there is one more char in the buffer
                builder.append((char) readedChar); // append it at the end of `builder`
                readedChar = bufferedInputReader.read(); // read one more time
            }
            bufferedInputReader.close();

        } catch (IOException ex) {
            Timber.e( "Unable to read from file (%s): %s", fileName, ex.toString() );
        }

        return builder.toString();
    }

    /**
     * Only builds the path; the file need not exist.
     */
    public File getFileObject(final String fileName) {

        File file = new File(workingDirectory, fileName);
        return file;

    }


    /**
     * An existing file is never overwritten, so earlier downloads or edits survive.
     */
    public void loadFromAssetsIfNeeded(final String fileName, final String resource) {
        if (!fileExists(fileName)) {
            loadFromAssets(fileName, resource);
        } else {
            Timber.e("FILE ALREADY EXISTS: " + fileName);
        }
    }

    /**
     * Always overwrites fileName with the asset at path resource; errors are only logged.
     */
    public void loadFromAssets(final String fileName, final String resource) {

        try {

            InputStream inputStream = assetManager.open(resource);
            File file = new File(workingDirectory, fileName);

            File p = file.getParentFile();
            if (!p.exists()) {
                if (!p.mkdirs()) {
                    Timber.e("Couldn't create dir: %s", p);
                }
            }


            FileOutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();


        } catch (IOException e) {
            Timber.e("Loading file from assets error: %s", e.toString());
        }

    }

    /**
     * BitmapFactory.decodeFile returns null when the data cannot be decoded, so null covers both a
     * missing file and an unreadable image.
     */
    public Bitmap readFileAsBitmap(String fileName) {
        if(!fileExists(fileName)) {
            return null;
        }
        return BitmapFactory.decodeFile(workingDirectory + "/" + fileName);
    }


    /****************************
     *
     * Delegates
     *
     ****************************/

    public interface OnFileDownloaded {
        /**
         * true only when the downloaded bytes were written to the file.
         */
        public void onFileDownloaded(boolean downloaded);
    }
}
