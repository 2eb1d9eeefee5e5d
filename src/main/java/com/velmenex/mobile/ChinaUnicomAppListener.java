/*
 * Starts the Unicom pay SDK for an activity through its shared Utils instance, logging first.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.util.Log;

import com.unicom.dcLoader.Utils;

public class ChinaUnicomAppListener {

    static final String TAG = "ChinaUnicomAppListener";

    public static void initPaySDK(Activity activity) {
        Log.i(TAG, "initPaySDK()");
        Utils.getInstances().initSDK(activity);
    }
}
