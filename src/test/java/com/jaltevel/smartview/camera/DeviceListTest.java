/*
 * Checks the main screen's device list after a login through the app: owned and shared rows, each
 * row's push switches as saved on the server, event pictures fetched on pull-to-refresh, and the
 * log-in-again prompt after another login takes the session. Server state is prepared and read
 * back outside the app with asUser, bind and sim calls. refresh toggles the swipe layout to start
 * a reload, and a row counts as pictured once its image view's scale type is FIT_XY.
 */
package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.user.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.jaltevel.smartview.camera.DeviceListSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppTestBase {
    /**
     * The first account owns a doorbell and is sent a camera shared by the second account; one
     * button event is simulated before the login.
     */
    @Test
    public void listShowsOwnAndSharedDevicesTheirEventPictureAndEachRowsSwitches() throws JSONException {
        account("ann@mail.example", "secret12", "Ann");
        account("bob@mail.example", "secret34", "Bob");
        bind("ann@mail.example", "secret12", "DB1905000101", "Front door");
        bind("bob@mail.example", "secret34", "IPC1905000201", "Garden");
        asUser("bob@mail.example", "secret34", "devices/user/share?sn=IPC1905000201&toUserEmail=ann@mail.example");
        sim("POST", "sim/event?sn=DB1905000101&event=button", null);
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("two rows", () -> list.getChildCount() == 2);
        assertEquals("Owner", rowText(row(list, "Front door"), R.id.device_type_so));
        assertEquals("Share", rowText(row(list, "Garden"), R.id.device_type_so));

        // one row's call switch off: that row keeps its motion flag, the other row keeps its flags
        tap(row(list, "Front door"), R.id.switchcall);
        waitUntil("the call flag saved", DeviceListSupport::httpIdle);
        assertEquals("1/0 1/1", flags());

        // pull to refresh: the latest event's picture is fetched into its own row only
        refresh(main);
        // A picture loaded into a row's cameras view sets its scale type to FIT_XY, and the test
        // uses that as the sign the picture arrived.
        waitUntil("the event picture", () -> ((ImageView) row(list, "Front door").findViewById(R.id.cameras))
                .getScaleType() == ImageView.ScaleType.FIT_XY);
        // A second refresh must not give the Garden row a picture, and must reset neither the
        // switches nor the server flags.
        refresh(main);
        idleFor(300);
        waitUntil("the refresh", DeviceListSupport::httpIdle);
        assertNotEquals(ImageView.ScaleType.FIT_XY, ((ImageView) row(list, "Garden").findViewById(R.id.cameras)).getScaleType());
        View door = row(list, "Front door");
        assertFalse(((Switch) door.findViewById(R.id.switchcall)).isChecked());
        assertTrue(((Switch) door.findViewById(R.id.switchmotion)).isChecked());
        assertTrue(((Switch) row(list, "Garden").findViewById(R.id.switchmotion)).isChecked());
        assertEquals("1/0 1/1", flags());
    }

    @Test
    public void onePullShowsThePictureOfAnEventThatCameAfterTheListShowed() {
        account("ann@mail.example", "secret12", "Ann");
        bind("ann@mail.example", "secret12", "DB1905000101", "Front door");
        bind("ann@mail.example", "secret12", "IPC1905000201", "Garden");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("two rows", () -> list.getChildCount() == 2);
        // Idling and waiting for the HTTP calls first makes sure the events come after everything
        // the list fetched when it first showed.
        idleFor(500);
        waitUntil("the rows' calls", DeviceListSupport::httpIdle);
        sim("POST", "sim/event?sn=DB1905000101&event=button", null);
        sim("POST", "sim/event?sn=IPC1905000201&event=pir", null);
        // A single refresh has to fetch both pictures.
        refresh(main);
        waitUntil("both pictures", () -> pictured(row(list, "Front door")) && pictured(row(list, "Garden")));
    }

    static boolean pictured(View row) {
        return ((ImageView) row.findViewById(R.id.cameras)).getScaleType() == ImageView.ScaleType.FIT_XY;
    }

    /** Motion / call flags of Ann's two devices on the server, Front door first. */
    private static String flags() throws JSONException {
        // Rows are told apart by name. Front door fills the first slot and any other row the
        // second, so the result reads right only with two devices.
        JSONArray rows = new JSONObject(asUser("ann@mail.example", "secret12", "devices/user/info")).getJSONArray("data");
        String front = "", back = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String f = r.getString("pushPirFlag") + "/" + r.getString("pushButtonFlag");
            if ("Front door".equals(r.getString("name"))) front = f; else back = f;
        }
        return front + " " + back;
    }

    @Test
    public void refreshAfterALoginElsewhereAsksToLogInAgain() {
        account("ann@mail.example", "secret12", "Ann");
        bind("ann@mail.example", "secret12", "DB1905000101", "Front door");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the list", () -> list.getChildCount() == 1);
        // A call as the same account from outside the app ends the app's session, so the next
        // refresh gets the log-in-again prompt.
        asUser("ann@mail.example", "secret12", "devices/user/info");
        refresh(main);
        waitUntil("the prompt", () -> "Please log in again".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals(UserActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    static void refresh(Activity a) {
        SuperSwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // Setting false first makes the following true a change from off to on.
        swipe.setRefreshing(false);
        swipe.setRefreshing(true);
    }
}
