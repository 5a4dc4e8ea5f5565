/*
 * Reads device identifiers on demand: the ANDROID_ID from secure settings, and a MAC address
 * scanned afresh from the network interfaces on every call, with nothing cached between calls.
 */
package com.brivetor.vsaclient;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

class DeviceInfo {

    final Context context;

    DeviceInfo(final Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The hardware address of the first network interface that is up and has one, as AA:BB:CC:DD:EE:FF.
    public String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Interfaces that are down or lack a 6-byte address are skipped, and the first one
                // that passes wins, in the order the system lists them.
                if (networkInterface.isUp() && address != null && address.length == 6) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : address) {
                        // %02X pads to two digits, upper-cases, and takes a negative byte as
                        // unsigned, so 10 gives 0A and -1 gives FF.
                        mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
                    }
                    return mac.toString();
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no address.
        }
        return "";
    }
}
