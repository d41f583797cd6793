/*
 * Checks the app's start and log-in paths under Robolectric: the first start's choice screen,
 * logging in, a refused password, the next start with a saved user, logging out, and a log-in
 * abandoned before its answer. Devices and photos are set up at the cloud through a second session
 * from loginElsewhere and callAs, so only the step under test goes through the app's screens. The
 * static helpers png and shownPicture are shared with AccountTest, to make test pictures and to
 * read back the file an image view was given.
 */
package com.jaltevel.smartview.user;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.FragmentMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the first start, log in, the start with a saved user, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends UserTestBase {
    @Test
    public void firstStartOffersLogInOrSignUp() {
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity shown = follow();
        assertTrue(shown instanceof UserActivity);
        assertTrue(shownFragment(shown) instanceof FragmentLoginOrSignup);
        assertTrue(shown.findViewById(R.id.btn_los_login).isShown());
        assertTrue(shown.findViewById(R.id.btn_los_signup).isShown());
    }

    @Test
    public void logInOpensTheMainScreenWithTheAccountsDevices() {
        account("ann@mail.example", "secret12", "Ann");
        // The device is bound through another session before the app logs in, so the list must
        // show exactly one entry.
        callAs(loginElsewhere("ann@mail.example", "secret12"), "POST", "devices/user/add?sn=DB1905000101&name=Front", null);
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        assertTrue(main instanceof MainActivity);
        waitUntil("the device list", () -> listedDevices(main) == 1);
        assertTrue(shownFragment(main) instanceof FragmentMenu);
    }

    @Test
    public void aWrongPasswordIsRefused() {
        account("ann@mail.example", "secret12", "Ann");
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity user = follow();
        click(user, R.id.btn_los_login);
        type(user, R.id.et_email, "ann@mail.example");
        type(user, R.id.et_passwd, "secret99");
        click(user, R.id.btn_login);
        waitForDialog(str(R.string.invalidate_email_or_password));
        // No activity was started, so the refusal keeps the user on the log-in screen.
        assertEquals(null, shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void aSavedUserIsLoggedInAtTheNextStart() throws IOException {
        account("ann@mail.example", "secret12", "Ann");
        String other = loginElsewhere("ann@mail.example", "secret12");
        callAs(other, "POST", "devices/user/add?sn=DB1905000101&name=Front", null);
        byte[] picture = png(64, 48);
        // The picture goes up as raw PNG bytes; callAs sends any body as image/png.
        callAs(other, "POST", "v1/user/photo", picture);
        loginThroughApp("ann@mail.example", "secret12");

        // restart replaces the in-memory user and relaunches, so the main screen here comes only
        // from the saved user.
        Activity main = restart();
        assertTrue(main instanceof MainActivity);
        waitUntil("the device list", () -> listedDevices(main) == 1);
        ImageView photo = drawerHeader(main).findViewById(R.id.imageView);
        waitUntil("the user's photo", () -> shownPicture(photo) != null);
        // The drawer's file holds the very bytes that were uploaded.
        assertArrayEquals(picture, shownPicture(photo));
        assertEquals("Ann", text(drawerHeader(main), R.id.text_nickname));
        assertEquals("ann@mail.example", text(drawerHeader(main), R.id.text_email));
    }

    @Test
    public void logOutFromTheDrawer() {
        account("ann@mail.example", "secret12", "Ann");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        drawerItem(main, R.id.nav_logout);
        waitForDialog(str(R.string.user_out));
        pressOk();
        waitUntil("the log-in screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(follow() instanceof UserActivity);
        // The main screen finishes along with the log-out.
        assertTrue(main.isFinishing());

        Activity next = restart();
        assertTrue(next instanceof UserActivity);
        assertTrue(shownFragment(next) instanceof FragmentLoginOrSignup);
    }

    @Test
    public void aLogInLeftBeforeItsAnswerLeavesTheNextAccountAlone() {
        account("ann@mail.example", "secret12", "Ann");
        account("bob@mail.example", "secret34", "Bob");
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity user = follow();
        leaveLogInBeforeItsAnswer(user, "ann@mail.example", "secret12");
        assertTrue(shownFragment(user) instanceof FragmentLoginOrSignup);
        // The abandoned log-in's late answer starts no activity.
        assertEquals(null, shadowOf(app()).peekNextStartedActivity());
        Activity main = loginThroughApp("bob@mail.example", "secret34");
        assertEquals("bob@mail.example", text(drawerHeader(main), R.id.text_email));
        assertEquals("Bob", text(drawerHeader(main), R.id.text_nickname));
    }

    static byte[] png(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Each pixel gets the same base value plus its column index x, so neighbouring columns
        // differ.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, 0xC03020 + x);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so these bytes can be compared byte for byte with what the app stored.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The bytes of the picture file the image view was given (its uri), or null. */
    static byte[] shownPicture(ImageView v) {
        // Reads ImageView's private mUri field, the uri last given through setImageURI; it is null
        // when the view was given nothing that way.
        Uri uri = ReflectionHelpers.getField(v, "mUri");
        try {
            // A uri whose file cannot be read answers null, the same as no uri.
            return uri == null ? null : Files.readAllBytes(new File(uri.getPath()).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(android.view.View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }
}
