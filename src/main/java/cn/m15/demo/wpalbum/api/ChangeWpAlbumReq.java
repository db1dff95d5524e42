/*
 * Fetches one album with its wallpapers from the album server, given the id of the album shown now
 * and a request count. The caller sets a Params through setRequestParams and then calls execute
 * from ApiRequest. execute builds the URL from getPath, and parse turns the answer's JSON into a
 * WpAlbumDetail off the main thread.
 */
package cn.m15.demo.wpalbum.api;

import android.content.Context;

import cn.m15.demo.wpalbum.api.base.ApiRequest;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the server for an album other than the one shown last.
 */
public class ChangeWpAlbumReq extends ApiRequest<WpAlbumDetail> {
    /**
     * Must be set through setRequestParams before execute, because getPath reads its fields.
     */
    private Params mParams;

    public ChangeWpAlbumReq(Context context,
            ParseJsonResponseListener.ResultListener<WpAlbumDetail> resultListener,
            ParseJsonResponseListener.ApiErrorListener errorListener) {
        super(context, resultListener, errorListener);
    }

    public ChangeWpAlbumReq setRequestParams(Params params) {
        mParams = params;
        return this;
    }

    @Override
    protected String getPath() {
        // With mLastId 7 and mReqCount 3 this gives albums/change?last_id=7&req_count=3.
        return "albums/change?last_id=" + mParams.mLastId + "&req_count=" + mParams.mReqCount;
    }

    @Override
    protected WpAlbumDetail parse(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("data");
        WpAlbumDetail album = new WpAlbumDetail();
        // id, cover and wallpapers are required: a missing one throws JSONException, which the
        // listener reports as ERROR_BAD_RESPONSE. package and detail become empty strings when
        // absent.
        album.mId = data.getInt("id");
        album.mPackageName = data.optString("package");
        album.mDetail = data.optString("detail");
        album.mCover = data.getString("cover");
        JSONArray wallpapers = data.getJSONArray("wallpapers");
        album.mWallpapers = new ArrayList<Wallpaper>();
        for (int i = 0; i < wallpapers.length(); i++) {
            album.mWallpapers.add(new Wallpaper(wallpapers.getString(i)));
        }
        return album;
    }

    public static class Params {
        /**
         * How many requests have finished before this one.
         */
        public int mReqCount;
        /**
         * The id of the album shown now; the server answers with another one.
         */
        public int mLastId;
    }
}
