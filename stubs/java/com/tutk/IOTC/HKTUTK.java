/*
 * Stand-in for the vendor's HKTUTK wrapper around the TUTK IOTC SDK (native, not served by any
 * registry): a session to a device UID and AV clients on it, whose avIndex the AVAPIs calls take.
 * The device is simulated by SimDevices; uninit closes every session still open.
 */
package com.tutk.IOTC;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HKTUTK {

    static final int IOTC_ER_UNLICENSE = -10;
    static final int IOTC_ER_DEVICE_OFFLINE = -90;

    private static final List<HKTutkSessionClient> sessions = new CopyOnWriteArrayList<>();
    private static volatile int nextSid;

    public static int init() {
        return 0;
    }

    public static int uninit() {
        for (HKTutkSessionClient s : sessions) s.close();
        return 0;
    }

    public static class HKTutkSessionClient {
        public final List<HKTutkAVClient> avClients = new CopyOnWriteArrayList<>();
        final String uid;
        volatile SimDevices.Device device;
        volatile int sid = -1;

        public HKTutkSessionClient(String uid) {
            this.uid = uid;
        }

        /** The session id, or IOTC_ER_UNLICENSE (unknown UID) / IOTC_ER_DEVICE_OFFLINE. */
        public int connect() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int state = SimDevices.sessionState(uid);
            if (state != 2) return state == 4 ? IOTC_ER_UNLICENSE : IOTC_ER_DEVICE_OFFLINE;
            device = SimDevices.find(uid);
            sid = nextSid++;
            sessions.add(this);
            return sid;
        }

        public HKTutkAVClient createAVClient() {
            HKTutkAVClient c = new HKTutkAVClient(this);
            avClients.add(c);
            return c;
        }

        public void close() {
            for (HKTutkAVClient c : avClients) c.stop();
            sid = -1;
            sessions.remove(this);
        }
    }

    public static class HKTutkAVClient {
        private final HKTutkSessionClient session;
        private volatile int avIndex = -1;

        HKTutkAVClient(HKTutkSessionClient session) {
            this.session = session;
        }

        /** Logs in on channel 0: the avIndex, or a negative error (no session, wrong account/password). */
        public int avClientStart(String account, String password) {
            if (session.sid < 0) return AVAPIs.AV_ER_INVALID_SID;
            if (!SimDevices.login(session.device, account, password)) return AVAPIs.AV_ER_WRONG_VIEWACCNT_OR_PWD;
            avIndex = AVAPIs.open(session.device);
            return avIndex;
        }

        public int getAvIndex() {
            return avIndex;
        }

        public boolean isConnect() {
            return session.sid >= 0 && avIndex >= 0 && AVAPIs.isOpen(avIndex);
        }

        void stop() {
            if (avIndex >= 0) AVAPIs.close(avIndex);
        }
    }
}
