/*
 * Robolectric tests that drive a device's settings screen against the simulated cloud and
 * simulated devices. Each test creates its accounts and binds devices through the cloud calls of
 * DeviceSettingsBase, logs in through the app, and opens the settings from the device's row in the
 * list. It then presses rows, dialog buttons and menu items, and checks the screens started, the
 * toasts and dialog texts, and the state the cloud or the simulated device ends in. Answers from
 * the network arrive asynchronously, so most checks poll with waitUntil instead of asserting at
 * once.
 */
package com.jaltevel.smartview.camera;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.MyApplication;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.user.UserActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends DeviceSettingsBase {
    /**
     * Email addresses of the two accounts; each test repeats the passwords, secret12 for Ann and
     * secret34 for Bob, as literals.
     */
    private static final String ANN = "ann@mail.example", BOB = "bob@mail.example";

    /** Ann owns the doorbell "Front door" and opens its settings through the app. */
    private Activity frontDoorSettings() {
        // The account must exist before own, because own logs in as Ann to make its add call.
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        // openSettings finds the row by its shown text, so the name here must match the one given
        // to own.
        return openSettings(loginThroughApp(ANN, "secret12"), "Front door");
    }

    @Test
    public void detailsShowTheDevice() {
        Activity settings = frontDoorSettings();
        click(settings, R.id.rl_detail);
        Activity info = follow();
        assertTrue(info instanceof ActivityDeviceInfo);
        String shown = allText(info.findViewById(R.id.device_para_set_list));
        // Name and serial come from this test; the firmware, hardware and MAC strings are not set
        // here, so they come from the simulator's record for this serial.
        for (String s : new String[]{"Front door", "1.0.3", "HW1.0", "DB1905000101", "00:1A:2B:3C:4D:01"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
    }

    @Test
    public void newPhotoIsUploadedAndShown() throws Exception {
        Activity settings = frontDoorSettings();
        click(settings, R.id.user_icon);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the chooser is the gallery; grantingTheCameraTakesThePhoto uses position 0
        // for the camera.
        choose.getListView().performItemClick(null, 1, 1); // from the gallery
        idleFor(100);
        ShadowActivity screen = shadowOf(settings);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        // A real 40x30 red PNG is written to the app's files directory, so the Uri handed back as
        // the picked image points at a readable file.
        File picked = new File(settings.getFilesDir(), "picked.png");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick result to the settings screen's onActivityResult, which is expected to
        // start the crop request read next.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop intent names the file it wants the cropped image in; writing the bitmap there
        // does what a crop app would do.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries no data; the app reads the cropped image from the output file it
        // asked for.
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // No OkHttp call left running means the photo upload has finished.
        waitUntil("the upload", () -> MyApplication.getOkHttpClientInstance().dispatcher().runningCallsCount() == 0);

        // back to the list through the prompt, and the settings opened anew show the photo from the server
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back does not close the screen at once; it shows a prompt, and its positive button leads
        // back to the list.
        assertFalse(settings.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // follow returns the list screen, and the settings are opened again so the photo must come
        // from the server and not from the old screen.
        Activity again = openSettings(follow(), "Front door");
        ImageView icon = again.findViewById(R.id.user_icon);
        // While the icon is still made from the doorbell_bg resource, the photo has not arrived.
        waitUntil("the photo", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.doorbell_bg); // the placeholder
        // devPhoto of the first device in Ann's list, which holds only this doorbell.
        String photo = new JSONObject(asUser(ANN, "secret12", "devices/user/info")).getJSONArray("data")
                .getJSONObject(0).getString("devPhoto");
        assertTrue(photo, photo.startsWith("DB1905000101-"));
        // The server must also hold a non-empty file under that photo name.
        assertTrue(sim("GET", "devlogo/" + photo, null).length() > 0);
    }

    @Test
    public void grantingTheCameraTakesThePhoto() {
        Activity settings = frontDoorSettings();
        click(settings, R.id.user_icon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; the result is delivered by hand, as
        // no permission dialog runs.
        settings.onRequestPermissionsResult(ActivitySettingDevice.CAMERA_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // the camera app is asked for the photo; Robolectric has no media scanner for the file handed to it
        NullPointerException noScanner = assertThrows(NullPointerException.class, () -> idleFor(100));
        // The top stack frame must be scanFile, so any other NullPointerException still fails the
        // test.
        assertEquals("scanFile", noScanner.getStackTrace()[0].getMethodName());
    }

    @Test
    public void loadingMoreClipsBeforeAnyListArrives() {
        account(ANN, "secret12", "Ann");
        loginThroughApp(ANN, "secret12");
        // This call ends the app's session, as a login on another phone does, so the clips
        // screen's first request gets the logged-in-elsewhere prompt instead of a list.
        asUser(ANN, "secret12", "v1/user/update"); // the account logged in on another phone
        Activity clips = launch(new Intent(app(), ActivityCamerasAll.class).putExtra(ActivityCamerasAll.MSG_UUID, "CMR3T7Y1U5I9O2P6A4S8"));
        waitUntil("the prompt", () -> ShadowDialog.getLatestDialog() != null);
        ((SuperSwipeRefreshLayout) clips.findViewById(R.id.swipe_refresh)).setLoadMore(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of main looper time the screen must still be open.
        assertFalse(clips.isFinishing());
    }

    @Test
    public void deleteRefusedByTheServer() {
        account(ANN, "secret12", "Ann");
        account(BOB, "secret34", "Bob");
        own(BOB, "secret34", "IPC1905000201", "Garden");
        // Bob shares the camera with Ann, so Ann sees Garden as a shared device.
        asUser(BOB, "secret34", "devices/user/share?sn=IPC1905000201&toUserEmail=" + ANN);
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), "Garden");
        // the owner removes the device meanwhile
        String id = asUser(BOB, "secret34", "devices/user/info").replaceAll("(?s).*\"pkCudevId\":\"(\\d+)\".*", "$1");
        asUser(BOB, "secret34", "devices/user/delete?pkCudevId=" + id);
        confirmDelete(settings);
        waitUntil("the refusal", () -> settings.getString(R.string.device_exs).equals(lastToast()));
        // The refusal starts no screen, so Ann stays on the settings.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // the account logged in on another phone
        asUser(ANN, "secret12", "v1/user/update");
        // Second attempt after the session was ended elsewhere: the answer is now the
        // logged-in-elsewhere prompt, whose positive button leads to the login screen.
        confirmDelete(settings);
        waitUntil("the prompt", () -> dialogText(ShadowDialog.getLatestDialog()).contains(settings.getString(R.string.Someone_Logged_in)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(follow() instanceof UserActivity);
    }

    private static void confirmDelete(Activity settings) {
        // The delete row must show its confirmation AlertDialog at once, since the latest dialog
        // is taken straight away.
        click(settings, R.id.rl_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteRemovesTheDevice() {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        // A second device keeps the list non-empty once Front door is gone.
        own(ANN, "secret12", "IPC1905000201", "Garden");
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), "Front door");
        confirmDelete(settings);
        // peek leaves the started activity in place for follow to take next.
        waitUntil("the list again", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity main = follow();
        assertTrue(main instanceof MainActivity);
        // Waiting for the Garden row makes sure the list has loaded again before the absence of
        // Front door is checked.
        row(main, "Garden");
        assertFalse(allText(main.findViewById(R.id.camera_recyclerView)).contains("Front door"));
        String left = asUser(ANN, "secret12", "devices/user/info");
        assertFalse(left, left.contains("DB1905000101"));
        assertTrue(left, left.contains("IPC1905000201"));
    }

    @Test
    public void sensitivityRowOnlyForACameraSetsItsMotionSensitivity() {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        own(ANN, "secret12", "IPC1905000201", "Garden");
        Activity main = loginThroughApp(ANN, "secret12");
        Activity bell = openSettings(main, "Front door");
        // The sensitivity row is hidden for the doorbell and shown for the camera.
        assertEquals(View.GONE, bell.findViewById(R.id.rl_sensitivity).getVisibility());
        Activity cam = openSettings(main, "Garden");
        assertEquals(View.VISIBLE, cam.findViewById(R.id.rl_sensitivity).getVisibility());

        Activity screen = sensitivity(cam); // the camera is set to 75
        // A level of 75 on the camera shows as the high button.
        waitUntil("the camera's level", () -> checked(screen) == R.id.rb_sensitivity_high);
        screen.findViewById(R.id.rb_sensitivity_low).performClick();
        waitUntil("the camera's answer", () -> "Success".equals(lastToast()));
        // The low button sets the camera's simulated device, looked up by uid, to 25.
        assertEquals(25, ((Number) deviceValue("CMR3T7Y1U5I9O2P6A4S8", "sensitivity")).intValue());
        screen.finish();
        Activity again = sensitivity(cam);
        // The reopened screen has to ask the device for its level again, and it must now show low.
        idleFor(300);
        waitUntil("the camera's level", () -> checked(again) == R.id.rb_sensitivity_low);
    }

    private Activity sensitivity(Activity settings) {
        click(settings, R.id.rl_sensitivity);
        Activity screen = follow();
        assertTrue(screen instanceof ActivitySettingSensitivity);
        return screen;
    }

    private static int checked(Activity screen) {
        // getCheckedRadioButtonId gives -1 while no button is checked, so the waits above keep
        // polling until the device's level arrives.
        return ((android.widget.RadioGroup) screen.findViewById(R.id.rg_sensitivity)).getCheckedRadioButtonId();
    }

    @Test
    public void sharedDeviceShowsWhoSharedIt() {
        account(ANN, "secret12", "Ann");
        account(BOB, "secret34", "Bob");
        own(ANN, "secret12", "IPC1905000201", "Garden");
        asUser(ANN, "secret12", "devices/user/share?sn=IPC1905000201&toUserEmail=" + BOB);
        Activity settings = openSettings(loginThroughApp(BOB, "secret34"), "Garden");
        // tv_from shows the email of the account that shared the device.
        waitUntil("the sharer", () -> text(settings, R.id.tv_from).contains(ANN));
        // A shared device shows no upgrade row.
        assertEquals(View.GONE, settings.findViewById(R.id.rl_updata).getVisibility());
    }
}
