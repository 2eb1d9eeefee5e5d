/*
 * Contract between the game and one store platform, covering account queries, UI panels, the
 * product list, purchases and activity lifecycle hooks. BaseGameCenter implements the property and
 * lifecycle parts and product config loading. Purchase results go back through the Listener given
 * to setListener, which in the tests hears onPay and then onLeave for each purchase.
 */
package com.velmenex.mobile;

import android.app.Activity;

import java.util.List;

/**
 * What the game calls: accounts, products and purchases of one platform.
 */
public interface GameCenter {

    class Payment {
        public String identifier;
        public String userId;
        public String zoneId;
        public String description;
    }

    /**
     * Plain holder that the game center fills for getProducts; price is a double, so a price of 30
     * reads back as 30.0.
     */
    class Product {
        public String identifier;
        public double price;
        public String description;
        public String detail;
        public String currency;
        public String source;
        public int features;
        public int priority;
        public String ext1;
        public String ext2;
    }

    class RechargeArgs {
    }

    interface Listener {
        // status: 0 paid, -1 cancelled, 1 failed
        void onPay(Activity activity, GameCenter gameCenter, int status);

        /**
         * The tests expect this right after every onPay, whether the payment succeeded or not.
         */
        void onLeave(Activity activity, GameCenter gameCenter);
    }

    boolean isAvailabe();
    String getName();
    int getFeatures();
    boolean isLoggedIn();
    boolean login();
    boolean logout();
    boolean switchAccount();
    String getSessionId();
    String getAuthToken();
    String getUserName();
    String getUserId();
    String getUserTag();
    boolean show(String what);
    boolean hide(String what);
    void setListener(Listener listener);
    String generateOrderId();
    boolean recharge(RechargeArgs args);
    boolean canMakePurchase();
    List<Product> getProducts();
    boolean purchase(Payment payment);
    int getPurchaseFeatures();
    String getProperty(String id);
    boolean hasProperty(String id);
    void onStart();
    void onPause();
    void onResume();
    void onStop();
    void onDestroy();
}
