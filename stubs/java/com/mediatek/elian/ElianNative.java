/*
 * Stand-in for MediaTek's ElianNative smart-connect library (native, not served by any registry).
 * StartSmartConnection makes the first simulated device waiting for Wi-Fi (state "wifi" in the
 * TUTK stand-in's devices file) join the network; the device then answers "<sn>,<type>" by UDP to
 * 127.0.0.1 on the port given as custom (9080 when it is no number), a few times, until
 * StopSmartConnection.
 */
package com.mediatek.elian;

import android.util.Log;

import com.tutk.IOTC.SimDevices;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class ElianNative {

    private static final String TAG = "ElianSim";
    private static final int DEFAULT_PORT = 9080;

    private volatile Thread sender;

    public static boolean LoadLib() {
        return true;
    }

    public int GetLibVersion() {
        return 0x0405;
    }

    public int GetProtoVersion() {
        return 5;
    }

    public int InitSmartConnection(String target, int sendV1, int sendV4) {
        return 0;
    }

    public int StartSmartConnection(final String ssid, final String password, String custom) {
        if (ssid == null || ssid.isEmpty()) return -1;
        StopSmartConnection();
        int port;
        try {
            port = Integer.parseInt(custom == null ? "" : custom.trim());
        } catch (NumberFormatException e) {
            port = DEFAULT_PORT;
        }
        final int answerPort = port;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000); // the device hears the set-up and joins
                    String answer = SimDevices.joinWifi(ssid);
                    if (answer == null) return;
                    byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                    try (DatagramSocket socket = new DatagramSocket()) {
                        for (int i = 0; i < 10 && !Thread.currentThread().isInterrupted(); i++) {
                            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), answerPort));
                            Log.v(TAG, "sent " + answer + " to port " + answerPort);
                            Thread.sleep(1000);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                } catch (Exception e) {
                    Log.w(TAG, "smart connection answer failed: " + e);
                }
            }
        }, "Elian-smartconnect");
        t.setDaemon(true);
        sender = t;
        t.start();
        return 0;
    }

    public int StopSmartConnection() {
        Thread t = sender;
        sender = null;
        if (t != null) t.interrupt();
        return 0;
    }
}
