/*
 * Shared base for platform game centers: it keeps the activity, answers no properties, only logs
 * lifecycle calls and loads the product config. A config comes either from a bundled asset through
 * loadProductCfg, which returns it at once, or from the URL named by app meta-data through
 * queryProducts. That fetch runs on a worker thread and is handed to the subclass's onProductCfg
 * on the main thread. setupProductCfgURL must run before queryProducts; until it does, the URL is
 * empty and queryProducts does nothing. Both paths go through parseProductCfg.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * What game centers share: properties, lifecycle and the product config.
 */
public abstract class BaseGameCenter implements GameCenter {

    static final String TAG = "BaseGameCenter";

    private final Activity mActivity;
    /**
     * Bound to the main looper, so onProductCfg always runs on the main thread, whatever thread
     * did the fetch.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // One fetch at a time, so the configs are applied in the order they were asked for.
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Empty until setupProductCfgURL runs; an empty URL makes queryProducts return without
     * fetching.
     */
    private String mProductCfgURL = "";

    public BaseGameCenter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Default for game centers with no properties: every id is unknown.
     */
    @Override
    public String getProperty(String id) {
        return null;
    }

    @Override
    public boolean hasProperty(String id) {
        return false;
    }

    /**
     * The lifecycle hooks only log here; MainActivity forwards each of its own lifecycle callbacks
     * to them.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Receives, on the main thread, each config that queryProducts fetched; asset configs don't
     * come here, because loadProductCfg returns them to its caller.
     */
    protected abstract void onProductCfg(ProductCfg cfg);

    // null when the asset is missing or unreadable
    protected ProductCfg loadProductCfg(String fileName, Context context) {
        InputStream is = AssetLoader.readFromAsset(fileName, context);
        // An asset that is present but malformed also yields null, from parseProductCfg; the
        // config's mSource is the file name.
        return is == null ? null : parseProductCfg(is, fileName);
    }

    protected void setProductCfgSource(String source) {
        // Only logs; queryProducts calls it with the URL just before onProductCfg.
        Log.i(TAG, "products from " + source);
    }

    protected void setupProductCfgURL(String metaDataName) {
        // The activity must be a MainActivity or the cast throws ClassCastException; a missing
        // meta-data key leaves the URL empty.
        mProductCfgURL = ((MainActivity) mActivity).getAppMetaData(metaDataName, "");
    }

    protected String getProductCfgURL() {
        return mProductCfgURL;
    }

    // A config read in full from the URL replaces the current one on the main thread.
    protected void queryProducts() {
        // Read once, so a later setupProductCfgURL doesn't change a fetch that is already queued.
        final String url = mProductCfgURL;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ProductCfg cfg = null;
                try {
                    cfg = parseProductCfg(new URL(url).openStream(), url);
                } catch (IOException e) {
                    Log.w(TAG, "query products failed: " + url, e);
                }
                final ProductCfg result = cfg;
                // A failed or malformed fetch posts nothing, so the subclass keeps its current
                // config.
                if (result != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setProductCfgSource(result.mSource);
                            onProductCfg(result);
                        }
                    });
                }
            }
        });
    }

    // <products provider=".." appName=".."><product id=".." price=".." .../></products>; null when
    // it is not well formed or a number does not parse
    private static ProductCfg parseProductCfg(InputStream is, String source) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            ProductCfg cfg = new ProductCfg();
            cfg.mSource = source;
            // Visits every start tag anywhere in the document without checking nesting: a product
            // element outside products is still taken, and a second products element overwrites
            // provider and appName.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("products")) {
                    cfg.mProvider = parser.getAttributeValue(null, "provider");
                    cfg.mAppName = parser.getAttributeValue(null, "appName");
                } else if (parser.getName().equals("product")) {
                    ProductConfig p = new ProductConfig();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Every attribute goes into extras first, so the typed fields below are
                        // read from it and unknown attributes stay available.
                        p.extras.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // id stays null when the element has none.
                    p.id = p.extras.get("id");
                    p.payCode = p.extras.getOrDefault("payCode", "");
                    // price is the only required attribute: when it is missing, parseDouble(null)
                    // throws and the whole config becomes null. For id="gem" price="1" the product
                    // gets price 1.0, amount 0, priority 0 and empty strings for the rest.
                    p.price = Double.parseDouble(p.extras.get("price"));
                    p.description = p.extras.getOrDefault("description", "");
                    p.amount = Integer.parseInt(p.extras.getOrDefault("amount", "0"));
                    p.currency = p.extras.getOrDefault("currency", "");
                    p.priority = Integer.parseInt(p.extras.getOrDefault("priority", "0"));
                    p.ext1 = p.extras.getOrDefault("ext1", "");
                    p.ext2 = p.extras.getOrDefault("ext2", "");
                    cfg.mProducts.add(p);
                }
            }
            is.close();
            return cfg;
        } catch (Exception e) {
            Log.w(TAG, "bad product config: " + source, e);
            return null;
        }
    }
}
