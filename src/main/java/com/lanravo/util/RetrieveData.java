/*
 * One-shot AsyncTask: execute with a URL reads the whole response body in the background, and the
 * result goes to the listener set beforehand. Only the first URL passed is used.
 */
package com.lanravo.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the text at a URL off the main thread and hands it to the listener on the main thread.
 * A failed fetch hands back an empty string, so the listener's parse error path runs.
 */
public class RetrieveData extends AsyncTask<String, Void, String> {

    public interface JsonGetterListener {
        void onJsonStringRetrieved(String jsonString);
    }

    private JsonGetterListener mListener;

    public void setListener(JsonGetterListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Declared outside the try, so finally can disconnect it on both the success and the
        // failure path.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4 KB chunks into memory until the stream ends.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Timber.e(e, "Could not retrieve %s", urls[0]);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // With no listener set, the result is dropped.
        if (mListener != null) {
            mListener.onJsonStringRetrieved(result);
        }
    }
}
