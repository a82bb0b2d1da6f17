/*
 * Runs the app as a launcher would and records each screen: the Config qualifiers fix a 360x640dp
 * xhdpi screen, and NATIVE graphics mode lets draw produce real pixels for the PNGs.
 */
package se.lorvito.lorvito;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stub server on this machine, the manifest's launcher activity
 * under Robolectric, its start button as a new user presses it, then MainActivity. Saves a PNG of
 * each screen under target/screens/ and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class comes from the manifest's launch intent, so whatever activity is marked as
        // launcher is run; setup() takes it through create, start and resume and makes it visible.
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(start, "start");
        start.findViewById(R.id.startButton).performClick();
        MainActivity main = open(MainActivity.class, nextStarted());
        // The condition only turns true after two seconds of wall time, giving background requests
        // and their screen updates time to finish before the capture.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        show(main, "main");
    }

    /**
     * Draws the decor view at its current size into an ARGB_8888 bitmap, so the activity must
     * already be laid out; a zero width or height makes createBitmap throw.
     */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (target/screens/" + name + ".png)");
        printTexts(root);
    }

    /**
     * Walks the view tree depth first. isShown is false when the view or any ancestor is hidden,
     * so a hidden branch is skipped whole. Buttons and EditTexts are TextViews too, so their
     * non-empty texts print as well.
     */
    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
