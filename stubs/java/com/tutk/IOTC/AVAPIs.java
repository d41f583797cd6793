/*
 * Stand-in for the TUTK IOTC SDK's AVAPIs (native, not served by any registry): the AV channel
 * calls the SD-card playback uses, on channels that HKTUTK.HKTutkAVClient opens to a device
 * simulated by SimDevices. IO controls are answered into the channel's queue; playback (12419)
 * delivers the recorded frames of the device's SD card through avRecvFrameData2.
 */
package com.tutk.IOTC;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVAPIs {

    static final int AV_ER_INVALID_ARG = -20000;
    static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    static final int AV_ER_WRONG_VIEWACCNT_OR_PWD = -20009;
    static final int AV_ER_INVALID_SID = -20010;
    static final int AV_ER_TIMEOUT = -20011;
    static final int AV_ER_DATA_NOREADY = -20012;

    /** Frames per recorded minute at SimDevices.FPS. */
    private static final int FRAMES_PER_MINUTE = 60 * SimDevices.FPS;

    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static final AtomicInteger nextIndex = new AtomicInteger();

    /** One open AV channel to a simulated device. */
    static final class Channel {
        final SimDevices.Device device;
        final LinkedBlockingQueue<Object[]> io = new LinkedBlockingQueue<>();
        volatile boolean audio;
        // playback position
        int year, month, day, minute = -1, frame, frameNo;
        boolean[] minutes;
        long nextDue;

        Channel(SimDevices.Device device) {
            this.device = device;
        }

        final SimDevices.Sink sink = new SimDevices.Sink() {
            @Override
            public void reply(int type, byte[] data) {
                io.offer(new Object[]{type, data});
            }
        };

        /** "yyyy-MM-dd/HH/mm": plays from that minute on if it is recorded. */
        synchronized boolean startPlayback(String request) {
            minute = -1;
            Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})/(\\d{1,2})/(\\d{1,2})").matcher(request);
            if (!m.find()) return false;
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(2));
            day = Integer.parseInt(m.group(3));
            int at = Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
            minutes = SimDevices.recordedMinutes(device, year, month, day);
            if (at < 0 || at >= 1440 || !minutes[at]) return false;
            minute = at;
            frame = 0;
            nextDue = System.currentTimeMillis();
            return true;
        }
    }

    static int open(SimDevices.Device device) {
        int index = nextIndex.getAndIncrement();
        channels.put(index, new Channel(device));
        return index;
    }

    static void close(int avIndex) {
        channels.remove(avIndex);
    }

    static boolean isOpen(int avIndex) {
        return channels.containsKey(avIndex);
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] buf, int size) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        if (buf == null || size < 0) return AV_ER_INVALID_ARG;
        byte[] data = java.util.Arrays.copyOf(buf, Math.min(size, buf.length));
        switch (ioType) {
            case SimDevices.PLAYBACK: {
                boolean exists = ch.startPlayback(SimDevices.cString(data, 0, data.length));
                ch.sink.reply(SimDevices.PLAYBACK_RESP, Packet.intToByteArray_Little(exists ? 1 : 0));
                break;
            }
            case SimDevices.AUDIO_START:
                ch.audio = true;
                break;
            case SimDevices.AUDIO_STOP:
                ch.audio = false;
                break;
            default:
                SimDevices.ioctrl(ch.device, ioType, data, ch.sink);
        }
        return 0;
    }

    /** The next answer of the device: its length, or AV_ER_TIMEOUT when none came within timeoutMs. */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxSize, int timeoutMs) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        Object[] r;
        try {
            r = timeoutMs > 0 ? ch.io.poll(timeoutMs, TimeUnit.MILLISECONDS) : ch.io.poll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AV_ER_TIMEOUT;
        }
        if (r == null) return AV_ER_TIMEOUT;
        byte[] data = (byte[]) r[1];
        int n = Math.min(data.length, Math.min(maxSize, buf.length));
        System.arraycopy(data, 0, buf, 0, n);
        ioType[0] = (Integer) r[0];
        return n;
    }

    /**
     * The next played-back frame, paced at SimDevices.FPS: the video data followed by one 320-byte
     * G.711 block. Frame info (16 bytes, little-endian): codec 0x4E at 0, flags (1 = key frame) at 2,
     * online count at 4, number of 320-byte audio blocks at 8, timestamp in seconds at 12.
     */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrameInfoSize, int[] frameNo) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        long wait;
        synchronized (ch) {
            wait = ch.minute < 0 ? 50 : ch.nextDue - System.currentTimeMillis();
        }
        if (wait > 0) {
            try {
                Thread.sleep(Math.min(wait, 200));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return AV_ER_DATA_NOREADY;
            }
        }
        synchronized (ch) {
            if (ch.minute < 0 || ch.nextDue > System.currentTimeMillis()) return AV_ER_DATA_NOREADY;
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(ch.year, ch.month - 1, ch.day, ch.minute / 60, ch.minute % 60, 0);
            long time = c.getTimeInMillis() + ch.frame * 1000L / SimDevices.FPS;
            boolean key = ch.frame % 10 == 0;
            byte[] video = SimDevices.frame(ch.device, "REC", time, ch.frameNo, key, 0);
            byte[] audio = SimDevices.audioBlock();
            int total = video.length + audio.length;
            if (total > Math.min(bufSize, buf.length)) return AV_ER_BUFPARA_MAXSIZE_INSUFF;
            System.arraycopy(video, 0, buf, 0, video.length);
            System.arraycopy(audio, 0, buf, video.length, audio.length);
            byte[] info = new byte[16];
            info[0] = 0x4E;
            info[2] = (byte) (key ? 1 : 0);
            info[4] = (byte) ch.device.viewers.get();
            System.arraycopy(Packet.intToByteArray_Little(1), 0, info, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little((int) (time / 1000)), 0, info, 12, 4);
            if (frameInfo != null) System.arraycopy(info, 0, frameInfo, 0, Math.min(16, Math.min(frameInfoSize, frameInfo.length)));
            if (outBufSize != null && outBufSize.length > 0) outBufSize[0] = total;
            if (outFrameSize != null && outFrameSize.length > 0) outFrameSize[0] = total;
            if (outFrameInfoSize != null && outFrameInfoSize.length > 0) outFrameInfoSize[0] = 16;
            if (frameNo != null && frameNo.length > 0) frameNo[0] = ch.frameNo;
            ch.frameNo++;
            // next frame; after the minute, the next recorded minute of the day, then the end
            if (++ch.frame >= FRAMES_PER_MINUTE) {
                ch.frame = 0;
                int next = ch.minute + 1;
                while (next < 1440 && !ch.minutes[next]) next++;
                ch.minute = next < 1440 ? next : -1;
            }
            ch.nextDue = Math.max(ch.nextDue + 1000 / SimDevices.FPS, System.currentTimeMillis() - 1000);
            return total;
        }
    }

    /** Audio frames waiting: 1 while the device's audio is on (768), else 0. */
    public static int avCheckAudioBuf(int avIndex) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        return ch.audio ? 1 : 0;
    }

    /** 320 bytes of G.711 from the device while its audio is on. */
    public static int avRecvAudioData(int avIndex, byte[] buf, int maxSize, byte[] frameInfo, int frameInfoSize, int[] frameNo) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        if (!ch.audio) return AV_ER_DATA_NOREADY;
        byte[] audio = SimDevices.audioBlock();
        if (Math.min(maxSize, buf.length) < audio.length) return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        System.arraycopy(audio, 0, buf, 0, audio.length);
        if (frameInfo != null && frameInfo.length > 0 && frameInfoSize > 0) frameInfo[0] = (byte) 0x8A;
        if (frameNo != null && frameNo.length > 0) frameNo[0]++;
        return audio.length;
    }

    public static void avClientCleanBuf(int avIndex) {
    }
}
