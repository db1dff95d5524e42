/*
 * Robolectric tests of the paged album list in WpAlbumActivity and of its LoadNextListView, run
 * against the TestServer rule. Rows arrive a page at a time as the list is scrolled to its end. A
 * footer at the bottom shows the loading text or, after a failed request, a hint, and it goes away
 * when there is no next page. The tests cover the first page, loading every page, retrying a
 * failed page by scrolling or by dragging, rebuilding the view, recreating the activity and
 * clicking a row.
 */
package cn.m15.demo.wpalbum.fragment;

import static cn.m15.demo.wpalbum.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.TestServer;
import cn.m15.demo.wpalbum.activity.WpAlbumActivity;
import cn.m15.demo.wpalbum.model.WpAlbum;
import cn.m15.demo.wpalbum.views.LoadNextListView;
import com.gomo.alock.theme.loveyou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WpAlbumListFragmentTest {
    @Rule
    public TestServer mServer = new TestServer();

    /**
     * Every album in the order the pages deliver them, the first page holding the first three;
     * tests compare a list's names with ALL or with a prefix of it.
     */
    private static final List<String> ALL = Arrays.asList("Roses", "Sea", "Stars", "Hearts", "Snow", "Sun", "Rain");

    private ActivityController<WpAlbumActivity> mController;

    /**
     * The list turns visible once the first page is shown, so the wait ends with three rows and
     * the footer in place.
     */
    private ListView startWithFirstPage() {
        mController = Robolectric.buildActivity(WpAlbumActivity.class).setup();
        ListView list = mController.get().findViewById(R.id.rv_album);
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Reads only the positions before the footers, because footers follow the rows and their items
     * are not WpAlbum. For example, with three rows and the footer getCount() is 4, and three
     * names come back.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((WpAlbum) list.getItemAtPosition(i)).mName);
        }
        return names;
    }

    /**
     * Each evaluation of the condition selects the last position, which is the footer while there
     * is one, so the list keeps reaching its end and asking for the next page until done holds.
     */
    private static void scrollToEndUntil(ListView list, BooleanSupplier done) {
        idleUntil(() -> {
            list.setSelection(list.getCount() - 1);
            return done.getAsBoolean();
        });
    }

    @Test
    public void firstPageReplacesSpinnerWithRows() {
        // Only create(), so the spinner can be seen before the first request is answered.
        mController = Robolectric.buildActivity(WpAlbumActivity.class).create();
        View spinner = mController.get().findViewById(R.id.progress_bar);
        ListView list = mController.get().findViewById(R.id.rv_album);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        mController.start().resume().visible();
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(Arrays.asList("Roses", "Sea", "Stars"), names(list));
        View row = list.getChildAt(0);
        assertEquals("2.4 MB", ((TextView) row.findViewById(R.id.tv_album_size)).getText().toString());
        assertEquals("4", ((TextView) row.findViewById(R.id.tv_album_count)).getText().toString());
        idleUntil(() -> ((android.widget.ImageView) row.findViewById(R.id.iv_album_main)).getDrawable() != null);
    }

    @Test
    public void scrollingLoadsNextPagesUntilAnEmptyOneRemovesTheFooter() {
        ListView list = startWithFirstPage();
        // The footer leaves only when no page is left, and by then every album has been added once
        // and in order.
        scrollToEndUntil(list, () -> list.getFooterViewsCount() == 0);
        assertEquals(ALL, names(list));
    }

    @Test
    public void failedPageShowsHintAndRetriesTheSamePageAfterScrollingOut() throws Exception {
        ListView list = startWithFirstPage();
        // Stopped after the first page, so the next page request fails, and the footer shows the
        // hint with its progress bar hidden.
        mServer.stop();
        String hint = mController.get().getString(R.string.wpa_error_request_hint);
        scrollToEndUntil(list, () -> list.findViewById(R.id.tv_footer) != null
                && ((TextView) list.findViewById(R.id.tv_footer)).getText().toString().equals(hint));
        TextView footer = list.findViewById(R.id.tv_footer);
        assertEquals(View.GONE, list.findViewById(R.id.progressbar).getVisibility());

        mServer.start(Paths.get("stubs/albums.tsv"));
        // Scrolling back to the top takes the footer out of view. The test expects the footer to
        // be reset to the loading text then, and reaching the end again to request the page once
        // more.
        list.setSelection(0);
        String loading = mController.get().getString(R.string.wpa_load_next_page);
        idleUntil(() -> footer.getText().toString().equals(loading));
        scrollToEndUntil(list, () -> list.getCount() > 4);
        List<String> names = names(list);
        // The prefix match shows the failed page was asked for again rather than skipped: skipping
        // the second page would give Roses, Sea, Stars, Rain.
        assertEquals(ALL.subList(0, names.size()), names);
    }

    @Test
    public void failedFirstPageShowsHintInTheListAndADragRetries() throws Exception {
        mServer.stop();
        mController = Robolectric.buildActivity(WpAlbumActivity.class).setup();
        ListView list = mController.get().findViewById(R.id.rv_album);
        String hint = mController.get().getString(R.string.wpa_error_request_hint);
        idleUntil(() -> list.findViewById(R.id.tv_footer) != null && list.findViewById(R.id.tv_footer).isShown()
                && ((TextView) list.findViewById(R.id.tv_footer)).getText().toString().equals(hint));
        assertEquals(View.GONE, mController.get().findViewById(R.id.progress_bar).getVisibility());

        mServer.start(Paths.get("stubs/albums.tsv"));
        // With no rows loaded, the only child is the footer holding the hint. The three events
        // below drag 100 pixels down from its centre, the gesture the test expects to retry the
        // first page.
        View footer = list.getChildAt(0);
        float x = footer.getWidth() / 2f;
        float y = footer.getTop() + footer.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + 100, 0));
        // More than one position means at least one album row besides the footer.
        idleUntil(() -> list.getCount() > 1);
        assertEquals("Roses", names(list).get(0));
    }

    @Test
    public void viewRebuiltWithoutSavedStateStartsAgainAtTheFirstPage() {
        startWithFirstPage();
        // A second fragment instance, added to android.R.id.content and driven directly, separate
        // from the one the activity shows.
        WpAlbumListFragment fragment = new WpAlbumListFragment();
        FragmentManager manager = mController.get().getSupportFragmentManager();
        manager.beginTransaction().add(android.R.id.content, fragment).commit();
        manager.executePendingTransactions();
        ListView first = fragment.getView().findViewById(R.id.rv_album);
        scrollToEndUntil(first, () -> first.getCount() > 4);

        // Detaching and then attaching destroys and rebuilds this fragment's view with no saved
        // instance state. The prefix check holds only if the rebuilt list begins at the first page
        // and skips none.
        manager.beginTransaction().detach(fragment).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(fragment).commit();
        manager.executePendingTransactions();
        ListView list = fragment.getView().findViewById(R.id.rv_album);
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        List<String> names = names(list);
        assertEquals(ALL.subList(0, names.size()), names);
    }

    @Test
    public void footerComesBackWhenLoadingIsOnAgainOrThereIsANextPageAgain() {
        // Built on its own, with no fragment or server. The footer count follows each flag: it is
        // 0 when loading is off or there is no next page, and 1 again when that flag is turned
        // back on while the other is still on.
        LoadNextListView list = new LoadNextListView(RuntimeEnvironment.getApplication());
        list.setLoadNextEnable(false);
        assertEquals(0, list.getFooterViewsCount());
        list.setLoadNextEnable(true);
        assertEquals(1, list.getFooterViewsCount());
        list.setHasNext(false);
        assertEquals(0, list.getFooterViewsCount());
        list.setHasNext(true);
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void rotationRestoresRowsWithoutRequestAndGoesOnFromTheNextPage() {
        ListView first = startWithFirstPage();
        scrollToEndUntil(first, () -> first.getFooterViewsCount() == 0);
        // Recreated after every page is loaded. The list is visible at once with no wait, so its
        // rows come from saved state, and scrolling to the end again must leave the names
        // unchanged.
        mController.recreate();
        ListView list = mController.get().findViewById(R.id.rv_album);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(ALL, names(list));
        scrollToEndUntil(list, () -> list.getFooterViewsCount() == 0);
        assertEquals(ALL, names(list));
    }

    @Test
    public void rowClickOpensStorePageOfItsPackageOnly() {
        ListView list = startWithFirstPage();
        scrollToEndUntil(list, () -> list.getCount() > 4);
        // Position 3 is Hearts, the first row of the second page, and the test expects its click
        // to start nothing. Position 1, Sea, starts an intent whose data carries that album's
        // package in its id query parameter.
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(mController.get()).getNextStartedActivity());

        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals("com.example.theme.sea", intent.getData().getQueryParameter("id"));
    }
}
