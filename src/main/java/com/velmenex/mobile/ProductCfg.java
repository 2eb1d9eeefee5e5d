/*
 * Result of BaseGameCenter.parseProductCfg: provider and appName come from the products element,
 * and there is one ProductConfig per product element, in document order.
 */
package com.velmenex.mobile;

import java.util.ArrayList;

/**
 * A product config as read from an asset or a URL (mSource).
 */
public class ProductCfg {
    public String mSource;
    public String mProvider;
    public String mAppName;
    public ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();
}
