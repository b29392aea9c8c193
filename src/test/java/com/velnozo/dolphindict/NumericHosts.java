package com.velnozo.dolphindict;

import android.net.InetAddresses;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's correction for every run (robolectric.properties): as on a device, only an IP literal
 * is numeric, so the storage client sends the stand-in's host name as its Host header.
 */
@Implements(InetAddresses.class)
public class NumericHosts {
    @Implementation
    protected static boolean isNumericAddress(String host) {
        return host.matches("[0-9.]+|.*:.*");
    }
}
