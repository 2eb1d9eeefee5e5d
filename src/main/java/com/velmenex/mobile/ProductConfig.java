/*
 * Filled by BaseGameCenter.parseProductCfg: id is null when absent and price is required, while
 * the other strings default to empty and the numbers to 0.
 */
package com.velmenex.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * One product of the product config; every attribute of its element is also kept in extras.
 */
public class ProductConfig {
    public String id;
    public String payCode;
    public double price;
    public String description;
    public int amount;
    public String currency;
    public int priority;
    public String ext1;
    public String ext2;
    public Map<String, String> extras = new HashMap<String, String>();
}
