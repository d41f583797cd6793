/*
 * Tests the two doorbell password screens against three copies of the password: the device's own
 * (read through device and set through setDevice), the row in the phone's database, and the
 * server's device record. doorbellOwned binds the doorbell on the server, logs in, and writes the
 * phone's row; open then starts a screen by intent with the UID. The change screen checks the old
 * password and updates the device, the phone and the server. The set screen updates only the phone
 * and the server.
 */
package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** The two device password screens; nothing in the app opens them, so they are started by intent. */
@RunWith(RobolectricTestRunner.class)
public class DevicePasswordTest extends DeviceSettingsBase {
    private static final String ANN = "ann@mail.example";
    private static final String UID = "DBK7M2X9P4R6T8W1Y3Z5";

    /** Ann owns the doorbell as the add-by-code screen leaves it: bound on the cloud, stored on the phone. */
    private void doorbellOwned(String storedPassword) {
        account(ANN, "secret12", "Ann");
        String r = asUser(ANN, "secret12", "doorbell/user/add?uuid=" + UID + "&name=Front%20door");
        // The server answers result 0 on a successful add, so a failed binding stops the test
        // here.
        assertTrue(r, r.contains("\"result\":0"));
        loginThroughApp(ANN, "secret12");
        // The phone's row is written directly into doorbell.db, the same database storedPassword
        // reads back.
        Camera c = new Camera();
        c.uid = UID;
        c.mName = "Front door";
        c.mPsw = storedPassword;
        c.mUserEmail = ANN;
        Camera.addCameraLoder(c, new DateBaseHelper(app(), "doorbell.db", null, 1));
    }

    private Activity open(Class<?> screen) {
        // Both screens take the device UID as the arg_uuid extra.
        return launch(new Intent(app(), screen).putExtra("arg_uuid", UID));
    }

    private static String storedPassword(Activity a) {
        Camera c = new Camera();
        c.uid = UID;
        // queryCameraLoder fills in the Camera whose uid is set; its mPsw is the phone's copy of
        // the password.
        Camera.queryCameraLoder(c, new DateBaseHelper(a, "doorbell.db", null, 1));
        return c.mPsw;
    }

    private String serverPassword() {
        String info = asUser(ANN, "secret12", "devices/user/info");
        // Takes the password inside the first baseInfo object of the info answer. With no match,
        // replaceAll returns the whole answer unchanged, so the assertion then fails and shows
        // that answer.
        return info.replaceAll("(?s).*\"baseInfo\":\\{[^}]*\"password\":\"([^\"]*)\".*", "$1");
    }

    private static void waitForDialog(String text) {
        // The wait matches by containment, not equality, with the dialog's text.
        waitUntil("a dialog saying " + text, () -> ShadowDialog.getLatestDialog() != null
                && dialogText(ShadowDialog.getLatestDialog()).contains(text));
    }

    @Test
    public void changeWithTheOldPassword() {
        doorbellOwned("door1234");
        Activity a = open(ActivityDoorbellPSW.class);
        type(a, R.id.old_et_psw, "door1234");
        type(a, R.id.new_et_psw, "bell9876");
        click(a, R.id.btn_ook);
        waitForDialog(a.getString(R.string.update_doorbell_sucess));
        assertEquals("bell9876", device(UID, "password"));
        assertEquals("bell9876", storedPassword(a));
        assertEquals("bell9876", serverPassword());
    }

    /**
     * The device and the phone keep the new password even though the server call fails because the
     * session was taken on another phone.
     */
    @Test
    public void phoneKeepsThePasswordTheDeviceTookWhenTheServerRefusesIt() {
        doorbellOwned("door1234");
        Activity a = open(ActivityDoorbellPSW.class);
        asUser(ANN, "secret12", "v1/user/update"); // the account logged in on another phone
        type(a, R.id.old_et_psw, "door1234");
        type(a, R.id.new_et_psw, "bell9876");
        click(a, R.id.btn_ook);
        waitForDialog(a.getString(R.string.Someone_Logged_in));
        assertEquals("bell9876", device(UID, "password"));
        assertEquals("bell9876", storedPassword(a));
    }

    @Test
    public void setANewPassword() {
        doorbellOwned("door1234");
        Activity a = open(ActivitySetDoorBellPSW.class);
        type(a, R.id.new_et_passwd, "bell9876");
        click(a, R.id.btn_ok);
        waitForDialog(a.getString(R.string.update_doorbell_sucess));
        assertEquals("bell9876", storedPassword(a));
        assertEquals("bell9876", serverPassword());
        assertEquals("the code tells the device nothing", "door1234", device(UID, "password"));
    }

    @Test
    public void wrongOldPasswordIsRefused() {
        doorbellOwned("door1234");
        Activity a = open(ActivityDoorbellPSW.class);
        TextInputLayout old = a.findViewById(R.id.old_ti_psw), neu = a.findViewById(R.id.new_ti_psw);
        // Each case gives the old password, the new one, the field that should show the error, and
        // its text; no dialog appears for any of them.
        String[][] cases = { // old, new, field, message
                {"door9999", "bell9876", "old", a.getString(R.string.user_error_password)},
                {"door1", "bell9876", "old", a.getString(R.string.user_password_tooshort)},
                {"door1234", "door1234", "new", a.getString(R.string.user_password_notsame)},
                {"door1234", "bell 9876", "new", a.getString(R.string.check_input)},
        };
        for (String[] c : cases) {
            type(a, R.id.old_et_psw, c[0]);
            type(a, R.id.new_et_psw, c[1]);
            click(a, R.id.btn_ook);
            TextInputLayout field = "old".equals(c[2]) ? old : neu;
            // String.valueOf turns a missing error into the text null, which fails against every
            // expected message.
            assertEquals(c[0] + "/" + c[1], c[3], String.valueOf(field.getError()));
        }
        assertNull(ShadowDialog.getLatestDialog());

        // the phone's copy is right but the device has another password: the device refuses
        setDevice(UID, "password", "other123");
        type(a, R.id.old_et_psw, "door1234");
        type(a, R.id.new_et_psw, "bell9876");
        click(a, R.id.btn_ook);
        waitForDialog(a.getString(R.string.user_error_password));
        // The refused change leaves both the device's password and the server's copy as they were.
        assertEquals("other123", device(UID, "password"));
        assertEquals("door1234", serverPassword());
    }
}
