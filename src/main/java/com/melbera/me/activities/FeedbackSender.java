/*
 * Posts one feedback message to a contact endpoint as a JSON body with email and message fields,
 * after recording a feedback event. It runs on the worker thread started by FeedbackListener,
 * because Android does not allow network I/O on the main thread.
 */
package com.melbera.me.activities;

import android.util.Log;

import com.melbera.me.MyPaletteApp;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class FeedbackSender implements Runnable {
    final FeedbackListener listener;
    final String message;

    FeedbackSender(FeedbackListener listener, String feedback) {
        this.listener = listener;
        message = feedback;
    }

    @Override
    public void run() {

        // Declared outside the try so that finally can disconnect it, but only if the connection
        // was actually opened.
        HttpURLConnection connection = null;

        try {
            ((MyPaletteApp) listener.activity.getApplication()).trackEvent("action", "feedback");

            URL url = new URL("https://api.example/contactUs");
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            JSONObject json = new JSONObject();
            json.put("email", "feedback@app.example");
            json.put("message", message);

            Log.i(PaletteActivity.TAG, "Sending feedback: " + json.toString());

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(json.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // getResponseCode finishes the request and waits for the server; the status is only
            // logged and nothing else uses it.
            Log.i(PaletteActivity.TAG, "Send feedback response: " + connection.getResponseCode());

        } catch (Exception ex) {
            // Any failure, whether URL, JSON, I/O or a bad response, ends up here and is only
            // printed, with no retry.
            ex.printStackTrace();
        } finally {

            if (connection != null) {

                try {
                    connection.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }
}
