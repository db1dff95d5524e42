/*
 * Runs the two album requests against the test server and checks parsing, error codes and
 * cancellation. Both listeners append to mHeard on the main thread. first waits by idling the main
 * looper until something arrives, so each test reads the first answer without synchronisation of
 * its own.
 */
package cn.m15.demo.wpalbum.api;

import static cn.m15.demo.wpalbum.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.m15.demo.wpalbum.TestServer;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbum;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import com.gomo.alock.theme.loveyou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    @Rule
    public TestServer mServer = new TestServer();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Expected image URLs are the server address plus img/ and a name.
     */
    private final String mImages = mContext.getString(R.string.wpa_server_url) + "img/";
    /**
     * Every result and error the listeners hear, in order.
     */
    private final List<Object> mHeard = new ArrayList<>();
    private final ParseJsonResponseListener.ApiErrorListener mErrors = (tag, error) -> mHeard.add(error);

    private Object first() {
        idleUntil(() -> !mHeard.isEmpty());
        return mHeard.get(0);
    }

    @Test
    public void pageIsParsedIntoAlbums() {
        // mHeard::add serves as the result listener, so results and errors land in the same list.
        new GetAlbumsRequest(mContext, mHeard::add, mErrors).setRequestParams(1).execute();
        @SuppressWarnings("unchecked")
        ArrayList<WpAlbum> albums = (ArrayList<WpAlbum>) first();
        assertEquals(3, albums.size());
        WpAlbum hearts = albums.get(0);
        assertEquals("Hearts", hearts.mName);
        // A missing or empty package arrives as an empty string.
        assertEquals("", hearts.mPackageName);
        assertEquals("2.0 MB", hearts.mSize);
        assertEquals("4", hearts.mCount);
        assertEquals(mImages + "hearts", hearts.mSource);
    }

    @Test
    public void changeAnswerIsParsedIntoTheAlbumAfterTheLastIdWrapping() {
        ChangeWpAlbumReq.Params params = new ChangeWpAlbumReq.Params();
        params.mLastId = 7;
        params.mReqCount = 3;
        // Last id 7 with count 3 is expected to yield album 1, with four wallpapers.
        new ChangeWpAlbumReq(mContext, mHeard::add, mErrors).setRequestParams(params).execute();
        WpAlbumDetail album = (WpAlbumDetail) first();
        assertEquals(1, album.mId);
        assertEquals("com.example.theme.roses", album.mPackageName);
        assertEquals("Red roses for a quiet screen.", album.mDetail);
        assertEquals(mImages + "roses", album.mCover);
        assertEquals(4, album.mWallpapers.size());
        assertEquals(mImages + "rose4", album.mWallpapers.get(3).mSource);
    }

    @Test
    public void unreachableServerGivesNoConnectionError() {
        // Stopping the server first makes the connection fail, which the request reports as
        // ERROR_NO_CONNECTION, 2005.
        mServer.stop();
        new GetAlbumsRequest(mContext, mHeard::add, mErrors).setRequestParams(0).execute();
        assertEquals(2005, ((ApiError) first()).mErrorCode);
    }

    @Test
    public void serverErrorGivesTheServersCode() {
        // Page -1 makes the server answer with the nonzero code 1001, which reaches the error
        // listener unchanged.
        new GetAlbumsRequest(mContext, mHeard::add, mErrors).setRequestParams(-1).execute();
        assertEquals(1001, ((ApiError) first()).mErrorCode);
    }

    @Test
    public void cancelledRequestCallsNoListener() {
        GetAlbumsRequest request = new GetAlbumsRequest(mContext, mHeard::add, mErrors).setRequestParams(0);
        request.execute();
        // Cancels on the main thread right after execute, before any delivery can run there.
        request.cancel();
        long end = System.currentTimeMillis() + 1000;
        // Keeps running the main looper for a second, so a delivery posted in that time runs and
        // is dropped.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(mHeard.isEmpty());
    }
}
