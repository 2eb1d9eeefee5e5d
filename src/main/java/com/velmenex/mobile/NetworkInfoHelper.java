/*
 * Finds the device's local network identity. getLocalInterface picks the first interface, in the
 * order NetworkInterface lists them, that is up, not loopback and has a non-loopback IPv4 address,
 * and both public methods report on that one interface.
 */
package com.velmenex.mobile;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkInfoHelper {

    static final String TAG = "NetworkInfoHelper";

    // the first non-loopback IPv4 address of an interface that is up, or null
    public static InetAddress getLocalInetAddress() {
        NetworkInterface ni = getLocalInterface();
        return ni == null ? null : getInet4Address(ni);
    }

    // that interface's hardware address as "aa:bb:cc:dd:ee:ff", or null
    public static String getMacAddress() {
        NetworkInterface ni = getLocalInterface();
        try {
            // getHardwareAddress may give null, for example for an interface with no hardware
            // address; that and an empty array both end as null.
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            StringBuilder buf = new StringBuilder();
            for (int i = 0; mac != null && i < mac.length; i++) {
                // %02x prints a byte as its unsigned value in two lowercase digits, so the bytes
                // {0x02, (byte) 0xAB} become "02:ab".
                buf.append(String.format(i == 0 ? "%02x" : ":%02x", mac[i]));
            }
            return buf.length() == 0 ? null : buf.toString();
        } catch (SocketException e) {
            Log.w(TAG, "getMacAddress", e);
            return null;
        }
    }

    private static NetworkInterface getLocalInterface() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && getInet4Address(ni) != null) {
                    return ni;
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "getLocalInterface", e);
        }
        return null;
    }

    private static InetAddress getInet4Address(NetworkInterface ni) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address;
            }
        }
        return null;
    }
}
