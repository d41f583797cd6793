/*
 * Drives the add-device flows through the app's own screens under Robolectric: LAN search with a
 * PIN, Wi-Fi setup, QR scanning, input checks and server refusals. Each test creates accounts and
 * bindings with helper calls made outside the app, logs in through the app, and opens the add
 * screen from the main screen's menu. It then checks the add screen's fragments and, after the
 * result comes back, the main screen's device list. Robolectric only records started activities,
 * so leave, comeBack and backWithResult replay the lifecycle calls and result delivery that
 * Android would make. scan puts the path of a generated QR picture in the capture.image system
 * property while the scanner opens, and clears it afterwards.
 */
package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.Manifest;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.jaltevel.smartview.camera.DeviceListSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends AppTestBase {
    /**
     * The LAN search finds four devices in a fixed order and the first one is picked. A wrong PIN
     * is refused with a dialog, and the right PIN binds the device, so the list grows from the one
     * device bound beforehand to two rows.
     */
    @Test
    public void lanSearchFindsTheDevicesAndBindsOneWithItsPin() {
        account("ann@mail.example", "secret12", "Ann");
        bind("ann@mail.example", "secret12", "IPC1905000201", "Garden");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        // The menu item starts the add screen. leave then replays the main screen's pause and
        // stop, so that backWithResult can later restart it.
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        leave(main);
        Activity add = follow();
        click(add, R.id.btn_add_type_search);
        // The search result fragment replaces the type picker in main_content. Waiting for both
        // the fragment and a non-empty list keeps the test from reading rows before they are
        // filled.
        waitUntil("the devices found", () -> current(add) instanceof FragmentAddCameraList
                && ((RecyclerView) add.findViewById(R.id.recyclerView)).getChildCount() > 0);
        RecyclerView found = add.findViewById(R.id.recyclerView);
        StringBuilder uids = new StringBuilder();
        // Each row's mainText is followed by a space, which is why the expected string ends with
        // one.
        for (int i = 0; i < found.getChildCount(); i++) uids.append(rowText(found.getChildAt(i), R.id.mainText)).append(' ');
        assertEquals("DBK7M2X9P4R6T8W1Y3Z5 DBQ4N8V2L6J9H3F5C7A1 CMR3T7Y1U5I9O2P6A4S8 CMD6F2G8H4J1K7L3Z9X5 ", uids.toString());
        // Tapping a row copies its UID into the serial field; the short idle lets the work posted
        // by the click run.
        found.getChildAt(0).performClick();
        idleFor(100);
        assertEquals("DBK7M2X9P4R6T8W1Y3Z5", text(add, R.id.et_sn));

        type(add, R.id.et_pin, "door9999");
        type(add, R.id.et_device_name, "Front door");
        click(add, R.id.btn_login);
        waitUntil("the wrong-password message", () -> "Wrong password".equals(dialogMessage()));
        // dialogMessage reads only a dialog that is still showing, so this one is dismissed before
        // a later check could see its message.
        ShadowDialog.getLatestDialog().dismiss();

        type(add, R.id.et_pin, "door1234");
        click(add, R.id.btn_login);
        // On success the add screen finishes itself. Its result is then handed to the main screen,
        // which is restarted, and the list is expected to reach two rows.
        waitUntil("the add screen to close", add::isFinishing);
        backWithResult(main, add);
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the new device in the list", () -> list.getChildCount() == 2);
        // The new row is marked Owner because this account bound the device itself.
        assertEquals("Owner", rowText(row(list, "Front door"), R.id.device_type_so));
    }

    @Test
    public void wifiSetUpAddsTheDeviceThatJoinsAndNamesIt() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        leave(main);
        Activity add = follow();
        click(add, R.id.btn_add_type_doorbell_wifi);
        type(add, R.id.et_wifi_ssid, "HomeNet");
        type(add, R.id.et_wifi_pwd, "wifi/pass1");
        click(add, R.id.btn_wifi_next);
        assertTrue(current(add) instanceof FragmentAddCameraWifiLink);
        // The password typed on the first step reaches the link fragment unchanged, slash
        // included, as the arg_password argument.
        assertEquals("wifi/pass1", current(add).getArguments().getString("arg_password"));
        // back before the device answers: the screen lets go of the answer port
        add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After Back, UDP port 9080 must be free again. The loop binds and closes a socket on it
        // until that succeeds, which shows the first attempt left no listener that would block the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the answer port let go", () -> {
            try { new DatagramSocket(9080).close(); return true; } catch (SocketException e) { return false; }
        });
        // A second Next starts a fresh link attempt. This time the device answers, and the add
        // screen finishes while starting the naming screen.
        click(add, R.id.btn_wifi_next);
        waitUntil("the naming screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(add.isFinishing());
        Activity name = follow();
        assertEquals("doorbell", text(name, R.id.new_et_username));
        type(name, R.id.new_et_username, "Porch");
        click(name, R.id.btn_done);
        waitUntil("the name saved", name::isFinishing);
        backWithResult(main, add);
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the new device in the list", () -> list.getChildCount() == 1);
        // device_type_context holds the device's name in a row; row() in DeviceListSupport matches
        // names on the same view.
        assertEquals("Porch", rowText(list.getChildAt(0), R.id.device_type_context));
    }

    @Test
    public void qrCodeAddsTheScannedSerial() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        // Camera permission is granted first; without it the QR button asks for the permission
        // instead of opening the scanner.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        leave(main);
        Activity add = follow();
        scan(add, "IPC1905000202", R.id.btn_add_type_qrcode);
        // After a scan the add screen shows the LAN link fragment, and that is the step that goes
        // on to start the naming screen.
        assertTrue(current(add) instanceof FragmentAddCameraLanLink);
        waitUntil("the naming screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity name = follow();
        assertEquals("camera", text(name, R.id.new_et_username));
        type(name, R.id.new_et_username, "Hall");
        click(name, R.id.btn_done);
        waitUntil("the name saved", name::isFinishing);
        backWithResult(main, add);
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the new device in the list", () -> list.getChildCount() == 1);
        assertEquals("Hall", rowText(list.getChildAt(0), R.id.device_type_context));
    }

    @Test
    public void pinScreenChecksItsInputAndRefusesDevicesItCannotBind() {
        account("ann@mail.example", "secret12", "Ann");
        account("bob@mail.example", "secret34", "Bob");
        bind("bob@mail.example", "secret34", "DB1905000102", "Bob's door");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        Activity add = follow();
        click(add, R.id.btn_add_type_search);
        // The wait needs more than one row, because the second row is the one tapped.
        waitUntil("the devices found", () -> current(add) instanceof FragmentAddCameraList
                && ((RecyclerView) add.findViewById(R.id.recyclerView)).getChildCount() > 1);
        ((RecyclerView) add.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        idleFor(100);
        assertEquals("DBQ4N8V2L6J9H3F5C7A1", text(add, R.id.et_sn));

        // Each case holds a PIN, a device name, the expected PIN error and the expected name
        // error, with null meaning no error. The name is also used as the assert message to
        // identify the failing case. The last name ends with a character outside the Basic
        // Multilingual Plane, written as a surrogate pair.
        String[][] wrong = {
                {"", "Porch", "Please enter Password", null},
                {"bell5", "Porch", "Password must be at least 6 characters", null},
                {"bell5678", "A name far too long 21", null, "Too long"},
                {"bell5678", "Porch \uD83D\uDD14", null, "Invalid characters in the input"}};
        for (String[] w : wrong) {
            type(add, R.id.et_pin, w[0]);
            type(add, R.id.et_device_name, w[1]);
            click(add, R.id.btn_login);
            assertEquals(w[1], w[2], error(add, R.id.ti_pin));
            assertEquals(w[1], w[3], error(add, R.id.ti_device_name));
            // No dialog appears for any case, so the local checks stop each attempt before a
            // request is answered.
            assertNull(ShadowDialog.getLatestDialog());
        }

        // the right PIN of a doorbell that another account has added
        type(add, R.id.et_device_name, "Porch");
        click(add, R.id.btn_login);
        waitUntil("the refusal", () -> "Could not add the doorbell".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        // a doorbell that is not online
        type(add, R.id.et_sn, "DBW9E5R1T7Y3U8I2O6P4");
        // The serial is typed by hand over the one picked from the list, and the same PIN is sent
        // again.
        click(add, R.id.btn_login);
        waitUntil("the offline message", () -> "Please try again later".equals(dialogMessage()));
        // Neither refusal leaves a device bound to the account: the server's list data stays
        // empty.
        String devices = asUser("ann@mail.example", "secret12", "devices/user/info?devtype=0");
        assertTrue(devices, devices.contains("\"data\":[]"));
    }

    @Test
    public void qrCodeNeedsTheCameraAndRefusesSerialsItCannotAdd() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        account("bob@mail.example", "secret34", "Bob");
        bind("bob@mail.example", "secret34", "IPC1905000201", "Bob's cam");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        Activity add = follow();
        click(add, R.id.btn_add_type_qrcode);
        assertEquals("Please allow camera access first", lastToast());
        // the app asks for the camera instead of opening the scanner
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scan(add, "IPC1905000201", R.id.btn_add_type_qrcode);
        // The scanned serial is already bound to another account, so besides the toast the add
        // screen shows its failure view.
        waitUntil("the refusal", () -> "This device is already added".equals(lastToast()));
        assertEquals(View.VISIBLE, add.findViewById(R.id.link_fail).getVisibility());
        // After forty idle seconds the progress text still reads 30%, so the count did not keep
        // running after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("the count stops at its timeout", "30%", text(add, R.id.text_rang));
        // btn_done on the failure view opens the scanner again. An unregistered serial is refused
        // and no naming screen is started.
        scan(add, "IPC1999999999", R.id.btn_done);
        waitUntil("the refusal", () -> "This device is not registered".equals(lastToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void leavingBeforeTheServerAnswersTheQrCodeAddOpensNothing() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        Activity add = follow();
        // These are the same steps as scan, written out so that the add screen can be left and
        // destroyed after the result arrives but before the server answers.
        System.setProperty("capture.image", qrPicture("IPC1905000202").getPath());
        click(add, R.id.btn_add_type_qrcode);
        Activity scanner = follow();
        System.clearProperty("capture.image");
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ((AppCompatActivity) add).getSupportFragmentManager().executePendingTransactions(); // the add request goes out
        leave(add);
        // The add screen is destroyed while its request is in flight. Once the HTTP dispatcher is
        // idle, the late answer must not start any screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(add);
        waitUntil("the server's answer", DeviceListSupport::httpIdle);
        idleFor(100);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Taps the button that opens the scanner, which sees a QR code holding text. */
    private void scan(Activity add, String text, int button) throws Exception {
        System.setProperty("capture.image", qrPicture(text).getPath());
        // Clearing the property in finally keeps a failed click or follow from leaving the picture
        // behind for later tests.
        try {
            click(add, button);
            Activity scanner = follow();
            // The scanner's result code and intent are passed to the add screen through
            // receiveResult, matched to the intent the add screen started for a result.
            shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                    shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        } finally {
            System.clearProperty("capture.image");
        }
        idleFor(100);
    }

    /**
     * Returns the layout's error as a String, or null when no error is set, so a field that passed
     * can be compared with null.
     */
    static String error(Activity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /** A PNG of a QR code holding text, as printed on the device's label. */
    static File qrPicture(String text) throws Exception {
        // Encodes the text into a 200 by 200 bit matrix, then paints set bits black and the rest
        // white into an RGB image.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        // The PNG goes to a temp file that is deleted when the JVM exits.
        File f = File.createTempFile("label", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * The fragment currently shown in main_content, which each add step replaces.
     */
    static Fragment current(Activity a) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** As Android does when the add screen closes: its result to the main screen, which comes back. */
    static void backWithResult(Activity main, Activity child) {
        // This consumes the main screen's recorded start-for-result entry, so it belongs once
        // after each add screen opened from the main screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        comeBack(main);
    }

    /** As Android does when the screen over this one closes. */
    static void comeBack(Activity main) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Restart, start, resume: Android's order for an activity returning to the foreground.
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
    }

    /** As Android does when the app opens another screen over this one. */
    static void leave(Activity main) {
        // Pause, then stop: the order Android uses when another screen covers this one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
    }
}
