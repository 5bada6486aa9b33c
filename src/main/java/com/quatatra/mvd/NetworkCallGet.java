/*
 * Performs one HTTP GET on a background thread and passes the body text to a callback on the UI
 * thread. An IO error and a non-success status both reach the callback as the same JSON "check
 * your internet connection" string, so the callback is never given null.
 */
package com.quatatra.mvd;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkCallGet extends AsyncTask<String, Void, String> {
    private NetworkCallGet.OnGetTaskComplete onGetTaskComplete;
    public NetworkCallGet(Context context, OnGetTaskComplete onGetTaskComplete) {
        this.onGetTaskComplete = onGetTaskComplete;
    }


    /**
     * Only strings[0] is fetched; the connect timeout is three seconds, and try-with-resources
     * closes the response.
     */
    @Override
    protected String doInBackground(String... strings) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(3, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url(strings[0])
                .build();

        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status yields null here, which onPostExecute replaces with the error JSON.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return "{\"status\":\"false\",\"data\":\"Check your internet connection please.\"}";


        }
    }

    /**
     * An IllegalArgumentException thrown by the callback is swallowed here.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            if (result == null) {
                result = "{\"status\":\"false\",\"data\":\"Check your internet connection please.\"}";
        }

        onGetTaskComplete.onGetCallResult(result);
        } catch (IllegalArgumentException e) {

        }


    }

    public interface OnGetTaskComplete {
        /**
         * The network call has finished.
         * @param result is the result of the call.

         */
        void onGetCallResult(String result);
    }
}
