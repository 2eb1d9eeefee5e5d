/*
 * Robolectric tests that drive MainActivity and its ChinaUnicomGameCenter against a recording pay
 * SDK and a local OrderServer. Before each test, setUp installs the SDK in place of the Utils
 * singleton and starts the server. launch then writes meta-data and builds the activity, with this
 * class as the game center's Listener. Results are checked through two logs: heard, for what the
 * game reports, and sdk.calls, for what reached the pay SDK. Work from other threads shows up only
 * after idle or waitFor runs the main looper.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unicom.dcLoader.Utils;
import com.velmenex.mobile.ui.ProgressHUD;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements GameCenter.Listener {

    // Answers with code (not at all while null) and records what reaches it.
    static class RecordingSdk extends Utils {
        /**
         * Starts at 1, which the Utils listener comment calls purchased; tests set 3 for
         * cancelled, or null to leave a payment pending.
         */
        Integer code = 1;
        /**
         * Records each call in order as "pay <paycode> <orderid>", "pause" or "resume"; index 0 is
         * always the resume from activity setup.
         */
        List<String> calls = new ArrayList<>();

        @Override
        public void pay(Context context, String paycode, String orderid, UnipayPayResultListener listener) {
            calls.add("pay " + paycode + " " + orderid);
            if (code != null) {
                listener.PayResult(paycode, code, 0, "");
            }
        }

        @Override
        public void onPause(Context context) {
            calls.add("pause");
        }

        @Override
        public void onResume(Context context) {
            calls.add("resume");
        }
    }

    RecordingSdk sdk = new RecordingSdk();
    /**
     * What the listener hears, in order: "pay <status>" with the Listener status codes, and
     * "leave".
     */
    List<String> heard = new ArrayList<>();
    /**
     * The file OrderServer answers GET requests with; only the refresh test writes it.
     */
    File config;
    HttpServer server;
    String url;

    @Before
    public void setUp() throws Exception {
        // Replaces the static instance that Utils.getInstances returns, so the game center under
        // test talks to sdk; this has to happen before launch builds the activity.
        Field instance = Utils.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, sdk);
        config = new File("target/products.xml");
        // Port 0 lets the system pick a free port, so the URL is built from the port actually
        // bound.
        server = OrderServer.start(0, config.getPath());
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, and each test gets a fresh server in setUp.
        server.stop(0);
    }

    /**
     * metaData holds key and value pairs, which go into the application's meta-data bundle before
     * the activity is built so that getAppMetaData sees them; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    ActivityController<MainActivity> launch(String... metaData) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        for (int i = 0; i < metaData.length; i += 2) {
            bundle.putString(metaData[i], metaData[i + 1]);
        }
        // setup() runs create, start and resume, so sdk records one resume. The listener is set
        // only afterwards, so nothing reaches heard during startup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getGameCenter().setListener(this);
        return controller;
    }

    @Override
    public void onPay(Activity activity, GameCenter gameCenter, int status) {
        heard.add("pay " + status);
    }

    @Override
    public void onLeave(Activity activity, GameCenter gameCenter) {
        heard.add("leave");
    }

    ChinaUnicomGameCenter start(String... metaData) {
        return launch(metaData).get().getGameCenter();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s in all, running the main looper's queued tasks
     * each round so that results posted from worker threads get delivered; it fails if done is
     * still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        // Runs whatever is queued on the main looper, such as the handler posts from queryProducts
        // and OrderInfoTask.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GameCenter.Payment payment(String identifier) {
        GameCenter.Payment payment = new GameCenter.Payment();
        payment.identifier = identifier;
        // Every test payment carries user u1; only the identifier varies, null included.
        payment.userId = "u1";
        return payment;
    }

    @Test
    public void startInitializesGameCenter() {
        ChinaUnicomGameCenter gameCenter = start();
        // Expects the bundled product config to list two products, and purchases to be possible,
        // with no meta-data set.
        assertTrue(gameCenter.canMakePurchase() && gameCenter.getProducts().size() == 2);
    }

    @Test
    public void productListComesFromConfig() {
        GameCenter.Product p = start().getProducts().get(1);
        // The trailing space is ext2, expected empty; the price prints as 30.0 because it is a
        // double.
        assertEquals("gold300 30.0 300 gold 300 CNY ChinaUnicom 6 2 hot ", p.identifier + " " + p.price + " "
                + p.description + " " + p.detail + " " + p.currency + " " + p.source + " " + p.features + " "
                + p.priority + " " + p.ext1 + " " + p.ext2);
    }

    @Test
    public void productsRefreshFromURLAtStartAndOnResume() throws Exception {
        // A config with one product, gem, at price 1, served by OrderServer's GET.
        Files.writeString(config.toPath(), "<products><product id=\"gem\" price=\"1\"/></products>");
        // CUCfgURL points the product config at the local server, so the fetch starts with the
        // activity.
        ActivityController<MainActivity> controller = launch("CUCfgURL", url);
        ChinaUnicomGameCenter gameCenter = controller.get().getGameCenter();
        waitFor(() -> gameCenter.getProducts().get(0).identifier.equals("gem"));
        Files.writeString(config.toPath(), "<products><product id=\"gem2\" price=\"2\"/></products>");
        // Pausing and resuming must fetch the config again, so the rewritten gem2 shows up.
        controller.pause().resume();
        waitFor(() -> gameCenter.getProducts().get(0).identifier.equals("gem2"));
    }

    @Test
    public void directPurchasePaysThroughSdkAndKeepsOnePending() {
        ChinaUnicomGameCenter gameCenter = start();
        // sdk answers code 1, heard as pay 0 (paid) and then leave; the second purchase, answered
        // with code 3, is heard as pay -1 (cancelled).
        assertTrue(gameCenter.purchase(payment("gold60")));
        sdk.code = 3;
        assertTrue(gameCenter.purchase(payment("gold300")));
        assertEquals("[pay 0, leave, pay -1, leave]", heard.toString());
        // calls[0] is the startup resume. gold60 is expected to be paid under paycode 90001001,
        // while gold300 uses its own id, each with a 24-digit hex order id.
        assertTrue(sdk.calls.get(1).matches("pay 90001001 [0-9a-f]{24}"));
        assertTrue(sdk.calls.get(2).matches("pay gold300 [0-9a-f]{24}"));

        // Refused: no payment, no identifier, a product not configured, a payment still pending.
        assertFalse(gameCenter.purchase(null));
        assertFalse(gameCenter.purchase(payment(null)));
        assertFalse(gameCenter.purchase(payment("gold1")));
        // With no answer from sdk, the gold60 payment stays pending, so the next purchase is
        // refused. calls then holds the resume and three pays, none of them from refused
        // purchases.
        sdk.code = null;
        assertTrue(gameCenter.purchase(payment("gold60")));
        assertFalse(gameCenter.purchase(payment("gold60")));
        assertEquals(4, sdk.calls.size());
    }

    @Test
    public void purchaseOrdersWithServerFirst() throws Exception {
        // With CUOrderURL set, the order is expected to go to the server first, behind a
        // ProgressHUD, and the pay to start only after the reply.
        ChinaUnicomGameCenter gameCenter = start("CUOrderURL", url);
        assertTrue(gameCenter.purchase(payment("gold60")));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressHUD);
        // The reply comes in on another thread, so the test waits until both pay and leave are
        // heard.
        waitFor(() -> heard.size() == 2);
        assertEquals("[pay 0, leave]", heard.toString());
        // The HUD is expected to be dismissed once the order has gone through.
        assertTrue(sdk.calls.get(1).matches("pay 90001001 [0-9a-f]{24}") && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelledOrderOrOneWithoutReplyFails() throws Exception {
        ChinaUnicomGameCenter gameCenter = start("CUOrderURL", url);
        assertTrue(gameCenter.purchase(payment("gold60")));
        // The back press cancels the HUD, since ProgressHUD is always cancelable; the failure is
        // expected as pay 1 (failed), with a toast.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals("[pay 1, leave]", heard.toString());
        assertEquals("The order failed, please try again.", ShadowToast.getTextOfLatestToast());
        // The reply that comes after the cancel starts no payment.
        Thread.sleep(300);
        idle();
        // With the server stopped, the next order request fails and is expected to end the same
        // way as the cancel.
        server.stop(0);
        assertTrue(gameCenter.purchase(payment("gold60")));
        waitFor(() -> heard.size() == 4);
        assertEquals("[pay 1, leave, pay 1, leave]", heard.toString());
        // Neither the cancelled nor the failed order reached sdk.pay; only the startup resume is
        // recorded.
        assertEquals("[resume]", sdk.calls.toString());
    }

    @Test
    public void channelComesFromAssetOverMetaData() {
        ChinaUnicomGameCenter gameCenter = start();
        // Expects Channel to read 20001 when launch is given no meta-data.
        assertTrue(gameCenter.hasProperty("Channel") && gameCenter.getProperty("Channel").equals("20001"));
    }

    @Test
    public void clearPendingPaymentReportsFailureOnce() {
        ChinaUnicomGameCenter gameCenter = start();
        sdk.code = null;
        assertTrue(gameCenter.purchase(payment("gold60")));
        // Clearing twice must report the pending payment's failure only once, as pay 1, and must
        // free the game center for a new purchase.
        gameCenter.clearPendingPayment();
        gameCenter.clearPendingPayment();
        assertEquals("[pay 1]", heard.toString());
        assertTrue(gameCenter.purchase(payment("gold60")));
    }

    @Test
    public void pauseAndResumeReachSdk() {
        ActivityController<MainActivity> controller = launch();
        controller.pause().resume();
        // The first resume comes from setup; the pause and the resume then reach sdk in order.
        assertEquals("[resume, pause, resume]", sdk.calls.toString());
    }

    @Test
    public void accountCallsAnswerNothing() {
        ChinaUnicomGameCenter gameCenter = start();
        // Account and UI calls are expected to refuse. The user strings are expected to be empty,
        // since a null among them would print as "null".
        assertFalse(gameCenter.login() || gameCenter.logout() || gameCenter.switchAccount() || gameCenter.show("")
                || gameCenter.hide("") || gameCenter.recharge(new GameCenter.RechargeArgs()));
        assertEquals("", gameCenter.getSessionId() + gameCenter.getAuthToken() + gameCenter.getUserName()
                + gameCenter.getUserId());
        assertTrue(gameCenter.generateOrderId().matches("[0-9a-f]{24}") && gameCenter.isAvailabe());
        // Expected feature values: 16 for the game center and 6 for purchases, matching the 6 on
        // each product.
        assertEquals("CU ChinaUnicom 16 6", gameCenter.getUserTag() + " " + gameCenter.getName() + " "
                + gameCenter.getFeatures() + " " + gameCenter.getPurchaseFeatures());
    }
}
