/*
 * Connects a game's purchase flow to the China Unicom payment SDK (`Utils` from
 * `com.unicom.dcLoader`) behind the `GameCenter` interface. The constructor resolves the channel
 * and calls `initPlatform`, which loads the product config, reads app meta-data and initializes
 * the pay SDK. `purchase` resolves the product, stores it in the single `mPayment` slot and starts
 * the SDK payment. It does this either directly through `buy` or, when an order URL is configured,
 * after `order` posts the order and `onGotOrderInfo` receives the reply. The SDK callback maps its
 * result code to a status for the listener and frees the slot, so only one payment can be in
 * flight at a time.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velmenex.mobile.ui.ProgressHUD;
import com.velmenex.mobile.ui.ProgressUtil;
import com.velmenex.mobile.util.Base64Helper;
import com.velmenex.mobile.util.OrderInfo;
import com.velmenex.mobile.util.OrderInfoListener;
import com.velmenex.mobile.util.OrderInfoTask;
import com.unicom.dcLoader.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `OrderInfoListener` so that `order` can pass itself to `OrderInfoTask` and get the
 * server reply in `onGotOrderInfo`.
 */
public class ChinaUnicomGameCenter extends BaseGameCenter implements OrderInfoListener {

    static final String TAG = "ChinaUnicomGameCenter";
    /**
     * Asset whose trimmed text, when non-empty, overrides the `CUChannel` meta-data value as the
     * channel.
     */
    private static final String CHANNEL_FILE = "premessable.txt";

    private MainActivity mActivity;
    /**
     * The thread that built this object; `initPlatform` does nothing when called from any other
     * thread.
     */
    private Thread mMainThread;
    /**
     * Set at the start of `initPlatform`, so later calls skip setup; `mInited` becomes true only
     * after the SDK init call returns.
     */
    private boolean mPlatformInited;
    private boolean mInited;
    private String mAppName;
    private String mChannel;
    private String mCompanyName;

    private String mAppId;
    private String mAppKey;
    private String mOrderURL;
    private String mNotifyURL;

    private ArrayList<ProductConfig> mProducts;

    private boolean mLoggedIn = false;
    /**
     * Pending payment; while non-null, `purchase` refuses new requests until `onPayResult`,
     * `clearPendingPayment` or a failed order clears it.
     */
    private GameCenter.Payment mPayment = null;
    private GameCenter.Listener mListener;

    private OrderInfoTask mOrderInfoTask;
    private ProgressHUD mProgressHUD;

    public ChinaUnicomGameCenter(Activity activity) {
        super(activity);

        // Must be recorded before `initPlatform` runs below, otherwise its thread check would make
        // the constructor's call a no-op.
        mMainThread = Thread.currentThread();
        mPlatformInited = false;
        mInited = false;
        mProducts = new ArrayList<ProductConfig>();
        mChannel = "";
        mCompanyName = "";
        mAppName = "";

        mActivity = (MainActivity) activity;

        mChannel = mActivity.getAppMetaData("CUChannel", "");
        // Meta-data gives the default channel; a non-empty channel asset file wins over it.
        String channel = loadChannelId(mActivity);
        if (!TextUtils.isEmpty(channel)) {
            mChannel = channel;
        }

        initPlatform();
    }

    @Override
    public boolean isAvailabe() {
        return true;
    }

    @Override
    public String getName() {
        return "ChinaUnicom";
    }

    @Override
    public int getFeatures() {
        return 16;
    }

    void initPlatform() {
        // Calls from other threads leave `mInited` false, so `purchase` on such a thread returns
        // false until init has happened on the main thread.
        if (Thread.currentThread() != mMainThread) {
            return;
        }
        // The flag is set before any setup work, so a repeat or nested call returns at once
        // instead of loading the config twice.
        if (mPlatformInited) {
            return;
        } else {
            mPlatformInited = true;
        }

        // Loaded before the meta-data reads: `onProductCfg` may set `mCompanyName` from the
        // config, which then only acts as the default that a `CUCompanyName` meta-data entry
        // overrides.
        load("CUProductCfg.xml", mActivity);

        mAppId = mActivity.getAppMetaData("CUAppId", "");
        // Removes every "cu" substring, e.g. "cu12345" becomes "12345".
        mAppId = mAppId.replace("cu", "");
        mCompanyName = mActivity.getAppMetaData("CUCompanyName", mCompanyName);
        mOrderURL = mActivity.getAppMetaData("CUOrderURL", "");
        mNotifyURL = mActivity.getAppMetaData("CUNotifyURL", "");

        setupProductCfgURL("CUCfgURL");

        Log.i(TAG, "AppId: " + mAppId);
        Log.i(TAG, "AppKey: " + mAppKey);
        Log.i(TAG, "NotifyURL: " + mNotifyURL);
        Log.i(TAG, "ConfigURL: " + getProductCfgURL());

        // The application label is used only when the config supplied no app name.
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = mActivity.getText(mActivity.getApplicationInfo().labelRes).toString();
        }

        ChinaUnicomAppListener.initPaySDK(mActivity);

        // Set only after the SDK is initialized, so `canMakePurchase` and `purchase` require a
        // completed setup.
        mInited = true;

        queryProducts();

    }

    @Override
    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    @Override
    public boolean login() {
        Log.i(TAG, "login()");
        // Run for its side effect of triggering setup; the method returns false whether or not
        // init succeeded.
        initPlatform();
        if (!mInited) {
            return false;
        }
        return false;
    }

    @Override
    public boolean logout() {
        Log.i(TAG, "logout()");
        initPlatform();
        if (!mInited) {
            return false;
        }
        return false;
    }

    @Override
    public boolean switchAccount() {
        Log.i(TAG, "switchAccount()");
        logout();
        // The result is `login`'s, which is false in every case.
        return login();
    }

    @Override
    public String getSessionId() {
        initPlatform();
        return "";
    }

    @Override
    public String getAuthToken() {
        initPlatform();
        if (!mLoggedIn) {
            return "";
        }
        return "";
    }

    @Override
    public String getUserName() {
        initPlatform();
        if (!mLoggedIn) {
            return "";
        }
        return "";
    }

    @Override
    public String getUserId() {
        initPlatform();
        if (!mLoggedIn) {
            return "";
        }
        return "";
    }

    @Override
    public String getUserTag() {
        return "CU";
    }

    @Override
    public boolean show(String what) {
        initPlatform();
        if (!mLoggedIn) {
            return false;
        }
        return false;
    }

    @Override
    public boolean hide(String what) {
        initPlatform();
        return false;
    }

    @Override
    public void setListener(GameCenter.Listener listener) {
        mListener = listener;
    }

    @Override
    public String generateOrderId() {
        // A UUID without dashes is 32 hex characters; the first 24 are kept, so a UUID beginning
        // "3f2a..." yields a 24-character id beginning "3f2a".
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    @Override
    public boolean recharge(GameCenter.RechargeArgs args) {
        initPlatform();
        return false;
    }

    @Override
    public boolean canMakePurchase() {
        return mPlatformInited && mInited;
    }

    @Override
    public List<GameCenter.Product> getProducts() {
        ArrayList<GameCenter.Product> products = new ArrayList<GameCenter.Product>();
        // Each config entry becomes one `Product`; the numeric amount is carried as text in
        // `detail`, e.g. amount 60 gives "60".
        for (ProductConfig cfg : mProducts) {
            GameCenter.Product p = new GameCenter.Product();
            p.identifier = cfg.id;
            p.price = cfg.price;
            p.description = cfg.description;
            p.detail = String.valueOf(cfg.amount);
            p.currency = cfg.currency;
            p.source = getName();
            p.features = getPurchaseFeatures();
            p.priority = cfg.priority;
            p.ext1 = cfg.ext1;
            p.ext2 = cfg.ext2;
            products.add(p);
        }
        return products;
    }

    /**
     * Only `paycode` and `orderid` reach the SDK call; the outcome arrives asynchronously in the
     * result listener below.
     */
    private void buy(String mode, String paycode, String desc, String price, String orderid, String userId) {

        Utils.UnipayPayResultListener payResultListener = new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String paycode, int code, int flags, String error) {
                // code 1: purchased, 3: canceled, anything else: failed
                Log.i(TAG, String.format("Paycode %s flags %d error %s", paycode, flags, error));
                // `onPayResult` clears `mPayment` before notifying, and `onLeave` follows for
                // every outcome, so the listener gets a pay callback then a leave callback.
                switch (code){
                    case 1:
                        onPayResult(0);
                        break;
                    case 3:
                        onPayResult(-1);
                        break;
                    default:
                        onPayResult(1);
                        break;
                }
                onLeave();
            }
        };

        Utils.getInstances().pay(mActivity, paycode, orderid, payResultListener);
    }

    private void onLeave() {
        if (mListener != null) {
            mListener.onLeave(mActivity, this);
        }
    }

    /**
     * Statuses used in this class are 0 for success, -1 for canceled and 1 for failure; the
     * pending slot is freed before the listener runs, so the listener may start a new purchase.
     */
    public void onPayResult(int status) {
        mPayment = null;
        if (mListener != null) {
            mListener.onPay(mActivity, this, status);
        }
    }

    /**
     * Reports failure for a still-pending payment so the listener is not left waiting, then frees
     * the slot.
     */
    public void clearPendingPayment() {
        if (mPayment != null) {
            onPayResult(1);
        }
        mPayment = null;
    }

    @Override
    public boolean purchase(GameCenter.Payment payment) {
        if (payment == null || payment.identifier == null) {
            return false;
        }
        
        initPlatform();
        if (!mInited) {
            return false;
        }

        // Only one payment may be in progress; a second call is refused without touching the
        // first.
        if (mPayment != null) {
            return false;
        }

        String paycode = payment.identifier;
        String price = "";
        String desc = "";
        String mode = "online";
        // There is no break, so if several configs share an id the last match sets paycode, price,
        // description and mode; the payment identifier stays the paycode unless a config gives its
        // own.
        for (ProductConfig cfg : mProducts) {
            if (cfg.id.equals(payment.identifier)) {
                if (!cfg.payCode.isEmpty()) {
                    paycode = cfg.payCode;
                }
                price = String.valueOf(cfg.price);
                desc = cfg.description;
                if (cfg.extras.containsKey("mode")) {
                    mode = cfg.extras.get("mode");
                }
            }
        }
        // An empty price means no config entry matched, so unknown products are refused before any
        // state changes.
        if (TextUtils.isEmpty(price)) {
            return false;
        }

        String orderid = generateOrderId();
        Log.i(TAG, "purchase: " + payment.identifier + " " +price);

        // URL-safe Base64 of a JSON object with id, uid, zid and the optional desc; it stays empty
        // if building the JSON throws.
        String data = "";
        {
            JSONObject json = new JSONObject();
            try {
                json.put("id", payment.identifier);
                json.put("uid", payment.userId);
                json.put("zid", payment.zoneId);
                if (!TextUtils.isEmpty(payment.description)) {
                    json.put("desc", payment.description);
                }
                data = Base64Helper.base64URLEncode(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The slot is taken before either path starts, so a second `purchase` during ordering or
        // paying is refused.
        mPayment = payment;
        // Without a `CUOrderURL` the SDK is called at once; otherwise the order is posted first
        // and `buy` runs from `onGotOrderInfo`.
        if (TextUtils.isEmpty(mOrderURL)) {
            buy(mode, paycode, desc, price, orderid, payment.userId);
        } else {
            order(orderid, mode, paycode, price, desc, data, payment);
        }

        // True means the payment flow was started, not that it succeeded; the result comes through
        // the listener.
        return true;
    }

    @Override
    public int getPurchaseFeatures() {
        return 6;
    }

    @Override
    public String getProperty(String id) {
        // `id` must be non-null, since `equals` is called on it.
        if (id.equals("Channel")) {
            return mChannel;
        }
        return super.getProperty(id);
    }

    @Override
    public boolean hasProperty(String id) {
        if (id.equals("Channel")) {
            return true;
        }
        return super.hasProperty(id);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // SDK lifecycle calls are forwarded only once `initPlatform` has begun setup.
        if (mPlatformInited) {
            Utils.getInstances().onPause(mActivity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlatformInited) {
            Utils.getInstances().onResume(mActivity);
        }
        queryProducts();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns whether a config was found; when none is, the current products and names are kept.
     */
    private boolean load(String fileName, Context context) {
        ProductCfg cfg = loadProductCfg(fileName, context);
        if (cfg != null) {
            setProductCfgSource(cfg.mSource);
            onProductCfg(cfg);
            return true;
        }
        return false;
    }

    @Override
    protected void onProductCfg(ProductCfg cfg) {
        if (cfg != null) {
            // Replaces the product list as a whole; provider and app name are only overwritten by
            // non-empty values.
            mProducts = cfg.mProducts;
            if (!TextUtils.isEmpty(cfg.mProvider)) {
                mCompanyName = cfg.mProvider;
            }
            if (!TextUtils.isEmpty(cfg.mAppName)) {
                mAppName = cfg.mAppName;
            }
        }
    }

    /**
     * Reads an asset line by line while the reader reports ready and joins the lines with no
     * separator, so "ab" and "cd" give "abcd". Returns null when the asset is absent or a read
     * fails.
     */
    public static String getResFileContent(String fname, Context context) {
        String content = null;
        final InputStream is = AssetLoader.readFromAsset(fname, context);
        if (is != null) {
            StringBuilder buf = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            try {
                while (in.ready()) {
                    String s = in.readLine();
                    buf.append(s);
                }
                in.close();
            } catch (IOException e) {
                return content;
            }
            content = buf.toString().trim();
        }
        return content;
    }

    public static String loadChannelId(Context context) {
        return getResFileContent(CHANNEL_FILE, context);
    }

    /**
     * Falls back to a fixed string when no local address or fewer than four address bytes are
     * available.
     */
    private String getIpAddress() {
        InetAddress inetAddress = NetworkInfoHelper.getLocalInetAddress();
        if (inetAddress == null) {
            return  "010203040506";
        }

        byte[] ipv4 = inetAddress.getAddress();
        if ((ipv4 == null) || (ipv4.length < 4)) {
            return "010203040506";
        }

        return String.format(Locale.US, "%03d%03d%03d%03d", ipv4[3] & 0xff, ipv4[2] & 0xff, ipv4[1] & 0xff, ipv4[0] & 0xff);
    }

    protected void order(String orderId, String mode, String paycode, String price, String desc, String extra, GameCenter.Payment payment) {
        Log.i(TAG, String.format("OrderId: %s", orderId));
        mOrderInfoTask = OrderInfoTask.newInstance();
        // Cancelling the progress dialog cancels the running order request.
        mProgressHUD = ProgressUtil.show(mActivity, com.velmenex.mobile.chinaunicom.base.R.string.cu_ordering, false,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mOrderInfoTask != null) {
                            mOrderInfoTask.doCancel();
                        }
                    }
                });

        Date dt = new Date();
        // A 14-digit local timestamp from year down to second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String orderTime = sdf.format(dt);

        String macaddr = NetworkInfoHelper.getMacAddress();
        if (TextUtils.isEmpty(macaddr)) {
            macaddr = "";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", payment.identifier);
        params.put("order_id", orderId);
        params.put("service_id", paycode);
        params.put("price", price);
        params.put("desc", desc);
        params.put("provider", mCompanyName);
        params.put("user_id", payment.userId);
        // Colons are stripped here, while the imei field below gets the same value unchanged.
        params.put("macaddr", macaddr.replace(":", ""));
        params.put("ipaddr", getIpAddress());
        params.put("app_id", mAppId);
        params.put("channel_id", mChannel);
        params.put("imei", macaddr);
        params.put("order_time", orderTime);
        params.put("app_name", mAppName);
        params.put("app_version", mActivity.getVersionName());
        params.put("data", extra);

        mOrderInfoTask.doRequest(mActivity, mOrderURL, params, payment, this);

        params.put("mode", mode);

    }

    @Override
    public void onGotOrderInfo(OrderInfo info) {
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }
        mProgressHUD = null;
        mOrderInfoTask = null;
        if (info == null) {
            mPayment = null;
            if (mListener != null) {
                mListener.onPay(mActivity, this, 1);
            }
            if (mListener != null) {
                mListener.onLeave(mActivity, this);
            }
            Toast.makeText(mActivity, com.velmenex.mobile.chinaunicom.base.R.string.cu_order_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = info.getParams();
        // Pays with the fields returned by the order server rather than the local values;
        // `order_id` fills both the order id and user id arguments.
        buy(params.get("mode"), params.get("service_id"), params.get("desc"), params.get("price"), params.get("order_id"),  params.get("order_id"));
    }
}
