/*
 * Opens a file from the app's packaged assets as a stream that the caller must close; every
 * IOException becomes null, which loadProductCfg checks for.
 */
package com.velmenex.mobile;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    // null when the package has no such asset
    public static InputStream readFromAsset(String fileName, Context context) {
        try {
            return context.getAssets().open(fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
