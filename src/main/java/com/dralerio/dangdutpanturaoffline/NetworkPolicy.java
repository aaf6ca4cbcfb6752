package com.dralerio.dangdutpanturaoffline;

/**
 * The app's policy for cache downloads and deletes. The app sets no restriction (no Wi-Fi-only or
 * metered-network setting), so every request is allowed.
 */
final class NetworkPolicy {

    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
