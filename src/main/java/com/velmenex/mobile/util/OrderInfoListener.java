/*
 * Callback through which OrderInfoTask delivers its single result.
 */
package com.velmenex.mobile.util;

public interface OrderInfoListener {

    /**
     * Called on the main thread; info is null when the order failed or was cancelled.
     */
    void onGotOrderInfo(OrderInfo info);
}
