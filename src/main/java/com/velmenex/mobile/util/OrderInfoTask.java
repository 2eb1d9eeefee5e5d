/*
 * Sends one order as a form POST on its own thread and reports the outcome once, through
 * OrderInfoListener, on the main thread. doRequest encodes the params, and the worker thread reads
 * the whole reply and posts it to finish; doCancel calls finish directly. finish lays the reply's
 * JSON keys over the same params map and wraps that map in an OrderInfo. A task is single-use:
 * once it has finished, later replies and cancels are ignored.
 */
package com.velmenex.mobile.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an order off the main thread; the listener hears once, on the main thread: null when the
 * request failed, the reply was no JSON object or the task was cancelled.
 */
public class OrderInfoTask {

    static final String TAG = "OrderInfoTask";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Map<String, String> mParams;
    private OrderInfoListener mListener;
    /**
     * Set by the first finish. It isn't synchronized, so it relies on every finish running on the
     * main thread, which holds for the reply path and for doCancel when it is called from there.
     */
    private boolean mDone;

    public static OrderInfoTask newInstance() {
        return new OrderInfoTask();
    }

    public void doRequest(Context context, final String url, Map<String, String> params, Object data,
            OrderInfoListener listener) {
        // The map is kept, not copied: finish later writes the reply into it.
        mParams = params;
        mListener = listener;
        // The body is encoded now: the caller may go on changing the map.
        final StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String value = e.getValue() == null ? "" : e.getValue();
            // Keys and values are percent-encoded with Uri.encode, and a null value sends "key=";
            // for example {order_id=a b, price=6} gives order_id=a%20b&price=6, in the map's
            // iteration order.
            body.append(body.length() > 0 ? "&" : "").append(Uri.encode(e.getKey())).append('=').append(Uri.encode(value));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    // \A makes the whole stream one token. An empty reply throws
                    // NoSuchElementException, and a non-2xx status makes getInputStream throw;
                    // both end as a null reply.
                    reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                } catch (Exception e) {
                    Log.w(TAG, "order request failed: " + url, e);
                }
                final String result = reply;
                // Posting moves finish onto the main thread, where the listener is promised its
                // call.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(result);
                    }
                });
            }
        }).start();
    }

    public void doCancel() {
        Log.i(TAG, "doCancel()");
        // Runs finish on the caller's thread; a reply that arrives afterwards finds mDone set and
        // is dropped.
        finish(null);
    }

    private void finish(String reply) {
        if (mDone) {
            return;
        }
        mDone = true;
        OrderInfo info = null;
        if (reply != null) {
            try {
                JSONObject json = new JSONObject(reply);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Reply values overwrite posted ones with the same key in the caller's map. A
                    // JSON error partway leaves the keys already copied in place, while info stays
                    // null.
                    mParams.put(key, json.getString(key));
                }
                info = new OrderInfo(mParams);
            } catch (JSONException e) {
                Log.w(TAG, "bad order reply: " + reply, e);
            }
        }
        // Reached exactly once per task, with null for a failed request, a cancel or a reply that
        // isn't a JSON object.
        mListener.onGotOrderInfo(info);
    }
}
