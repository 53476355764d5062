/*
 * Starts a local HTTP server, then the app under Robolectric, and resolves the manifest's launcher
 * activity through the package manager. It runs that activity to the resumed state, prints the
 * visible view tree with the map's style and camera, and writes a PNG of the decor view. Lazy
 * application loading creates the application only at the first getApplication call, after
 * startAppServer has prepared the files folder. Native graphics mode makes drawing produce real
 * pixels, and the fixed qualifiers set the screen size. print walks the tree recursively and
 * prints only views that carry an id name, text, hint or image description.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.appFilesDir;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

import eu.midetec.engine.JSMapboxMap;

import server.LocalServer;

/**
 * The README's start command, run alone with -Dtest=StartApp. It starts the stand-in server, gives
 * the app a settings file that names the server, starts the app under Robolectric, launches the
 * manifest's launcher activity as Android would and leaves it resumed; then it prints what the
 * screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The app's files folder exists before the app starts; its settings file names the server.
        LocalServer server = startAppServer();
        System.out.println("Stand-in server: " + server.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        // Canonical paths are compared so that links or relative parts cannot make the same folder
        // look different.
        assertEquals(appFilesDir().getCanonicalFile(), app.getFilesDir().getCanonicalFile());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if the manifest declares no launcher activity, this throws
        // IndexOutOfBoundsException.
        ActivityInfo launcherInfo = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(launcherInfo.packageName, launcherInfo.name);
        // A launcher start carries NEW_TASK, so the activity sees the intent Android would give
        // it.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup drives create, start, postCreate, resume and visible, which lays out the window
        // before it is drawn.
        Activity activity = Robolectric.buildActivity(Class.forName(launcherInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcherInfo.name + " (resumed):");
        print(screen, "  ");
        JSMapboxMap map = JSBMResourceManager.sharedInstance().getJSMapboxMap();
        System.out.println("Map: style " + map.getStyleManager().getCurrentStyle().name + ", camera " + map.getMapboxMap().getCameraPosition());

        // Sized from the decor view laid out by setup; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    /**
     * One line per shown view that has an id, a text, a hint or a description.
     */
    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                // an id made at run time
            }
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text wins over the hint; the hint is printed only when the text is empty.
            if (textView.getText().length() > 0) {
                line.append(" \"").append(textView.getText()).append('"');
            } else if (textView.getHint() != null) {
                line.append(" hint \"").append(textView.getHint()).append('"');
            }
        }
        if (view instanceof ImageView && view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        // Marks only count from index 1, after the class name. For example, TextView "Go" is
        // named, but a plain FrameLayout is not.
        boolean named = line.indexOf("#") > 0 || line.indexOf("\"") > 0 || line.indexOf("[") > 0;
        if (named) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Unnamed groups pass their indent through unchanged, so depth counts only the
                // printed ancestors.
                print(group.getChildAt(i), named ? indent + "  " : indent);
            }
        }
    }
}
