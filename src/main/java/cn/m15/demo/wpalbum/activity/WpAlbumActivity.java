package cn.m15.demo.wpalbum.activity;

import android.os.Bundle;

import com.gomo.alock.theme.loveyou.R;

/**
 * The launcher: the album list above one album's detail, both fragments from the layout.
 */
public class WpAlbumActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's fragments are created as it inflates; this activity keeps no state of its
        // own.
        setContentView(R.layout.activity_wp_album);
    }
}
