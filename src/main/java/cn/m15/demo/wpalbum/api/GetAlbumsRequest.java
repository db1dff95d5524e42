/*
 * Fetches one page of the album list from the album server and turns each entry of the answer's
 * data array into a WpAlbum. The page is set through setRequestParams before execute. getPath puts
 * it in the query, and parse runs on the request's background thread.
 */
package cn.m15.demo.wpalbum.api;

import android.content.Context;

import cn.m15.demo.wpalbum.api.base.ApiRequest;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks for one page of the album list. Pages count from 0; a page past the end is empty.
 */
public class GetAlbumsRequest extends ApiRequest<ArrayList<WpAlbum>> {
    /**
     * Stays 0 when setRequestParams is not called, so execute then asks for the first page.
     */
    private int mPage;

    public GetAlbumsRequest(Context context,
            ParseJsonResponseListener.ResultListener<ArrayList<WpAlbum>> resultListener,
            ParseJsonResponseListener.ApiErrorListener errorListener) {
        super(context, resultListener, errorListener);
    }

    public GetAlbumsRequest setRequestParams(int page) {
        mPage = page;
        return this;
    }

    @Override
    protected String getPath() {
        return "albums?page=" + mPage;
    }

    @Override
    protected ArrayList<WpAlbum> parse(JSONObject json) throws JSONException {
        JSONArray data = json.getJSONArray("data");
        ArrayList<WpAlbum> albums = new ArrayList<WpAlbum>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            WpAlbum album = new WpAlbum();
            album.mPackageName = item.optString("package");
            // Only source is required: a missing one fails the whole page as ERROR_BAD_RESPONSE,
            // while the other fields fall back to empty strings.
            album.mSource = item.getString("source");
            album.mName = item.optString("name");
            album.mSize = item.optString("size");
            album.mCount = item.optString("count");
            albums.add(album);
        }
        return albums;
    }
}
