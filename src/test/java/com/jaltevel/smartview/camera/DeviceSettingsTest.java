package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends DeviceSettingsBase {
    private static final String ANN = "ann@mail.example";

    @Test
    public void detailsShowTheDevice() {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), "Front door");
        click(settings, R.id.rl_detail);
        Activity info = follow();
        assertTrue(info instanceof ActivityDeviceInfo);
        String shown = allText(info.findViewById(R.id.device_para_set_list));
        System.out.println("INFO " + shown);
        for (String s : new String[]{"Front door", "1.0.3", "HW1.0", "DB1905000101", "00:1A:2B:3C:4D:01"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
    }

    @Test
    public void newPhotoIsUploadedAndShown() throws Exception {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), "Front door");
        click(settings, R.id.user_icon);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1); // from the gallery
        idleFor(100);
        ShadowActivity screen = shadowOf(settings);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        File picked = new File(settings.getFilesDir(), "picked.png");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitUntil("the upload", () -> com.MyApplication.getOkHttpClientInstance().dispatcher().runningCallsCount() == 0);

        // shown again from the server when the screen is opened anew
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        Activity again = openSettings(follow(), "Front door");
        ImageView icon = again.findViewById(R.id.user_icon);
        waitUntil("the photo", () -> !(icon.getDrawable() instanceof android.graphics.drawable.GradientDrawable));
        System.out.println("DRAWABLE " + icon.getDrawable());
        String info = asUser(ANN, "secret12", "devices/user/info");
        System.out.println("INFO " + info);
    }

    @Test
    public void deleteRemovesTheDevice() {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        own(ANN, "secret12", "IPC1905000201", "Garden");
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), "Front door");
        click(settings, R.id.rl_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the list again", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity main = follow();
        assertTrue(main instanceof MainActivity);
        row(main, "Garden");
        assertFalse(allText(main.findViewById(R.id.camera_recyclerView)).contains("Front door"));
        String left = asUser(ANN, "secret12", "devices/user/info");
        assertFalse(left, left.contains("DB1905000101"));
        assertTrue(left, left.contains("IPC1905000201"));
    }

    @Test
    public void sensitivityRowOnlyForACamera() {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        own(ANN, "secret12", "IPC1905000201", "Garden");
        Activity main = loginThroughApp(ANN, "secret12");
        Activity bell = openSettings(main, "Front door");
        assertEquals(View.GONE, bell.findViewById(R.id.rl_sensitivity).getVisibility());
        Activity cam = openSettings(main, "Garden");
        assertEquals(View.VISIBLE, cam.findViewById(R.id.rl_sensitivity).getVisibility());
        click(cam, R.id.rl_sensitivity);
        assertTrue(follow() instanceof ActivitySettingSensitivity);
    }

    @Test
    public void sharedDeviceShowsWhoSharedIt() {
        account(ANN, "secret12", "Ann");
        account("bob@mail.example", "secret34", "Bob");
        own(ANN, "secret12", "IPC1905000201", "Garden");
        asUser(ANN, "secret12", "devices/user/share?sn=IPC1905000201&toUserEmail=bob@mail.example");
        Activity settings = openSettings(loginThroughApp("bob@mail.example", "secret34"), "Garden");
        waitUntil("the sharer", () -> text(settings, R.id.tv_from).contains(ANN));
        assertEquals(View.GONE, settings.findViewById(R.id.rl_updata).getVisibility());
    }
}
