package com.priratra.animemusic.djremixtiktokterbaru;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up. It needs no Context, and it says
     * nothing about whether that network reaches a given server.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
