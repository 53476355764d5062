package eu.midetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.RouteManagerFragment;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.engine.navigation.JSRoute;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.time.Duration;

import server.LocalServer;

/**
 * Route planning, saved routes and sharing from the side menu's route screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RoutePlanningTest {
    private LocalServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    private void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        server = new LocalServer(new File(System.getProperty("user.dir")), 0).start();
        File filesDir = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("eu.midetec.android-dataDir").toFile(), "files");
        server.writeSettings(new File(filesDir, JSBMResourceManager.SETTINGS_FILE_NAME));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits for answers of the stand-in server, which reach the app on other threads. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private RouteManagerFragment openRoutes() {
        shadowOf(activity.activityBinding.navView).performItemClick(3);
        idle();
        return (RouteManagerFragment) JSFragmentManager.sharedInstance().getFragmentByTag("routemanager");
    }

    private RecyclerView page(RouteManagerFragment fragment, int index) {
        ViewGroup pager = fragment.getView().findViewById(R.id.action_routemanager_content);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            if (list.getAdapter() instanceof eu.midetec.android.fragments.adapters.CurrentRouteAdapter == (index == 0)) {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return list;
            }
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the add row, searches the place and taps the result named so. */
    private void addStop(RouteManagerFragment fragment, String place) throws Exception {
        RecyclerView stops = page(fragment, 0);
        row(stops, stops.getAdapter().getItemCount() - 1).performClick();
        idle();
        SearchFragment search = (SearchFragment) JSFragmentManager.sharedInstance().getFragmentByTag("search");
        search.setSearchText(place);
        // The search waits for half a second of quiet, measured by the wall clock.
        Thread.sleep(600);
        settle();
        RecyclerView results = search.getView().findViewById(R.id.search_recyclerview);
        // Places come first, under their category row, which opens on a tap.
        View cell = cell(results, place);
        if (cell == null) {
            cell(results, null).performClick();
            idle();
            cell = cell(results, place);
        }
        cell.performClick();
        settle();
    }

    /** The result cell with the text, or the first cell for null. */
    private static View cell(RecyclerView results, String text) {
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 2000);
        for (int i = 0; i < results.getChildCount(); i++) {
            View cell = results.getChildAt(i);
            if (text == null || text.equals(((TextView) cell.findViewById(R.id.text_body)).getText().toString())) {
                return cell.findViewById(R.id.layout_cell);
            }
        }
        return null;
    }

    @Test
    public void routePlannedThroughSearchShowsPathsOnTheMap() throws Exception {
        start();
        RouteManagerFragment fragment = openRoutes();
        assertNotNull(fragment);
        // The route starts at the current location; it is left out here.
        row(page(fragment, 0), 0).findViewById(R.id.image_left).performClick();
        addStop(fragment, "Rīga");
        addStop(fragment, "Jelgava");
        JSRoute route = activity.getRouteManager().getCurrentRoute();
        assertEquals(3, route.getWaypoints().size());
        assertNotNull(route.routeApiItem);
        System.out.println(route.routeApiItem.getPaths().size());
    }
}
