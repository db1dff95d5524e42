/*
 * Checks that launching the album screen loads data from the test server into both fragments: the
 * first row of the list and the album description.
 */
package cn.m15.demo.wpalbum.activity;

import static cn.m15.demo.wpalbum.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.TestServer;
import com.gomo.alock.theme.loveyou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WpAlbumActivityTest {
    @Rule
    public TestServer mServer = new TestServer();

    @Test
    public void startShowsAlbumListAndAlbumDetail() {
        WpAlbumActivity activity = Robolectric.buildActivity(WpAlbumActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.rv_album);
        // Waits because both fragments fill in only after their answers arrive from other threads.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && activity.findViewById(R.id.tv_wp_album_desc) != null);
        TextView desc = activity.findViewById(R.id.tv_wp_album_desc);
        // The expected texts come from stubs/albums.tsv, which the TestServer rule loads.
        assertEquals("Roses", ((TextView) list.getChildAt(0).findViewById(R.id.tv_album_title)).getText().toString());
        assertEquals("Red roses for a quiet screen.", desc.getText().toString());
    }
}
