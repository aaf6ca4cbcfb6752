package com.dralerio.dangdutpanturaoffline;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Storage and network checks that need no Context (CacheSyncTask runs them off the main thread).
 */
final class DeviceState {

    private DeviceState() {
    }

    /** True when the external storage holding the cache folder is mounted, read-only or not. */
    static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when a network interface other than loopback is up and has an address. */
    static boolean isNetworkConnected() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while ((all != null) && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: counted as not connected
        }
        return false;
    }
}
