/*
 * Tests of the saved snapshots grid and the big picture fragment, each hosted in a bare activity.
 * Snapshots are written as blank JPEGs of chosen sizes into the folder the grid reads. The shown
 * drawable's width-to-height ratio then tells which file was opened, since the tests do not rely
 * on the grid's order.
 */
package com.jaltevel.smartview.history;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.FragmentBigPicture;
import com.jaltevel.smartview.camera.FragmentPicture;
import com.jaltevel.smartview.mycenter.ActivityPicture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedPicturesTest extends AppTestBase {

    /** A plain activity that hosts a fragment, as a caller would. */
    public static class Host extends AppCompatActivity implements MyBaseFragment.OnFragmentInteractionListener {
        /**
         * Both fragment callbacks are ignored, because the tests check only views and files.
         */
        @Override
        public void onFragmentInteraction(int action) {
        }

        @Override
        public void onFragmentInteraction(int action, Object object) {
        }
    }

    static AppCompatActivity host(Fragment f) {
        // The host is taken through visible() so that added fragment views are attached and laid
        // out.
        AppCompatActivity a = Robolectric.buildActivity(Host.class).create().start().resume().visible().get();
        FrameLayout box = new FrameLayout(a);
        // The container takes the main_content id because the fragment is added into that id.
        box.setId(R.id.main_content);
        a.setContentView(box);
        // commitNow makes the fragment's view exist before returning, and the idle lets its posted
        // work run.
        a.getSupportFragmentManager().beginTransaction().add(R.id.main_content, f).commitNow();
        idleFor(100);
        return a;
    }

    /** A snapshot file of the given size, as the live view saves it. */
    File snapshot(String name, int w, int h) throws IOException {
        // This is the same doorbell_pic folder that the live snapshot helper lists, and it is the
        // folder the grid shows.
        File dir = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/doorbell_pic");
        File f = new File(dir, name);
        // Only the dimensions matter; the pixels stay blank.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    static double aspect(ImageView iv) {
        // For example, a 200×100 picture gives 2.0 and a 100×200 picture gives 0.5.
        return (double) iv.getDrawable().getIntrinsicWidth() / iv.getDrawable().getIntrinsicHeight();
    }

    @Test
    public void savedPicturesOpenOneAndDeleteOneOnALongPress() throws Exception {
        File wide = snapshot("wide.jpg", 200, 100);
        File tall = snapshot("tall.jpg", 100, 200);
        AppCompatActivity a = host(FragmentPicture.newInstance());
        RecyclerView grid = a.findViewById(R.id.rl_pic);
        // Which file sits in which cell is not fixed, so the later checks work from the opened
        // path.
        assertEquals(2, grid.getChildCount());

        grid.getChildAt(0).findViewById(R.id.iv_pic).performClick();
        Activity p = follow();
        assertTrue(p instanceof ActivityPicture);
        String path = p.getIntent().getStringExtra("pic");
        ImageView iv = p.findViewById(R.id.iv);
        waitUntil("the picture", () -> iv.getDrawable() != null);
        // The ratio must match whichever file was opened, within 0.05.
        assertEquals(path.equals(wide.getPath()) ? 2.0 : 0.5, aspect(iv), 0.05);

        // performLongClick returns true only when a listener consumed the press.
        assertTrue("the long press is taken", grid.getChildAt(1).findViewById(R.id.iv_pic).performLongClick());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // Cell 1 holds the file that was not opened, so that is the one expected to be deleted.
        File gone = path.equals(wide.getPath()) ? tall : wide;
        assertFalse(gone.exists());
        assertTrue(new File(path).exists());
        // The adapter shrinks to the one remaining picture.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void bigPictureShowsThePictureItIsGiven() throws Exception {
        File tall = snapshot("tall.jpg", 100, 200);
        FragmentBigPicture f = FragmentBigPicture.newInstance(tall.getPath());
        AppCompatActivity a = host(f);
        ImageView iv = a.findViewById(R.id.iv);
        waitUntil("the picture", () -> iv.getDrawable() != null);
        assertEquals(0.5, aspect(iv), 0.05);

        // another screen over it, then back
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        // Detaching destroyed the fragment's view, so after re-attaching, the fragment must load
        // its picture again.
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // The image view is looked up again because the earlier one belonged to the destroyed
        // view.
        ImageView again = a.findViewById(R.id.iv);
        waitUntil("the picture again", () -> again.getDrawable() != null);
    }
}
