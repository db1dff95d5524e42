/*
 * A JUnit rule that runs an AlbumServer for each test on the port of the app's server URL, so
 * requests built from R.string.wpa_server_url reach it. Tests may stop it or restart it with
 * another data file. idleUntil drives the Robolectric main looper so that callbacks posted from
 * request threads get to run.
 */
package cn.m15.demo.wpalbum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import albumserver.AlbumServer;
import com.gomo.alock.theme.loveyou.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Runs the album server stand-in at the app's server address for each test.
 */
public class TestServer extends ExternalResource {
    private AlbumServer mServer;

    @Override
    protected void before() throws Exception {
        start(Paths.get("stubs/albums.tsv"));
    }

    @Override
    protected void after() {
        stop();
    }

    public void start(Path dataFile) throws Exception {
        // Stops any running server first, so start can be called again mid-test to swap data
        // files.
        stop();
        String url = RuntimeEnvironment.getApplication().getString(R.string.wpa_server_url);
        mServer = new AlbumServer(Uri.parse(url).getPort(), dataFile);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop();
            // Cleared so stop can run twice, as when a test stops the server and the rule's after
            // then runs.
            mServer = null;
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs posted main-thread work, such as request deliveries, then sleeps so background
            // request threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
