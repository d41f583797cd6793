package cloudstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The device data file shared with the device stand-in (stubs/devices.tsv, or the path of the
 * system property devices.file): a header line, then one tab-separated line per device with the
 * columns sn, uid, type (2 doorbell, 3 camera), password, mac, firmware, hardware, state, sdcard.
 * It is read again on every look-up, so changes by the other stand-in show at once.
 * Also makes the small JPEG pictures of simulated events.
 */
final class DeviceFile {

    static final class Device {
        String sn = "", uid = "", password = "", mac = "", firmware = "", hardware = "", state = "", sdcard = "";
        int type = 2;

        /** The TUTK UID (subSN); the app keys events and media by it. Falls back to sn. */
        String uid() {
            return uid.isEmpty() ? sn : uid;
        }
    }

    static final String HEADER = "sn\tuid\ttype\tpassword\tmac\tfirmware\thardware\tstate\tsdcard";

    static File file() {
        return new File(System.getProperty("devices.file", "stubs/devices.tsv"));
    }

    /** Writes a small sample when no device file exists yet (the device stand-in writes the real one). */
    static void writeSampleIfMissing() {
        File f = file();
        if (f.exists()) return;
        try {
            if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
            String s = HEADER + "\n"
                    + "DB00000000001\tDBUID0000000000000001\t2\t123456\t00:11:22:33:44:01\tDB#1.0.0\tHW1.0\t1\t1\n"
                    + "CM00000000001\tCMUID0000000000000001\t3\t123456\t00:11:22:33:44:02\tCM#1.0.0\tHW1.0\t1\t1\n";
            Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("cloudstub: cannot write sample device file " + f + ": " + e);
        }
    }

    static List<Device> readAll() {
        List<Device> out = new ArrayList<>();
        File f = file();
        if (!f.exists()) return out;
        List<String> lines;
        try {
            lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return out;
        }
        Map<String, Integer> col = new HashMap<>();
        boolean header = true;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            if (header) {
                for (int i = 0; i < c.length; i++) col.put(c[i].trim().toLowerCase(), i);
                header = false;
                continue;
            }
            Device d = new Device();
            d.sn = get(c, col, "sn");
            d.uid = get(c, col, "uid");
            d.password = get(c, col, "password");
            d.mac = get(c, col, "mac");
            d.firmware = get(c, col, "firmware");
            d.hardware = get(c, col, "hardware");
            d.state = get(c, col, "state");
            d.sdcard = get(c, col, "sdcard");
            try {
                d.type = Integer.parseInt(get(c, col, "type"));
            } catch (NumberFormatException e) {
                d.type = 2;
            }
            if (!d.sn.isEmpty()) out.add(d);
        }
        return out;
    }

    /** The device whose sn or uid is key (case-insensitive), or null. */
    static Device find(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Device d : readAll()) {
            if (d.sn.equalsIgnoreCase(key) || d.uid.equalsIgnoreCase(key)) return d;
        }
        return null;
    }

    private static String get(String[] c, Map<String, Integer> col, String name) {
        Integer i = col.get(name);
        return i == null || i >= c.length ? "" : c[i].trim();
    }

    /** A small 320x240 JPEG: a button picture is blue, a motion picture orange, with a moving bar. */
    static byte[] makeJpeg(String event, long time) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor("pir".equals(event) ? new Color(230, 140, 40) : new Color(40, 90, 200));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect((int) ((time / 1000) % 280), 100, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static boolean isJpeg(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    static boolean isPng(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    static String contentType(String name, byte[] b) {
        if (isJpeg(b)) return "image/jpeg";
        if (isPng(b)) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
