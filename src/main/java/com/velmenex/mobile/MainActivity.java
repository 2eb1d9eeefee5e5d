/*
 * Activity that owns the game's ChinaUnicomGameCenter: onCreate builds it with this activity, and
 * each later lifecycle callback calls super first, then the game center's matching hook.
 * getAppMetaData is how BaseGameCenter.setupProductCfgURL reads its URL, so meta-data keys in the
 * manifest configure the game center, and the tests set them the same way.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's activity: it creates the game center and hands its lifecycle on to it.
 */
public class MainActivity extends Activity {

    static final String TAG = "MainActivity";

    private ChinaUnicomGameCenter mGameCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so every lifecycle hook and getGameCenter needs onCreate to have run
        // first; the log line queries name, purchase readiness and product count at once.
        mGameCenter = new ChinaUnicomGameCenter(this);
        Log.i(TAG, "game center " + mGameCenter.getName() + " ready: " + mGameCenter.canMakePurchase()
                + ", " + mGameCenter.getProducts().size() + " products");
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGameCenter.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGameCenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameCenter.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGameCenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGameCenter.onDestroy();
    }

    public ChinaUnicomGameCenter getGameCenter() {
        return mGameCenter;
    }

    // the meta-data value as a string, whatever its type; defValue when absent
    public String getAppMetaData(String name, String defValue) {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey(name)) {
                // String.valueOf turns an integer value such as 20001 into "20001"; a key present
                // with a null value gives "null", not defValue.
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getAppMetaData", e);
        }
        return defValue;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getVersionName", e);
            // Gives an empty string when the package can't be found.
            return "";
        }
    }
}
