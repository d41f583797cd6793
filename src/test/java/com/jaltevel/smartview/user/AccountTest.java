/*
 * Drives the app's sign-up, forgotten-password, profile and about screens under Robolectric, then
 * checks each outcome both on the screens and at the cloud. Each test first builds its starting
 * state with the base-class steps (account, loginThroughApp, restart, loginElsewhere). It then
 * works views by id with click and type, and uses waitUntil until a toast, a dialog or a started
 * activity shows the answer. Where a screen returns a result, the test pops the started intent
 * itself, launches it, and hands the finished activity's result back with receiveResult, because
 * the shadow application only records started intents. Private helpers open the sign-up form, fill
 * its four fields, check one field's error, log in on a fresh start and reach a profile row.
 */
package com.jaltevel.smartview.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.MyApplication;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityAbout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: sign up, forgotten password, the profile, about; and the session and code rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends UserTestBase {
    /**
     * The one address the sign-up, profile and session tests use, so direct logins at the cloud
     * can check what the app stored.
     */
    private static final String EMAIL = "bob@mail.example";

    @Test
    public void signUpMakesTheAccountAndOpensTheMainScreen() {
        Activity user = signupForm();
        Activity main = signUpBob(user);
        assertTrue(main instanceof MainActivity);
        // listedDevices answers -1 while no list is shown, so waiting for 0 proves that the list
        // loaded and is empty, not merely that it is absent.
        waitUntil("the (empty) device list", () -> listedDevices(main) == 0);
        assertEquals("Bob", ((TextView) drawerHeader(main).findViewById(R.id.text_nickname)).getText().toString());
        // A direct login at the cloud with the password typed on the form proves the account was
        // stored together with the nickname from the form.
        assertTrue(sim("POST", "v1/user/login?username=" + EMAIL + "&password=secret12", null).contains("\"nickname\":\"Bob\""));
    }

    @Test
    public void signUpAfterALogInLeftBeforeItsAnswerOpensTheNewAccount() {
        account("ann@mail.example", "secret12", "Ann");
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity user = follow();
        // The abandoned log-in's late answer must not carry the earlier account into the sign-up;
        // the drawer's address at the end checks this.
        leaveLogInBeforeItsAnswer(user, "ann@mail.example", "secret12");
        click(user, R.id.btn_los_signup);
        Activity main = signUpBob(user);
        waitUntil("the (empty) device list", () -> listedDevices(main) == 0);
        assertEquals(EMAIL, ((TextView) drawerHeader(main).findViewById(R.id.text_email)).getText().toString());
    }

    /** Signs Bob up on the sign-up form with the mailed code; returns the main screen it opens. */
    private Activity signUpBob(Activity user) {
        fill(user, "Bob", EMAIL, "secret12", "secret12");
        click(user, R.id.get_vercode);
        // The code must be sent before it can be read from the mail; waiting for the send_vercode
        // toast keeps these two steps in order.
        waitUntil("the code sent", () -> str(R.string.send_vercode).equals(lastToast()));
        type(user, R.id.editext_vercode, mailed(EMAIL, "code"));
        click(user, R.id.btn_regist);
        // Registration answers asynchronously, so the wait is for a started activity, which follow
        // then opens as the main screen.
        waitUntil("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow();
    }

    @Test
    public void signUpShowsEachInputRule() {
        Activity a = signupForm();
        // An empty-field message is the "please input" text, one space and the field's label; for
        // an empty nickname that is the input text, a space, then user_nickname.
        String enter = str(R.string.common_please_input) + " ";
        // Each rule call refills all four fields, presses register and compares the error of the
        // one TextInputLayout named, so a case depends only on its own inputs.
        rule(a, "", EMAIL, "secret12", "secret12", R.id.ti_nickname, enter + str(R.string.user_nickname));
        rule(a, "Bob", "", "secret12", "secret12", R.id.ti_email, enter + str(R.string.user_email));
        rule(a, "Bob", EMAIL, "", "secret12", R.id.ti_passwd, enter + str(R.string.user_password));
        rule(a, "Bob", EMAIL, "secret12", "", R.id.ti_passwdconfirm, enter + str(R.string.user_confirm_password));
        // A 22-character nickname.
        rule(a, "B123456789012345678901", EMAIL, "secret12", "secret12", R.id.ti_nickname, str(R.string.user_email_toolong));
        // A 29-character address.
        rule(a, "Bob", "bob1234567890123@mail.example", "secret12", "secret12", R.id.ti_email, str(R.string.user_password_toolong_25));
        // A 5-character password, typed the same in both fields so only its length fails.
        rule(a, "Bob", EMAIL, "sec12", "sec12", R.id.ti_passwd, str(R.string.user_password_tooshort));
        // An 11-character password.
        rule(a, "Bob", EMAIL, "secret12345", "secret12345", R.id.ti_passwd, str(R.string.user_password_toolong));
        rule(a, "Bob", EMAIL, "secret12", "secret13", R.id.ti_passwdconfirm, str(R.string.user_password_notsame));
        // The nickname ends with a character written as a UTF-16 surrogate pair.
        rule(a, "Bob\uD83D\uDE00", EMAIL, "secret12", "secret12", R.id.ti_nickname, str(R.string.check_input));
        rule(a, "Bob", "bob@mail", "secret12", "secret12", R.id.ti_email, str(R.string.check_email));
        // A password containing a space.
        rule(a, "Bob", EMAIL, "secret 12", "secret 12", R.id.ti_passwd, str(R.string.check_input));
        // the code: none typed, and asking for one for a malformed address
        fill(a, "Bob", EMAIL, "secret12", "secret12");
        // With all four fields valid but no code typed, the refusal comes as a toast rather than
        // as a field error.
        click(a, R.id.btn_regist);
        waitUntil("the missing code", () -> str(R.string.vercode_null).equals(lastToast()));
        type(a, R.id.et_email, "bob@@mail");
        click(a, R.id.get_vercode);
        waitForDialog(str(R.string.emil_legal));
    }

    @Test
    public void anAddressAlreadyRegisteredIsRefused() {
        account(EMAIL, "secret12", "Bob");
        Activity a = signupForm();
        fill(a, "Robert", EMAIL, "other123", "other123");
        click(a, R.id.get_vercode);
        // The refusal comes when the code is asked for; the empty mail check after it shows that
        // no code went out for the taken address.
        waitForDialog(str(R.string.user_exist));
        assertTrue(mailed(EMAIL, "code").isEmpty());
    }

    @Test
    public void aWrongOrExpiredCodeIsRefused() {
        Activity a = signupForm();
        fill(a, "Bob", EMAIL, "secret12", "secret12");
        click(a, R.id.get_vercode);
        waitUntil("the code sent", () -> str(R.string.send_vercode).equals(lastToast()));
        String code = mailed(EMAIL, "code");
        // The typed code always differs from the mailed one: "4321" when the mailed code is
        // "1234", otherwise "1234".
        type(a, R.id.editext_vercode, code.equals("1234") ? "4321" : "1234");
        click(a, R.id.btn_regist);
        waitUntil("the wrong code", () -> str(R.string.vercode_error).equals(lastToast()));

        // codes now expire at once; the button can be pressed again when its count-down is over
        sim("POST", "sim/codettl?ms=1", null);
        // Idling the main looper 121 seconds runs the button's count-down to its end; the test
        // relies on that count-down being no longer than this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(a.findViewById(R.id.get_vercode).isEnabled());
        // Clearing the toasts makes the next wait see a fresh send_vercode toast, not the one left
        // from the first request.
        ShadowToast.reset();
        click(a, R.id.get_vercode);
        waitUntil("a new code sent", () -> str(R.string.send_vercode).equals(lastToast()));
        type(a, R.id.editext_vercode, mailed(EMAIL, "code"));
        click(a, R.id.btn_regist);
        waitUntil("the expired code", () -> str(R.string.vercode_timeout).equals(lastToast()));
        // After the refused sign-ups, a direct login with the typed password gets an answer with
        // result 517 rather than the nickname seen after a successful sign-up.
        assertTrue(sim("POST", "v1/user/login?username=" + EMAIL + "&password=secret12", null).contains("\"result\":517"));
    }

    @Test
    public void aForgottenPasswordIsReplacedByAMailedOne() {
        account(EMAIL, "secret12", "Bob");
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity a = follow();
        click(a, R.id.btn_los_login);
        click(a, R.id.tv_forgetpwd);
        assertTrue(shownFragment(a) instanceof FragmentForgetPassword);
        type(a, R.id.et_email, EMAIL);
        click(a, R.id.get_vercode);
        // This screen confirms the sent code by the hint text under the field, not by a toast.
        waitUntil("the code sent", () -> text(a, R.id.vercode_send_hint).equals(str(R.string.forgetpassword_vercode)));
        type(a, R.id.vercode_editext, mailed(EMAIL, "code"));
        click(a, R.id.btn_submit);
        waitForDialog(str(R.string.success));
        String mailedPassword = mailed(EMAIL, "password");
        // The replacement password read from the mail has 8 characters.
        assertEquals(8, mailedPassword.length());
        pressOk();
        // OK on the success dialog finishes this screen and starts a new user screen.
        assertTrue(a.isFinishing());
        assertTrue(follow() instanceof UserActivity);

        // A fresh start with the mailed password reaches the main screen, so the cloud replaced
        // the old password.
        assertTrue(restartAndLogIn(EMAIL, mailedPassword) instanceof MainActivity);
    }

    @Test
    public void anExpiredCodeForAForgottenPasswordIsSaid() {
        account(EMAIL, "secret12", "Bob");
        // The short code lifetime is set before asking, so the code this request mails has already
        // expired when it is submitted.
        sim("POST", "sim/codettl?ms=1", null);
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity a = follow();
        click(a, R.id.btn_los_login);
        click(a, R.id.tv_forgetpwd);
        type(a, R.id.et_email, EMAIL);
        click(a, R.id.get_vercode);
        waitUntil("the code sent", () -> text(a, R.id.vercode_send_hint).equals(str(R.string.forgetpassword_vercode)));
        type(a, R.id.vercode_editext, mailed(EMAIL, "code"));
        click(a, R.id.btn_submit);
        waitUntil("the expired code", () -> str(R.string.vercode_timeout).equals(lastToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawer shows the photo file: decoding it needs real graphics
    public void theProfileChangesNicknamePasswordAndPhoto() throws IOException {
        account(EMAIL, "secret12", "Bob");
        Activity main = loginThroughApp(EMAIL, "secret12");
        // Tapping the photo in the drawer header starts the profile screen, which follow opens.
        drawerHeader(main).findViewById(R.id.imageView).performClick();
        Activity modify = follow();
        assertTrue(modify instanceof ActivityUserModify);

        // the nickname
        row(modify, 1).performClick();
        // getNextStartedActivity removes the intent from the recorded list, so a later call sees
        // only intents started after it.
        Intent toName = shadowOf(app()).getNextStartedActivity();
        Activity name = launch(toName);
        type(name, R.id.et_user_nickname, "Bobby");
        click(name, R.id.btn_user_nickname_done);
        // The nickname screen finishes only once the save has been answered.
        waitUntil("the nickname saved", name::isFinishing);
        // The result is handed back by hand; without it the profile row keeps showing the old
        // nickname.
        shadowOf(modify).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("Bobby", ((TextView) row(modify, 1).findViewById(R.id.rightText)).getText().toString());

        // the password: a wrong old one, then the right one
        row(modify, 2).performClick();
        Intent toPassword = shadowOf(app()).getNextStartedActivity();
        Activity pw = launch(toPassword);
        type(pw, R.id.old_et_passwd, "secret99");
        type(pw, R.id.new_et_passwd, "newpass1");
        type(pw, R.id.cf_et_passwd, "newpass1");
        click(pw, R.id.btn_ok);
        // A wrong old password is refused with a dialog; the new passwords stay typed, so only the
        // old one is retyped.
        waitForDialog(str(R.string.camera_psw_err));
        pressOk();
        type(pw, R.id.old_et_passwd, "secret12");
        click(pw, R.id.btn_ok);
        waitForDialog(str(R.string.password_modifiction));
        pressOk();
        assertTrue(pw.isFinishing());
        shadowOf(modify).receiveResult(toPassword, shadowOf(pw).getResultCode(), shadowOf(pw).getResultIntent());

        // a photo from the gallery, cropped by the crop app
        click(modify, R.id.user_icon);
        ListView items = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        // Position 1 of the photo dialog's list leads to the gallery, as the chooser action
        // checked below shows.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        idleFor(100);
        Intent gallery = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        File picked = new File(app().getCacheDir(), "gallery.png");
        // The picked picture is a 120 by 90 PNG written into the cache folder, so the file uri
        // given back points at a real file.
        Files.write(picked.toPath(), LoginTest.png(120, 90));
        shadowOf(modify).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(app()).getNextStartedActivity();
        byte[] cropped = LoginTest.png(96, 72);
        // The test acts as the crop app: it writes a 96 by 72 PNG to the path given in
        // EXTRA_OUTPUT, whose bytes are compared with the drawer's picture later.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cropped);
        shadowOf(modify).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // No running calls in the app's OkHttp dispatcher is taken as the photo upload being
        // finished.
        waitUntil("the upload", () -> MyApplication.getOkHttpClientInstance().dispatcher().runningCallsCount() == 0);

        // back on the main screen, then at the next start
        modify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key on the profile screen starts the main screen again, with the nickname from
        // the result.
        Activity back = follow();
        assertEquals("Bobby", ((TextView) drawerHeader(back).findViewById(R.id.text_nickname)).getText().toString());
        Activity again = restart();
        assertTrue(again instanceof MainActivity);
        waitUntil("the device list", () -> listedDevices(again) == 0);
        // After the restart the drawer shows the exact cropped bytes, read through the image
        // view's uri.
        assertArrayEquals(cropped, LoginTest.shownPicture((ImageView) drawerHeader(again).findViewById(R.id.imageView)));
        // The fresh start brings up no dialog, unlike a start whose saved password was changed
        // from another client.
        assertTrue(dialogText().isEmpty());

        // The old password now gets an answer with result 513 from the cloud.
        assertTrue(sim("POST", "v1/user/login?username=" + EMAIL + "&password=secret12", null).contains("\"result\":513"));
        String session = loginElsewhere(EMAIL, "newpass1");
        // A second session can fetch a non-empty photo, so the upload reached the cloud.
        assertTrue(callAs(session, "GET", "v1/user/photo", null).length > 0);
        assertTrue(sim("POST", "v1/user/login?username=" + EMAIL + "&password=newpass1", null).contains("\"nickname\":\"Bobby\""));
    }

    @Test
    public void aboutShowsTheVersion() throws IOException {
        account(EMAIL, "secret12", "Bob");
        Activity main = loginThroughApp(EMAIL, "secret12");
        drawerItem(main, R.id.nav_about);
        // The network goes away after the drawer tap but before follow creates the about screen,
        // so that screen opens offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        Activity about = follow();
        assertTrue(about instanceof ActivityAbout);
        assertEquals(str(R.string.check_network), lastToast()); // opened offline
        // The expected version is the manifest's versionName; the path is relative to the working
        // directory, which must be the app module's folder.
        Matcher m = Pattern.compile("android:versionName=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        assertTrue(m.find());
        // For a versionName of 1.2 the screen must show "SmartView v1.2".
        assertEquals("SmartView v" + m.group(1), text(about, R.id.tv_edition));
    }

    @Test
    public void aLoginElsewhereEndsThisSession() {
        account(EMAIL, "secret12", "Bob");
        Activity main = loginThroughApp(EMAIL, "secret12");
        // The second login is made before the app calls the cloud again, so the log-out call finds
        // its session replaced.
        loginElsewhere(EMAIL, "secret12");
        drawerItem(main, R.id.nav_logout);
        // The first OK confirms the log-out; the cloud's answer then raises the second dialog.
        pressOk();
        waitForDialog(str(R.string.Someone_Logged_in));
        pressOk();
        assertTrue(follow() instanceof UserActivity);
        Activity next = restart();
        assertTrue(next instanceof UserActivity);
        // After the restart the log-in or sign-up choice shows, so the saved user was cleared.
        assertTrue(shownFragment(next) instanceof FragmentLoginOrSignup);
    }

    @Test
    public void aSavedPasswordChangedElsewhereAsksToLogInAgain() {
        account(EMAIL, "secret12", "Bob");
        loginThroughApp(EMAIL, "secret12");
        // The password is changed from another session, so the password the app saved is stale at
        // the next start.
        callAs(loginElsewhere(EMAIL, "secret12"), "POST", "v1/user/update_password?pwd=secret12&newpwd=other123", null);
        Activity main = restart();
        assertTrue(main instanceof MainActivity);
        waitForDialog(str(R.string.camera_psw_err));
        pressOk();
        assertTrue(follow() instanceof UserActivity);
        // A further restart stays on the user screen, so the stale saved user was dropped.
        assertTrue(restart() instanceof UserActivity);
    }

    /**
     * Starts the app as the launcher does and opens the sign-up form from the choice screen.
     */
    private Activity signupForm() {
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity a = follow();
        click(a, R.id.btn_los_signup);
        assertTrue(shownFragment(a) instanceof FragmentSignup);
        return a;
    }

    private static void fill(Activity a, String nick, String email, String pw, String pw2) {
        type(a, R.id.et_nickname, nick);
        type(a, R.id.et_email, email);
        type(a, R.id.et_passwd, pw);
        type(a, R.id.et_passwdconfirm, pw2);
    }

    private static void rule(Activity a, String nick, String email, String pw, String pw2, int field, String message) {
        fill(a, nick, email, pw, pw2);
        click(a, R.id.btn_regist);
        // getError is passed through String.valueOf, so a field without an error compares as
        // "null" and fails the assertion.
        assertEquals(message, String.valueOf(((TextInputLayout) a.findViewById(field)).getError()));
    }

    /** Logs in again from the log-in screen of a new start. */
    private Activity restartAndLogIn(String email, String password) {
        // restart lands on the user screen with the choice shown, since no user is saved here.
        Activity a = restart();
        click(a, R.id.btn_los_login);
        type(a, R.id.et_email, email);
        type(a, R.id.et_passwd, password);
        click(a, R.id.btn_login);
        waitUntil("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow();
    }

    private static View row(Activity modify, int position) {
        RecyclerView rv = modify.findViewById(R.id.recyclerView);
        // Measuring and laying out the list at 480 by 800 creates holders for the rows that fit;
        // without a layout pass findViewHolderForAdapterPosition answers null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
