/*
 * Robolectric tests of the album detail fragment inside WpAlbumActivity, run against the
 * TestServer rule, which a test may stop or restart with a data file to make requests fail or
 * succeed. Each test builds the activity through mController, waits on a condition with idleUntil,
 * and then inspects the fragment's views, the latest dialog or toast, or the next started intent.
 * Together they cover the first load, connection and server failures, changing to another album,
 * recreation after rotation and opening a wallpaper.
 */
package cn.m15.demo.wpalbum.fragment;

import static cn.m15.demo.wpalbum.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.TestServer;
import cn.m15.demo.wpalbum.activity.WpAlbumActivity;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.model.Wallpaper;
import com.gomo.alock.theme.loveyou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class WpAlbumDetailFragmentTest {
    /**
     * Tests stop this server to make the fragment's requests fail, and start it again with a data
     * file to let them succeed.
     */
    @Rule
    public TestServer mServer = new TestServer();

    /**
     * Set by each test or by startWithFirstAlbum; view() and text() read through it, so they work
     * only after the activity is built.
     */
    private ActivityController<WpAlbumActivity> mController;

    /**
     * Searches only the view tree of the fragment held at fragment_album_detail, not the rest of
     * the activity. A null result means the id is not in that tree yet, which the idleUntil
     * conditions rely on, while a missing fragment or fragment view throws NullPointerException.
     * The return type is inferred from the assignment, so a wrong target type fails with
     * ClassCastException.
     */
    private <T extends View> T view(int id) {
        return mController.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_album_detail).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * setup() runs create, start, resume and visible. The wait ends once the description view
     * exists, which these tests take to mean the first album is shown, and the grid is returned
     * for scrolling and clicks.
     */
    private GridView startWithFirstAlbum() {
        mController = Robolectric.buildActivity(WpAlbumActivity.class).setup();
        idleUntil(() -> view(R.id.tv_wp_album_desc) != null);
        return view(R.id.lv_wp_album);
    }

    @Test
    public void firstLoadReplacesSpinnerWithCoverDescriptionAndGrid() {
        // Only create(), so the loading state can be checked before start and resume.
        mController = Robolectric.buildActivity(WpAlbumActivity.class).create();
        assertEquals(View.VISIBLE, view(R.id.progressbar).getVisibility());
        assertEquals(View.GONE, view(R.id.lv_wp_album).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_change_wp_album).getVisibility());

        mController.start().resume().visible();
        // Waiting for the cover's drawable, not just its view, means the cover image itself has
        // been fetched and set.
        idleUntil(() -> view(R.id.iv_wp_album_cover) != null
                && ((ImageView) view(R.id.iv_wp_album_cover)).getDrawable() != null);
        assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_change_wp_album).getVisibility());
        assertEquals("Red roses for a quiet screen.", text(R.id.tv_wp_album_desc));
        GridView grid = view(R.id.lv_wp_album);
        // The count is two header positions, the ones checked with isEnabled below, plus the first
        // album's four wallpapers, so the first wallpaper sits at position 2.
        assertEquals(2 + 4, grid.getCount());
        // the header spans the first row and is not clickable; the wallpapers follow it
        assertEquals(grid.getWidth(), grid.getChildAt(0).getWidth());
        assertFalse(grid.getAdapter().isEnabled(0) || grid.getAdapter().isEnabled(1));
        assertTrue(((Wallpaper) grid.getItemAtPosition(2)).mSource.endsWith("/img/rose1"));
    }

    @Test
    public void firstLoadFailureShowsChangeButtonAndNoConnectionDialogThatOpensWifiSettings() throws Exception {
        mServer.stop();
        mController = Robolectric.buildActivity(WpAlbumActivity.class).setup();
        idleUntil(() -> view(R.id.iv_change_wp_album).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button of the no-connection dialog is expected to start the Wi-Fi settings
        // screen; the wait covers a start that happens after the click returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(mController.get()).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mController.get()).getNextStartedActivity().getAction());

        mServer.start(Paths.get("stubs/albums.tsv"));
        view(R.id.iv_change_wp_album).performClick();
        idleUntil(() -> view(R.id.lv_wp_album).getVisibility() == View.VISIBLE && view(R.id.tv_wp_album_desc) != null);
        assertEquals("Red roses for a quiet screen.", text(R.id.tv_wp_album_desc));
    }

    @Test
    public void noConnectionDialogFallsBackToToastWithoutSettingsScreens() throws Exception {
        mServer.stop();
        mController = Robolectric.buildActivity(WpAlbumActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the settings screen cannot open. The test expects the fragment
        // to fall back to the wpa_connect_network_manually toast.
        shadowOf(mController.get().getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mController.get().getString(R.string.wpa_connect_network_manually), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeShowsProgressDialogThenAnotherAlbumAtTheTop() {
        GridView grid = startWithFirstAlbum();
        // Scrolling first lets the later wait prove that the new album starts at the top, since
        // before the change the first child's top is above -100.
        grid.scrollListBy(150);
        assertTrue(grid.getChildAt(0).getTop() < -100);
        View change = view(R.id.iv_change_wp_album);
        change.performClick();
        // While the change request runs, the button is disabled and a ProgressDialog shows; both
        // are undone once the new album arrives.
        assertFalse(change.isEnabled());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        idleUntil(() -> !progress.isShowing() && grid.getChildAt(0).getTop() == 0);
        assertTrue(change.isEnabled());
        assertTrue(((Wallpaper) grid.getItemAtPosition(2)).mSource.endsWith("/img/sea1"));
        assertEquals(View.GONE, view(R.id.tv_wp_album_desc).getVisibility());
    }

    @Test
    public void serverErrorShowsToastInsteadOfNoConnectionDialog() throws Exception {
        // a data file without albums leaves the server no album to answer with
        mServer.start(Files.createTempFile("albums", ".tsv"));
        mController = Robolectric.buildActivity(WpAlbumActivity.class).setup();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A server error answer is told apart from a connection failure: the wpa_request_failed
        // toast shows and no dialog is created.
        assertEquals(mController.get().getString(R.string.wpa_request_failed), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationRestoresAlbumWithoutRequest() {
        startWithFirstAlbum();
        // The server is stopped before recreating, so the restored description and the 2 + 4 items
        // can only come from saved state.
        mServer.stop();
        mController.recreate();
        idleUntil(() -> view(R.id.tv_wp_album_desc) != null);
        assertEquals("Red roses for a quiet screen.", text(R.id.tv_wp_album_desc));
        assertEquals(2 + 4, ((GridView) view(R.id.lv_wp_album)).getCount());
    }

    @Test
    public void wallpaperClickOpensPagerAtThatWallpaper() {
        GridView grid = startWithFirstAlbum();
        // Position 3 is the second wallpaper: after subtracting the two header positions it is
        // index 1, which is what current_index carries.
        grid.performItemClick(null, 3, 3);
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(WpDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("current_index", -1));
    }
}
