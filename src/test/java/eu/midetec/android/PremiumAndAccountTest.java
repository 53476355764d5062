/*
 * Drives MainActivity through purchases, account dialogs, a partner sign-in from intent extras and
 * the content update at start, each against a LocalServer started in startServer. Purchases are
 * injected through BillingClient's test hooks before launch. Results are read from process-wide
 * singletons: the user, user type, API config and resource managers. Because those singletons
 * outlive a test, setup removes authentication delegates and signs out, and teardown clears test
 * purchases and the partner state and logs out. Menu rows are clicked by position, so the tests
 * depend on the side menu's order.
 */
package eu.midetec.android;

import static eu.midetec.engine.api.AppSteps.appFilesDir;
import static eu.midetec.engine.api.AppSteps.idle;
import static eu.midetec.engine.api.AppSteps.launchMainActivity;
import static eu.midetec.engine.api.AppSteps.startAppServer;
import static eu.midetec.engine.api.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.midetec.android.bminterface.JSBMUserManager;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.SettingsFragment;
import eu.midetec.android.sidemenu.MenuItemAdapter;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.api.JSAPIConfigManager;
import eu.midetec.engine.api.JSAPIUpdateItem;
import eu.midetec.engine.datalayers.JSLayerManager;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.LocalServer;

/**
 * Subscription and premium, account sign-in and password restore, the partner sign-in and the
 * content update at start, with the app started on settings that name the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PremiumAndAccountTest {
    /**
     * The JSON a Purchase is built from, with acknowledged set to false so a test can check that
     * the app acknowledges it at start.
     */
    private static final String PREMIUM_PURCHASE = "{\"productId\":\"subscription_v3_premium1_1year\","
            + "\"purchaseToken\":\"token-1\",\"purchaseTime\":1765000000000,\"acknowledged\":false}";
    /**
     * The key the known account gets; the tests look for it inside the search suggestions URL
     * after sign-in.
     */
    private static final String ANNA_API_KEY = "c2d85d92a2f38aeb";

    private LocalServer server;
    /**
     * The settings file in the app's files directory, which the update test rewrites.
     */
    private File settingsFile;

    @Before
    public void startServer() throws Exception {
        // Main screens and sign-ins of earlier tests stay in the process-wide user manager.
        JSBMUserManager.sharedInstance().removeOnAuthenticationDelegates();
        // Signing out here starts each test with no one signed in, whatever an earlier test did.
        JSBMUserManager.sharedInstance().getCurrentUser().signOut();
        server = startAppServer();
        settingsFile = new File(appFilesDir(), JSBMResourceManager.SETTINGS_FILE_NAME);
        // A device has an id; the sign-in requests send it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopServer() {
        // Clearing test purchases makes the next test start unpaid.
        BillingClient.clearTestPurchases();
        JSBMUserManager.sharedInstance().logout();
        JSBMUserTypeManager.sharedInstance().logoutDpd();
        server.stop();
    }

    @Test
    public void planChoiceOpensFromSubscriptionRowAndThePurchaseFlowLeavesTheUserUnpaid() {
        MainActivity activity = start(new Intent());
        // Position 0 is the subscription row; without a purchase it opens the plan dialog.
        shadowOf(activity.activityBinding.navView).performItemClick(0);
        idle();

        Dialog plans = ShadowDialog.getLatestDialog();
        LinearLayout offers = plans.findViewById(R.id.offers_list);
        // The plan dialog lists two offers.
        assertEquals(2, offers.getChildCount());
        offers.getChildAt(0).performClick();
        idle();
        // Querying purchases after the flow confirms none was recorded, so the user stays unpaid.
        JSBMUserTypeManager.sharedInstance().requestUpdatedPurchases();
        idle();

        assertFalse(JSBMUserTypeManager.sharedInstance().isPremium());
        assertFalse(speedcamerasShown());
        // Position 4 is the geometry row, which is disabled without premium.
        MenuItemAdapter.MenuItem geometryRow = (MenuItemAdapter.MenuItem) activity.activityBinding.navView.getAdapter().getItem(4);
        assertFalse(geometryRow.isEnabled);

        // The premium-only geometry row and search section of the settings ask for the subscription instead.
        shadowOf(activity.activityBinding.navView).performItemClick(4);
        idle();
        // No geometry fragment is opened; the click shows a prompt dialog instead.
        assertNull(JSFragmentManager.sharedInstance().getFragmentByTag("geometry"));
        Dialog asked = ShadowDialog.getLatestDialog();
        // A new dialog with a sub_title view is the subscription prompt, not the plan list shown
        // again.
        assertTrue(asked != plans && asked.findViewById(R.id.sub_title) != null);
        // Position 8 opens the settings fragment.
        shadowOf(activity.activityBinding.navView).performItemClick(8);
        idle();
        SettingsFragment settings = (SettingsFragment) JSFragmentManager.sharedInstance().getFragmentByTag("settings");
        RecyclerView rows = settings.getView().findViewById(R.id.settings_recycler_view);
        // The RecyclerView is measured and laid out by hand so its children exist; child 1 is the
        // premium-only search section.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(1).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().findViewById(R.id.sub_title) != null);
        assertNull(JSFragmentManager.sharedInstance().getFragmentByTag("settings_section"));
    }

    @Test
    public void purchaseSetByTheTestMakesPremiumAndUnlocksDataLayersAndRows() {
        // Registered before launch, so the app's first purchase query finds it.
        Purchase purchase = new Purchase(PREMIUM_PURCHASE, "signature");
        BillingClient.addTestPurchase(purchase);
        MainActivity activity = start(new Intent());

        assertTrue(JSBMUserTypeManager.sharedInstance().isPremium());
        // The start acknowledges the purchase as well as granting premium.
        assertTrue(purchase.isAcknowledged());
        assertTrue(speedcamerasShown());
        MenuItemAdapter.MenuItem geometryRow = (MenuItemAdapter.MenuItem) activity.activityBinding.navView.getAdapter().getItem(4);
        assertTrue(geometryRow.isEnabled);

        // A subscriber's subscription row leads to the store's subscription management.
        shadowOf(activity.activityBinding.navView).performItemClick(0);
        idle();
        // The click starts an activity whose data names the premium subscription product.
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertTrue(manage.getDataString().contains("sku=" + JSBMUserTypeManager.SUBSCRIPTION_PREMIUM));
    }

    @Test
    public void knownAccountSignsInWithItsApiKeyAndSignOutClearsIt() {
        // The main screen made anew (as after a theme change) reports the sign-in once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // Idling lets the recreated activity finish its pending main-looper work before the form
        // opens.
        idle();
        AlertDialog form = openAccountRow(activity);
        ((EditText) form.findViewById(R.id.edit_user)).setText("anna@example.lv");
        ((EditText) form.findViewById(R.id.edit_password)).setText("Saule123");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-in answer arrives asynchronously, so the test waits for the first toast.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // A second report would come from the same answer right after the first.
        long settled = System.currentTimeMillis() + 500;
        // Waits a fixed half second so a second toast would have time to appear before the count
        // is checked.
        waitFor(() -> System.currentTimeMillis() > settled);

        assertTrue(JSBMUserManager.sharedInstance().getCurrentUser().isLoggined);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(JSLocalizer.L("authentication_signedIn"), ShadowToast.getTextOfLatestToast());
        // Sign-in puts the account's key into the API URL formats in place of the API_KEY
        // placeholder, and sign-out puts the placeholder back.
        assertTrue(JSAPIConfigManager.getConfig("searchSuggestions").urlFormat.contains("/kijs/v3/" + ANNA_API_KEY + "/api"));
        // The account brings no subscription.
        assertFalse(JSBMUserTypeManager.sharedInstance().isPremium());

        // While signed in, the account row opens a dialog whose positive button signs out.
        AlertDialog account = openAccountRow(activity);
        account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(JSBMUserManager.sharedInstance().getCurrentUser().isLoggined);
        assertTrue(JSAPIConfigManager.getConfig("searchSuggestions").urlFormat.contains("/kijs/v3/API_KEY/api"));
    }

    @Test
    public void unknownAccountIsRefusedAndPasswordRestoreReportsTheAnswer() {
        MainActivity activity = start(new Intent());
        AlertDialog form = openAccountRow(activity);
        ((EditText) form.findViewById(R.id.edit_user)).setText("nobody@example.lv");
        ((EditText) form.findViewById(R.id.edit_password)).setText("Saule123");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal is a new dialog, so waiting for the latest dialog to differ from the form
        // covers the asynchronous answer.
        waitFor(() -> ShadowDialog.getLatestDialog() != form);

        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(JSLocalizer.L("authentication_failed"), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertFalse(JSBMUserManager.sharedInstance().getCurrentUser().isLoggined);
        // A refused sign-in leaves the URL with the placeholder.
        assertTrue(JSAPIConfigManager.getConfig("searchSuggestions").urlFormat.contains("/kijs/v3/API_KEY/api"));

        AlertDialog restore = openAccountRow(activity);
        ((EditText) restore.findViewById(R.id.edit_user)).setText("nobody@example.lv");
        // text_restore asks for a password reset for the name in edit_user; an unknown name gets a
        // failure toast.
        restore.findViewById(R.id.text_restore).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(JSLocalizer.L("authentication_restore_failed"), ShadowToast.getTextOfLatestToast());

        ((EditText) restore.findViewById(R.id.edit_user)).setText("janis@example.lv");
        restore.findViewById(R.id.text_restore).performClick();
        // Waiting for two toasts counts the failure toast above plus the answer for the known
        // name.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(JSLocalizer.L("authentication_restore_sent"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void partnerSignInIsRefusedAndTheAppStaysAsItWas() {
        // The extras client and id make the launch attempt a partner sign-in, which the server
        // refuses.
        Intent intent = new Intent().putExtra("client", "DPD").putExtra("id", "courier-7");
        MainActivity activity = start(intent);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        android.app.AlertDialog refused = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(JSLocalizer.L("authentication_dpd_failed"), shadowOf(refused).getMessage().toString());
        JSBMUserTypeManager userTypeManager = JSBMUserTypeManager.sharedInstance();
        assertFalse(userTypeManager.isDpd());
        assertFalse(userTypeManager.isPremium());
        assertEquals("", userTypeManager.getDpdUserId());
        // The menu still has nine rows after the refusal.
        assertEquals(9, activity.activityBinding.navView.getAdapter().getCount());
        // The update URL carries no partner user type.
        assertFalse(JSBMResourceManager.sharedInstance().getUpdateManager().getServerBaseUrlFormat().contains("user_type=DPD"));
    }

    @Test
    public void startFetchesNewerFilesRecordsTheirDatesAndUsesTheNewSettings() throws Exception {
        // The settings the app holds before the start name the server but allow other waypoints.
        String held = new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8);
        // Raising maxRouteWaypoints by 7 above the value in the held file means that seeing the
        // original value after start proves the start replaced the settings with the server's
        // copy.
        JsonObject heldJson = JsonParser.parseString(held).getAsJsonObject();
        int shipped = heldJson.get("maxRouteWaypoints").getAsInt();
        heldJson.addProperty("maxRouteWaypoints", shipped + 7);
        Files.write(settingsFile.toPath(), heldJson.toString().getBytes(StandardCharsets.UTF_8));

        start(new Intent());

        assertEquals(shipped, JSBMResourceManager.sharedInstance().getSettings().maxRouteWaypoints);
        // The value also reaches the static limit JSRoute uses.
        assertEquals(shipped, JSRoute.maxWaypoints);
        // The recorded date for settings.json must equal the asset file's modification time in
        // seconds.
        long date = new File("src/main/assets/settings.json").lastModified() / 1000;
        JsonObject dates = JSBMResourceManager.sharedInstance().getLocalPreferences().getFileDownloadedDates();
        assertEquals(date, dates.get("settings.json").getAsLong());
        assertTrue(dates.has("lang/en.json"));

        // A listed date that is not newer leaves the file alone; a newer one fetches it again.
        Files.write(settingsFile.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // An hour older than the recorded date, so the "{}" written just above must stay as it is.
        JSBMResourceManager.sharedInstance().getUpdateManager().update(listing(date - 3600));
        assertEquals("{}", new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
        // One second newer, so the file is fetched again and the new date is recorded.
        JSBMResourceManager.sharedInstance().getUpdateManager().update(listing(date + 1));
        assertTrue(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8).contains(server.baseUrl()));
        assertEquals(date + 1, JSBMResourceManager.sharedInstance().getLocalPreferences().getFileDownloadedDates().get("settings.json").getAsLong());

        // A listed file that the server cannot give is not taken as fetched, so the next update tries it again.
        Files.write(new File(appFilesDir(), "gone.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // gone.json exists locally but the server cannot give it, so it must stay out of the
        // recorded dates.
        JSBMResourceManager.sharedInstance().getUpdateManager().update(listing("gone.json", date));
        assertFalse(JSBMResourceManager.sharedInstance().getLocalPreferences().getFileDownloadedDates().has("gone.json"));
    }

    private static JSAPIUpdateItem listing(long settingsDate) {
        return listing("settings.json", settingsDate);
    }

    private static JSAPIUpdateItem listing(String name, long date) {
        // Builds an update listing with one file entry, an empty desired_local_extension and
        // last_modification in seconds.
        return new JSAPIUpdateItem(JsonParser.parseString("{\"files\":[{\"name\":\"" + name + "\",\"desired_local_extension\":\"\","
                + "\"last_modification\":" + date + "}]}").getAsJsonObject());
    }

    private static MainActivity start(Intent intent) {
        return launchMainActivity(intent).get();
    }

    private static AlertDialog openAccountRow(MainActivity activity) {
        ListView menu = activity.activityBinding.navView;
        // Checks the row's name first, so a reordered menu fails here instead of clicking the
        // wrong row.
        assertEquals("menu_account", ((MenuItemAdapter.MenuItem) menu.getAdapter().getItem(6)).name);
        shadowOf(menu).performItemClick(6);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static boolean speedcamerasShown() {
        JSLayerManager layers = JSBMResourceManager.sharedInstance().getJSMapboxMap().getLayerManager();
        // Premium is observed through whether the speed cameras base layer is shown on the map.
        return layers.getBaseLayer("datalayers_speedcameras").isShown();
    }
}
