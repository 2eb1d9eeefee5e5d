/*
 * Wraps the map it is given without copying it, so getParams returns that same map and later
 * changes to it show through.
 */
package com.velmenex.mobile.util;

import java.util.Map;

/**
 * An order as the server confirmed it: the posted parameters with the server's reply over them.
 */
public class OrderInfo {

    private final Map<String, String> mParams;

    public OrderInfo(Map<String, String> params) {
        mParams = params;
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
