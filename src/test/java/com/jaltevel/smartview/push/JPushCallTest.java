/*
 * Robolectric tests for pushes delivered through JPush: a doorbell button push opens the call
 * screen, which binds the ringer and can be answered or declined. They also cover DownloadService
 * saving visitor pictures for several pushes in a row and refetching one not yet uploaded. ringer
 * is shared with other push tests; it registers a fake alarm sound and a binder for
 * PushSoundService and collects every shadow media player created.
 */
package com.jaltevel.smartview.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.MyApplication;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCall;
import com.jaltevel.smartview.camera.ActivityLiveView;
import com.jaltevel.smartview.utils.DownloadService;
import com.jaltevel.smartview.utils.PushSoundService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JPushCallTest extends PushTestBase {
    @Test
    public void buttonPressRingsAndAnswerOpensTheLiveView() throws Exception {
        annLoggedInWithFrontDoorbell();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ServiceController<PushSoundService> ring = ringer(app(), players);

        JSONObject push = event(DOORBELL, "button", null);
        jpush(push);
        // peek leaves the intent queued for follow() to launch.
        Intent call = shadowOf(app()).peekNextStartedActivity();
        assertEquals(ActivityCall.class.getName(), call.getComponent().getClassName());
        Activity screen = follow();
        // Android calls onBind when the call screen binds the ringer
        assertTrue(shadowOf(app()).getBoundServiceConnections().size() > 0);
        // Robolectric does not bind by itself, so the test calls onBind on the ringer now.
        ring.bind();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("Front", text(screen, R.id.call_doolbell_name));
        long time = Long.parseLong(new JSONObject(push.getString("extras")).getString("time"));
        // The pattern's spacing matches the text the screen shows exactly.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss     ").format(new Date(time)), text(screen, R.id.call_time));
        ImageView picture = screen.findViewById(R.id.user_icon_call);
        // The picture loads asynchronously through Glide, so the test polls until a GlideDrawable
        // is set.
        waitUntil("the visitor picture", () -> picture.getDrawable() instanceof GlideDrawable);

        click(screen, R.id.btn_call);
        Intent live = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivityLiveView.class.getName(), live.getComponent().getClassName());
        // Answering passes the doorbell uid and "call" as the type to the live view.
        assertEquals(DOORBELL_UID, live.getStringExtra("arg_uid"));
        assertEquals("call", live.getStringExtra("arg_type"));
        assertTrue(screen.isFinishing());
        // Waits until OkHttp has no request running, so the answer has reached the cloud before it
        // is queried.
        waitUntil("the answer reaches the cloud", () -> MyApplication.getOkHttpClientInstance().dispatcher().runningCallsCount() == 0);
        // The where_status=1 query must list the answered push by its id.
        String answered = sessionCall("ann@mail.example", "secret12", "doorbell/user/pushmsg?uid=" + DOORBELL_UID + "&where_status=1", "GET");
        assertTrue(answered, answered.contains("\"id\":\"" + push.getJSONObject("pushmsg").getString("id") + "\""));
        ring.unbind().destroy(); // the call screen is gone
        // Destroying the service leaves the ringtone player in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void visitorPicturesOfPushesInARowAreAllSaved() throws Exception {
        annLoggedInWithFrontDoorbell();
        while (shadowOf(app()).getNextStartedService() != null) ; // services the app started before
        JSONObject pir = event(DOORBELL, "pir", null), button = event(DOORBELL, "button", null);
        jpush(pir);
        jpush(button);
        // The first picture intent creates the service; the second is delivered to the same
        // instance with start id 2.
        ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        download.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        for (JSONObject push : new JSONObject[]{pir, button}) {
            File saved = visitorPicture(new JSONObject(push.getString("extras")).getString("img"));
            // Each push's picture is checked separately, so losing the second while the first is
            // saved fails the test.
            waitUntil("the visitor picture saved", saved::exists);
        }
    }

    @Test
    public void aPictureNotYetUploadedIsFetchedAgainWhileAnotherWaits() throws Exception {
        // next.jpg is on the server from the start; late.jpg is not yet.
        sim("POST", "sim/media?dir=doorbell&id=" + DOORBELL_UID + "&file=next.jpg", "b".getBytes());
        ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class, picture("late.jpg"))
                .create().startCommand(0, 1);
        download.withIntent(picture("next.jpg")).startCommand(0, 2);
        Thread.sleep(500); // the first answer, not found, is in
        // Uploads late.jpg only after the first fetch found nothing, so it must be fetched again.
        sim("POST", "sim/media?dir=doorbell&id=" + DOORBELL_UID + "&file=late.jpg", "a".getBytes());
        waitUntil("the late picture saved", visitorPicture("late.jpg")::exists);
        // The waiting picture must be saved as well, not dropped behind the retry.
        waitUntil("the waiting picture saved", visitorPicture("next.jpg")::exists);
    }

    @Test
    public void declinedOrUnansweredCallGoesBack() throws Exception {
        annLoggedInWithFrontDoorbell();
        ringer(app(), new ArrayList<>());

        jpush(event(DOORBELL, "button", null));
        Activity screen = follow();
        click(screen, R.id.btn_call_no);
        // Declining returns to the main screen and finishes the call screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        idleFor(5100); // past the 5 s throttle of button pushes
        jpush(event(DOORBELL, "button", null));
        screen = follow();
        // Advances the main looper two minutes so the unanswered call times out with no user
        // action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The ringing service, bound as Android binds it for the call screen; players it creates are collected. */
    static ServiceController<PushSoundService> ringer(Context app, List<ShadowMediaPlayer> players) {
        // Gives the default alarm ringtone a 3000 ms media info so the shadow player accepts it as
        // a playable source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // The listener is static on ShadowMediaPlayer and appends each new player, so
        // players.get(0) is the first one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(app, PushSoundService.class);
        ServiceController<PushSoundService> ring = Robolectric.buildService(PushSoundService.class, intent).create();
        // Makes bindService for this intent connect to the service's own MyBinder, as Android
        // would after onBind.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PushSoundService.class), ring.get().new MyBinder());
        return ring;
    }

    /** A picture DownloadService is asked to fetch at once. */
    Intent picture(String name) {
        // An intent carrying the picture name and the doorbell uid, with PUSH_TAG set to "0".
        return new Intent().putExtra(DownloadService.PUSH_PIC, name).putExtra(DownloadService.PUSH_UID, DOORBELL_UID)
                .putExtra(DownloadService.PUSH_TAG, "0");
    }

    File visitorPicture(String name) {
        // Saved visitor pictures are looked up under the app's external Pictures directory in
        // visitor_pic.
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/visitor_pic"), name);
    }
}
