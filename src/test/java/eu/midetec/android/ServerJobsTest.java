package eu.midetec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import eu.midetec.android.bminterface.JSBMUserManager;
import eu.midetec.engine.localization.JSLocalizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.LocalServer;

/**
 * The app starts with settings that name the stand-in server, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerJobsTest {
    private LocalServer server;

    @After
    public void stopServer() {
        JSBMUserManager.sharedInstance().logout();
        server.stop();
    }

    @Test
    public void correctionIsSentForTheMapCentre() throws Exception {
        MainActivity activity = start();

        activity.activityBinding.actionCorrections.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.edit_email)).setText("anna@example.lv");
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Road closed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && server.corrections.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, server.corrections.size());
        JsonObject correction = server.corrections.get(0);
        assertEquals("Anna", correction.get("name").getAsString());
        assertEquals("anna@example.lv", correction.get("email").getAsString());
        assertEquals("Road closed", correction.get("info").getAsString());
        // The camera starts at the default centre on a first start.
        assertEquals("geo:56.900000,24.600000", correction.get("geometryUrl").getAsString());
        assertEquals(JSLocalizer.L("mapcorrections_sent"), ShadowToast.getTextOfLatestToast());
    }


    private MainActivity start() throws Exception {
        server = new LocalServer(new File(System.getProperty("user.dir")), 0).start();
        File filesDir = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("eu.midetec.android-dataDir").toFile(), "files");
        server.writeSettings(new File(filesDir, JSBMResourceManager.SETTINGS_FILE_NAME));
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
