/*
 * Unlike SnapTalesTestCase, it uses stubs/albums in place, with no copy, and clears nothing
 * afterwards. It launches through the package manager's launch intent, so the activity started is
 * the one the manifest marks as launcher. After setup, the main looper is idled once; then the
 * decor view is walked for its texts and drawn into a bitmap in native graphics mode. The servers
 * are stopped at the end of the normal path.
 */
package com.obvimex.snaptales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.AlbumServer;
import standin.NtpServer;
import standin.StorageBucket;

/**
 * The start, not a test: does the host's part for the app under Robolectric. It starts the
 * stand-in servers on the sample album, points the app at them, gives the media player the sample
 * videos, launches the manifest's launcher activity through the launcher intent, prints the texts
 * the screen shows and writes its picture to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(SnapTalesTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File albums = new File("stubs/albums");
        AlbumServer albumServer = new AlbumServer(albums);
        StorageBucket bucket = new StorageBucket(albums, "AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY");
        NtpServer ntp = new NtpServer(0);
        System.setProperty("snaptales.server", albumServer.url());
        System.setProperty("snaptales.storage", bucket.url());
        System.setProperty("snaptales.ntp", ntp.address());
        for (String video : new String[]{"beach", "harbour"}) {
            // The data source must equal the URL the app hands the media player. MediaInfo gives
            // each video 30000 ms of duration and a 500 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bucket.url() + "/snaptales-albums/hol2026/" + video + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(30000, 500));
        }

        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest has no launcher activity, and then the next line fails.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Runs the tasks the activity posted while starting, so the screen shows their results.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "):");
        printTexts(screen);
        // Sized to the laid-out decor view. With the w360dp-h640dp-xhdpi qualifiers at density 2,
        // that is up to 720 × 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn with native graphics, so the PNG holds real pixels.
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());

        albumServer.stop();
        bucket.stop();
        ntp.stop();
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are both skipped, with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets instead; with neither, nothing is printed.
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            // Depth-first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
