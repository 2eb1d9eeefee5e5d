/*
 * Stand-in for the China Unicom pay SDK, which can't be had here: it only lets the game center's
 * code run. It takes no payment: every pay() is answered unpaid (code 2, a failure) on the main
 * thread.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Utils {

    static final String TAG = "UnicomPayStandIn";

    public interface UnipayPayResultListener {
        // code 1: purchased, 3: cancelled, anything else: failed
        void PayResult(String paycode, int code, int flags, String error);
    }

    private static Utils sInstance = new Utils();

    public static Utils getInstances() {
        return sInstance;
    }

    public void initSDK(Context context) {
        Log.i(TAG, "initSDK()");
    }

    public void pay(Context context, final String paycode, String orderid, final UnipayPayResultListener listener) {
        Log.i(TAG, "pay " + paycode + " order " + orderid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(paycode, 2, 0, "not paid");
            }
        });
    }

    public void onPause(Context context) {
        Log.i(TAG, "onPause()");
    }

    public void onResume(Context context) {
        Log.i(TAG, "onResume()");
    }
}
