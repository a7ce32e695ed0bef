/*
 * Runs a GET on the first given URL in the background and keeps the status code and the body,
 * taking the body from the error stream when the status is 400 or above. On the main thread it
 * then copies the outcome into static fields and calls the callback. The statics hold only the
 * latest finished task's values, so tasks run together overwrite one another and the last to
 * finish wins.
 */
package com.sydalio.lib;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL by HTTP GET off the main thread and hands the result to the callback on the main
 * thread. A request that does not complete gives WebCodeResult.getResult() false.
 */
public class WebCode extends AsyncTask<String, Void, WebCode.WebCodeResult> {
    private WebCodeCallback callback;

    public void setCallback(WebCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected WebCodeResult doInBackground(String... urls) {
        WebCodeResult webCodeResult = new WebCodeResult();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                webCodeResult.fetchedStatusCode = connection.getResponseCode();
                // The error stream can be null, and the body then stays empty.
                InputStream inputStream = (webCodeResult.fetchedStatusCode < 400) ? connection.getInputStream() : connection.getErrorStream();
                if (inputStream != null) {
                    webCodeResult.fetchedCode = new String(inputStream.readAllBytes(), "UTF-8");
                    inputStream.close();
                }
                // This is set for error statuses too, so true means an answer arrived, not that it
                // succeeded.
                webCodeResult.fetchedResult = true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
        }
        // After an IOException the result stays false, the code stays empty, and the status keeps
        // whatever was read before the failure.
        return webCodeResult;
    }

    @Override
    protected void onPostExecute(WebCodeResult webCodeResult) {
        // The callers read the result through the static getters, set here on the main thread.
        WebCodeResult.result = webCodeResult.fetchedResult;
        // The statics are filled before the callback runs, so static getters called inside it
        // already see this request.
        WebCodeResult.statusCode = webCodeResult.fetchedStatusCode;
        WebCodeResult.code = webCodeResult.fetchedCode;
        if (callback != null) {
            callback.getResult(webCodeResult);
        }
    }

    public interface WebCodeCallback {
        void getResult(WebCodeResult webCodeResult);
    }

    public static class WebCodeResult {
        private static boolean result;
        private static int statusCode;
        private static String code = "";
        private boolean fetchedResult;
        private int fetchedStatusCode;
        private String fetchedCode = "";

        public static boolean getResult() {
            return result;
        }

        public static int getStatusCode() {
            return statusCode;
        }

        public static String getCode() {
            return code;
        }
    }
}
