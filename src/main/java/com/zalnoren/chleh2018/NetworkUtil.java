package com.zalnoren.chleh2018;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when some network interface is up. The loopback counts, since the app's servers may be local.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
