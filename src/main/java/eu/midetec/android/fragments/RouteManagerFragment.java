/*
 * Builds and drives the route manager screen. It shows a two-page pager, with the stops of the
 * current route on one page and the saved routes on the other, plus mode buttons, alternative-path
 * rows, route option labels and save, share and clear actions. onCreateView inflates the layout,
 * wires the listeners and reads the route manager from the shared resource manager; if there is
 * none, the screen pops itself and returns no view. Mode changes and page switches write to the
 * current route and call request(), while updatePathsList rebuilds the path rows from a route
 * response. The pager adapter records its two page fragments in fields so the parent can refresh
 * their lists, and onDestroyView drops the view references and the route manager so later
 * callbacks see null.
 */
package eu.midetec.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import eu.midetec.android.BMApplication;
import eu.midetec.android.CustomViewPager;
import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.MainActivity;
import eu.midetec.android.R;
import eu.midetec.android.fragments.adapters.CurrentRouteAdapter;
import eu.midetec.android.fragments.adapters.RoutesAdapter;
import eu.midetec.engine.api.JSAPIRouteItem;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.navigation.JSRouteManager;
import eu.midetec.engine.utils.AppVariableKt;
import eu.midetec.engine.utils.ContextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Fragment hosting the route manager. Most fields below are views from the inflated layout; they
 * are set in onCreateView and cleared to null in onDestroyView, so code running outside that
 * window has to check them for null.
 */
public class RouteManagerFragment extends JSFragment {

    /**
     * Route manager taken from the shared map in onCreateView and set to null in onDestroyView,
     * which is why the dialog callbacks test it before use.
     */
    private JSRouteManager routeManager;
    /**
     * Page 0 fragment, listing the stops of the current route. PagerAdapter.getItem records it
     * here so this fragment can refresh its list.
     */
    private PagerObject currentRoutePage;
    /**
     * Page 1 fragment, listing the saved routes, recorded by getItem the same way.
     */
    private PagerObject routesPage;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView action_back;
    private TextView action_back2;
    private TextView action_begin;
    /**
     * Its text colour doubles as state. jsGray means there are no saved routes and the remove
     * action is disabled; any other colour means the action is live.
     */
    private TextView text_remove_routes;
    private ImageView icon_remove_routes;
    private LinearLayout layout_bottombar2_floor1;
    /**
     * Container for the alternative route paths
     */
    private LinearLayout pathsContainer;
    /**
     * Separate JSRoute built from the current route's JSON object when the view is created.
     */
    private JSRoute oldCurrentRoute;

    private LinearLayout layout_topbar;
    private LinearLayout layout_topbar_page1;
    private LinearLayout layout_route_options;
    private LinearLayout layout_route_options_list;
    private LinearLayout action_driving;
    private LinearLayout action_walking;
    private LinearLayout action_cycling;
    private LinearLayout action_cargo;
    private ImageView icon_driving;
    private ImageView icon_walking;
    private ImageView icon_cycling;
    private ImageView icon_cargo;
    private View view;
    private TextView action_clear_route_options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a host activity nothing can be inflated or wired, so no view is returned.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // If the map has no route manager there is nothing to show, so the fragment removes itself
        // from the back stack and returns no view.
        routeManager = JSBMResourceManager.sharedInstance().getJSMapboxMap().getRouteManager();
        if (routeManager == null) {
            activity.getSupportFragmentManager().popBackStack();
            return null;
        }
        view = inflater.inflate(R.layout.fragment_routemanager, container, false);
        layout_topbar = view.findViewById(R.id.layout_topbar);
        layout_topbar_page1 = view.findViewById(R.id.layout_topbar_page1);
        layout_route_options = view.findViewById(R.id.layout_route_options);
        layout_route_options_list = view.findViewById(R.id.layout_route_options_list);
        action_driving = view.findViewById(R.id.layout_driving_routing);
        action_walking = view.findViewById(R.id.layout_walking_routing);
        action_cycling = view.findViewById(R.id.layout_cycling_routing);
        action_cargo = view.findViewById(R.id.layout_cargo_routing);

        // Hide cargo routing when it is disabled
        if (JSBMResourceManager.sharedInstance().getSettings().cargoRoutingEnabled) {
            action_cargo.setVisibility(View.VISIBLE);
        }
        else {
            action_cargo.setVisibility(View.GONE);
        }

        icon_driving = view.findViewById(R.id.icon_driving_routing);
        icon_walking = view.findViewById(R.id.icon_walkking_routing);
        icon_cycling = view.findViewById(R.id.icon_cycling_routing);
        icon_cargo = view.findViewById(R.id.icon_cargo_routing);

        // Gives the icon for the current mode the circled drawable and shows the other three
        // without a circle. A mode string outside these four leaves the layout's own drawables in
        // place.
        switch (routeManager.getCurrentRoute().mode) {
            case "driving":
                icon_driving.setImageResource(R.drawable.routemanager_car_blue_circle);
                icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_no_circle);
                icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_no_circle);
                icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_no_circle);
                break;
            case "walking":
                icon_driving.setImageResource(R.drawable.routemanager_car_blue_no_circle);
                icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_circle);
                icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_no_circle);
                icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_no_circle);
                break;
            case "cycling":
                icon_driving.setImageResource(R.drawable.routemanager_car_blue_no_circle);
                icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_no_circle);
                icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_circle);
                icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_no_circle);
                break;
            case "cargo":
                icon_driving.setImageResource(R.drawable.routemanager_car_blue_no_circle);
                icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_no_circle);
                icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_no_circle);
                icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_circle);
                break;
        }

        // Driving button
        action_driving.setOnClickListener(v -> {
            // Store the selected route mode
            routeManager.getCurrentRoute().mode = "driving";
            // The mode is kept in three places: on the current route, in the app-wide route mode,
            // and under state_mode_route in the private file_state preferences, where it persists
            // across restarts.
            AppVariableKt.setModeRoute("driving");

            SharedPreferences prefs = getActivity().getSharedPreferences("file_state", Context.MODE_PRIVATE);
            prefs.edit().putString("state_mode_route", "driving").apply();

            // request() runs only after the mode is set, so the route is computed for the new
            // mode; the icons are then swapped to circle the chosen one. The walking, cycling and
            // cargo handlers below follow the same steps with their own mode string.
            routeManager.getCurrentRoute().request();
            icon_driving.setImageResource(R.drawable.routemanager_car_blue_circle);
            icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_no_circle);
            icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_no_circle);
            icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_no_circle);
        });

        // Walking button
        action_walking.setOnClickListener(v -> {
            // Store the selected route mode
            routeManager.getCurrentRoute().mode = "walking";
            AppVariableKt.setModeRoute("walking");

            SharedPreferences prefs = getActivity().getSharedPreferences("file_state", Context.MODE_PRIVATE);
            prefs.edit().putString("state_mode_route", "walking").apply();

            routeManager.getCurrentRoute().request();
            icon_driving.setImageResource(R.drawable.routemanager_car_blue_no_circle);
            icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_circle);
            icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_no_circle);
            icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_no_circle);
        });

        // Cycling button
        action_cycling.setOnClickListener(v -> {
            // Store the selected route mode
            routeManager.getCurrentRoute().mode = "cycling";
            AppVariableKt.setModeRoute("cycling");

            SharedPreferences prefs = getActivity().getSharedPreferences("file_state", Context.MODE_PRIVATE);
            prefs.edit().putString("state_mode_route", "cycling").apply();

            routeManager.getCurrentRoute().request();
            icon_driving.setImageResource(R.drawable.routemanager_car_blue_no_circle);
            icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_no_circle);
            icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_circle);
            icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_no_circle);
        });

        // Cargo button
        action_cargo.setOnClickListener(v -> {
            // Store the selected route mode
            routeManager.getCurrentRoute().mode = "cargo";
            AppVariableKt.setModeRoute("cargo");

            SharedPreferences prefs = getActivity().getSharedPreferences("file_state", Context.MODE_PRIVATE);
            prefs.edit().putString("state_mode_route", "cargo").apply();

            routeManager.getCurrentRoute().request();
            icon_driving.setImageResource(R.drawable.routemanager_car_blue_no_circle);
            icon_walking.setImageResource(R.drawable.routemanager_pedestrian_blue_no_circle);
            icon_cycling.setImageResource(R.drawable.routemanager_bicyclist_blue_no_circle);
            icon_cargo.setImageResource(R.drawable.routemanager_cargo_blue_circle);
        });

        action_clear_route_options = view.findViewById(R.id.route_options_clear);
        action_clear_route_options.setOnClickListener((l) -> {
            // Clears the options on the current route and requests the route again without them.
            // It then empties and hides the options section that showRoutingParameters fills.
            routeManager.getCurrentRoute().clearRouteOptions();
            routeManager.getCurrentRoute().request();
            layout_route_options_list.removeAllViews();
            layout_route_options.setVisibility(View.GONE);
        });

        action_back = view.findViewById(R.id.action_back);
        action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity can be gone if the click arrives during teardown, in which case
                // nothing happens.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                MainActivity mainActivity = (MainActivity) activity;

                // When the activity's top panel is visible, its start-navigation trip control is
                // clicked before this fragment is popped.
                if (mainActivity.getTopPanelVisibility() == View.VISIBLE){
                    mainActivity.startNavigationTrip.performClick();
                }

                activity.getSupportFragmentManager().popBackStack();
                // onBackPressed repeats the top-panel check after the pop has been queued.
                onBackPressed();
            }
        });

        action_back2 = view.findViewById(R.id.action_back2);
        action_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the pager back to the current-route page. If it was on another page,
                // this runs the page-0 branch of the page listener.
                viewPager.setCurrentItem(0);
            }
        });

        action_begin = view.findViewById(R.id.action_begin);
        action_begin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                MainActivity mainActivity = (MainActivity) activity;

                if (mainActivity.getTopPanelVisibility() == View.VISIBLE){
                    mainActivity.startNavigationTrip.performClick();
                }

                // Begin performs the same top-panel check as back, but does not call onBackPressed
                // afterwards.
                activity.getSupportFragmentManager().popBackStack();
            }
        });

        text_remove_routes = view.findViewById(R.id.text_remove_routes);
        icon_remove_routes = view.findViewById(R.id.icon_remove_routes);

        ImageButton button_save_route = view.findViewById(R.id.button_save_route);
        button_save_route.setOnClickListener(v -> {
            if (routeManager == null) {
                return;
            }

            JSRoute currentRoute = routeManager.getCurrentRoute();
            // Saving needs more than one included waypoint. With one or none, the user gets an
            // error toast instead of the name dialog.
            int includedWaypointsCount = currentRoute.getIncludedWaypointsCount(false);
            if (includedWaypointsCount > 1) {
                Context reference = getContext();
                if(reference == null) return;

                final EditText input = new EditText(getContext());

                try {
                    // Sets the cursor drawable through TextView's private mCursorDrawableRes field
                    // by reflection. If the field cannot be reached, the exception is swallowed
                    // and the default cursor remains.
                    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                    f.setAccessible(true);
                    f.set(input, R.drawable.edittext_cursor_blue);
                } catch (Exception ignored) {
                }
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // mutate() gives this EditText its own background drawable, so the blue tint stays
                // on this view and does not reach others that share the drawable's state.
                input.getBackground().mutate().setColorFilter(getResources().getColor(R.color.jsBlue), PorterDuff.Mode.SRC_ATOP);

                AlertDialog alertDialog = new AlertDialog.Builder(reference, R.style.JSDialog)
                        .setTitle(JSLocalizer.L("routemanager_saveRouteTitleDialog"))
                        .setMessage(JSLocalizer.L("routemanager_saveRouteMessageDialog"))
                        .setView(input)
                        .setPositiveButton(JSLocalizer.L("routemanager_saveRouteOkDialog"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (routeManager == null) {
                                    return;
                                }

                                // Names are compared after trimming. An empty name, or one equal
                                // to any saved route's trimmed name, shows a toast and returns
                                // without saving; for example " Home " collides with a saved
                                // "Home".
                                String name = input.getText().toString();
                                name = name.trim();
                                if(name.isEmpty()) {
                                    Toast.makeText(RouteManagerFragment.this.getActivity(), JSLocalizer.L("routemanager_saveRouteNameEmptyError"), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                for (JSRoute route : routeManager.getRoutes()) {
                                    String routeName = route.name;
                                    routeName = routeName.trim();
                                    if (routeName.equals(name)) {
                                        Toast.makeText(RouteManagerFragment.this.getActivity(), JSLocalizer.L("routemanager_saveRouteNameNotUniqueError"), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                // The saved route is a new JSRoute built from the current route's
                                // JSON object. After it is added, the whole route list is written
                                // to the user preferences and pushed.
                                JSRoute savedRoute = new JSRoute(routeManager.getCurrentRoute().getJsonObject());
                                savedRoute.setName(input.getText().toString());
                                routeManager.addRoute(savedRoute);
                                JSBMResourceManager.sharedInstance().getUserPreferences().setRoutes(routeManager.getRoutes()).push();

                                // At least one saved route now exists, so the remove control
                                // leaves its gray, disabled state.
                                text_remove_routes.setTextColor(getResources().getColor(R.color.jsText));
                                icon_remove_routes.setImageResource(R.drawable.routemanager_trash_blue);

                                Toast.makeText(RouteManagerFragment.this.getActivity(), JSLocalizer.L("routemanager_saveRouteSuccess"), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(JSLocalizer.L("routemanager_saveRouteCancelDialog"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();

                // Show the soft keyboard together with the dialog
                if (alertDialog.getWindow() != null) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), JSLocalizer.L("routemanager_saveRouteNoStopsError"), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton button_share_route = view.findViewById(R.id.button_share_route);
        button_share_route.setOnClickListener(v -> {

            // Share sends the activity's route share URI as plain text through the system chooser,
            // which gets no title.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }

            Uri routeShareUri = mainActivity.getShareUri();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, routeShareUri.toString());
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, null);
            startActivity(shareIntent);

            Timber.i("Route share url: %s", routeShareUri);
        });

        LinearLayout button_remove_routes = view.findViewById(R.id.layout_remove_routes);
        button_remove_routes.setOnClickListener(v -> {
            // The gray text colour set while the list is empty is the only gate here. When it is
            // gray, the tap is ignored and no dialog opens.
            int color = text_remove_routes.getCurrentTextColor();

            if (color == getResources().getColor(R.color.jsGray)) {
                return;
            }

            new AlertDialog.Builder(v.getContext(), R.style.JSDialog)
                    .setMessage(JSLocalizer.L("routemanager_removeRoutesTitleDialog"))
                    .setCancelable(true)
                    .setPositiveButton(JSLocalizer.L("routemanager_removeRoutesOkDialog"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (routeManager != null) {
                                // Clears the saved list in place and pushes the now empty list to
                                // the user preferences. The saved-routes page is then refreshed
                                // and the control is greyed out, whether or not the route manager
                                // was still set.
                                routeManager.getRoutes().clear();
                                JSBMResourceManager.sharedInstance().getUserPreferences().setRoutes(routeManager.getRoutes()).push();
                            }

                            routesPage.recyclerView.getAdapter().notifyDataSetChanged();
                            text_remove_routes.setTextColor(getResources().getColor(R.color.jsGray));
                            icon_remove_routes.setImageResource(R.drawable.routemanager_trash_gray);
                        }
                    })
                    .setNegativeButton(JSLocalizer.L("routemanager_removeRoutesCancelDialog"), null)
                    .show();
        });

        layout_bottombar2_floor1 = view.findViewById(R.id.layout_bottombar2_floor1);

        // Initial state of the remove control: gray when no routes are saved, otherwise the
        // layout's own colours stay.
        if (routeManager != null) {
            if (routeManager.getRoutes().isEmpty()) {
                text_remove_routes.setTextColor(getResources().getColor(R.color.jsGray));
                icon_remove_routes.setImageResource(R.drawable.routemanager_trash_gray);
            }
        }

        /**
         * Trip - BottomBar
         */
        final LinearLayout layout_bottombar_page1 = view.findViewById(R.id.layout_bottombar_page1);
        final LinearLayout layout_bottombar_page2 = view.findViewById(R.id.layout_bottombar_page2);

        TabLayout action_routestab = view.findViewById(R.id.action_routestab);

        // Pages are added through this fragment's child fragment manager.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        // The pager is the layout's CustomViewPager. setupWithViewPager links the tab strip to it,
        // and the adapter set next supplies the two pages and their titles.
        viewPager = (CustomViewPager) view.findViewById(R.id.action_routemanager_content);

        action_routestab.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            public void onPageSelected(int position) {

                // Page 0: the first bottom bar takes full width and wraps its height while the
                // second collapses to 0 by 0. The stop list is refreshed, the current route is
                // requested again, and the path rows are shown.
                if (position == 0) {
                    layout_bottombar_page1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layout_bottombar_page2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    currentRoutePage.recyclerView.getAdapter().notifyDataSetChanged();

                    if (routeManager != null) {
                        routeManager.getCurrentRoute().request();
                    }

                    // pathsContainer is assigned further down in onCreateView; this listener only
                    // runs on a later page change, by which time it is set.
                    pathsContainer.setVisibility(View.VISIBLE);
                }
                else {
                    // Page 1 reverses the bottom bar sizes and refreshes the saved-routes list.
                    layout_bottombar_page1.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    layout_bottombar_page2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    routesPage.recyclerView.getAdapter().notifyDataSetChanged();

                    // Hide list with paths and route options while the user is on 2nd page
                    pathsContainer.setVisibility(View.GONE);
                    layout_route_options.setVisibility(View.GONE);
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        pathsContainer = view.findViewById(R.id.paths_container);
        // Path rows are built at creation only when the current route already holds a route
        // response.
        if (routeManager != null) {
            oldCurrentRoute = new JSRoute(routeManager.getCurrentRoute().getJsonObject());
            if (routeManager.getCurrentRoute().routeApiItem != null) {
                updatePathsList(getContext(), routeManager.getCurrentRoute().routeApiItem.getPaths());
            }
        }

        Timber.e("CREATE VIEW");
        // Applies the localized texts and route options now that the views exist.
        onLanguageChanged(JSLocalizer.sharedInstance().getCurrentLanguage());
        return view;
    }

    /**
     * Two-page adapter whose fragments live in this fragment's child fragment manager. Each page
     * gets its index in its arguments and a reference to the parent's ViewPager.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        PagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Records the new page in currentRoutePage or routesPage so the parent can call
            // notifyDataSetChanged on its list. An index past 1 still gets a page, but it is not
            // recorded.
            final PagerObject fragment = new PagerObject();
            fragment.viewPager = viewPager;
            Bundle args = new Bundle();
            args.putInt(PagerObject.KEY_PAGE_ID, i);
            fragment.setArguments(args);

            if (i == 0) {
                currentRoutePage = fragment;
            }
            else if (i == 1) {
                routesPage = fragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Titles are looked up on each call, so notifyDataSetChanged after a language change
         * relabels the tabs. Positions other than 0 and 1 get an empty title.
         */
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return JSLocalizer.L("routemanager_switchRoute");
            }
            else if (position == 1) {
                return JSLocalizer.L("routemanager_switchSaved");
            }
            return "";
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // do nothing
        }

    }

    /**
     * One pager page: a RecyclerView whose adapter depends on the page id in its arguments, 0 for
     * the current route's stops and 1 for saved routes.
     */
    public static class PagerObject extends Fragment {
        public static final String KEY_PAGE_ID = "page_id";
        public RecyclerView recyclerView;
        /**
         * Set by PagerAdapter.getItem before the page is created; page 1 passes it on to
         * RoutesAdapter.
         */
        public ViewPager viewPager;
        private CurrentRouteAdapter currentRouteAdapter;
        private RoutesAdapter routesAdapter;

        private View view = null;

        /**
         * Calls performClick on every touch event, and on finger lift refreshes the stop list
         * after 500 ms through a Handler on the current thread's looper. Returning false leaves
         * the event to the RecyclerView, so scrolling and the attached touch helper still receive
         * it.
         */
        View.OnTouchListener touchReleased = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new Handler().postDelayed(() -> {
                        if (currentRouteAdapter != null) {
                            currentRouteAdapter.notifyDataSetChanged();
                        }
                    }, 500);
                }

                return false;
            }
        };

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // A missing argument bundle, or an id other than 0 or 1, leaves view null, so the page
            // shows nothing.
            this.view = null;

            Bundle args = getArguments();
            if (args != null) {
                int pageId = args.getInt(KEY_PAGE_ID, 0);

                if (pageId == 0) {
                    recyclerView = new RecyclerView(inflater.getContext());
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    currentRouteAdapter = new CurrentRouteAdapter();
                    recyclerView.setAdapter(currentRouteAdapter);
                    recyclerView.setOnTouchListener(touchReleased);
                    // Attaches the adapter's own touch callback to this list; the callback acts on
                    // the same adapter instance that shows the rows.
                    ItemTouchHelper.Callback callback = new CurrentRouteAdapter.ItemTouchHelperCallback(currentRouteAdapter);
                    new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

                    this.view = recyclerView;
                }
                else if (pageId == 1) {

                    recyclerView = new RecyclerView(inflater.getContext());
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    // RoutesAdapter receives the pager that getItem assigned before this view was
                    // created.
                    routesAdapter = new RoutesAdapter(viewPager);
                    recyclerView.setAdapter(routesAdapter);
                    ItemTouchHelper.Callback callback = new RoutesAdapter.ItemTouchHelperCallback(routesAdapter);
                    new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

                    this.view = recyclerView;
                }

            }
            return this.view;

        }

        @Override
        public void onDestroy() {
            // Detaches the list's adapter and layout manager and drops the references, so the
            // destroyed page no longer holds views or adapters.
            super.onDestroy();
            Timber.e("onDestroy PagerObject");
            this.viewPager = null;
            this.recyclerView.setAdapter(null);
            this.recyclerView.setLayoutManager(null);
            this.recyclerView = null;
            this.currentRouteAdapter = null;
            this.routesAdapter = null;
            this.view = null;
        }
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language) {
        if (action_back != null) {
            action_back.setText(JSLocalizer.L("routemanager_back"));
        }
        if (action_back2 != null) {
            action_back2.setText(JSLocalizer.L("routemanager_back2"));
        }
        if (action_begin != null) {
            action_begin.setText(JSLocalizer.L("routemanager_begin"));
        }
        if (text_remove_routes != null) {
            text_remove_routes.setText(JSLocalizer.L("routemanager_removeRoutes"));
        }
        if (action_clear_route_options != null) {
            action_clear_route_options.setText(JSLocalizer.L("routeoptions_clear"));
        }
        // Option labels are rebuilt through showRoutingParameters so they use the new language.
        if (routeManager != null) {
            showRoutingParameters(routeManager.getCurrentRoute());
        }

        // The adapter notification relabels the tabs, and the two list refreshes redraw their rows
        // in the new language.
        if (pagerAdapter != null) {
            this.pagerAdapter.notifyDataSetChanged();
        }
        if (currentRoutePage != null && currentRoutePage.recyclerView != null) {
            currentRoutePage.recyclerView.getAdapter().notifyDataSetChanged();
        }
        if (routesPage != null && routesPage.recyclerView != null) {
            routesPage.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds one clickable row per alternative path, each with a mode icon and the path text,
     * then adds a 1 px divider when there is at least one path. For example, three paths with
     * selectedPath 1 give rows with ids 0, 1 and 2, the middle one on the jsGrayFocus background,
     * followed by the divider.
     */
    public void updatePathsList(Context context, ArrayList<JSAPIRouteItem.Path> paths) {

        if (routeManager != null) {
            // Route options are refreshed on every call, even when the paths container is already
            // gone.
            showRoutingParameters(routeManager.getCurrentRoute());
        }

        if (pathsContainer == null) {
            Timber.d("pathsContainer is null");
            return;
        }
        // Old rows are removed first, so repeated calls replace the list rather than append to it.
        pathsContainer.removeAllViews();

        for (int i = 0; i < paths.size(); i++) {
            LinearLayout llHorizontal = new LinearLayout(context);
            new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Padding of 23 dp left and right and 18 dp top and bottom, converted to pixels for
            // this display.
            llHorizontal.setPadding(ContextUtils.calculatePixelsForDP(context, 23),
                    ContextUtils.calculatePixelsForDP(context, 18),
                    ContextUtils.calculatePixelsForDP(context, 23),
                    ContextUtils.calculatePixelsForDP(context, 18));

            // Highlight the selected path
            if (i == routeManager.getCurrentRoute().selectedPath) {
                llHorizontal.setBackgroundColor(ContextCompat.getColor(context, R.color.jsGrayFocus));
            }

            ImageView image = new ImageView(context);
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams
                    (ContextUtils.calculatePixelsForDP(context, 26), LinearLayout.LayoutParams.MATCH_PARENT);
            // The gray icon follows the current mode; a mode outside the four strings leaves the
            // image empty.
            switch (routeManager.getCurrentRoute().mode) {
                case "driving": {
                    image.setImageResource(R.drawable.routemanager_car_gray);
                    break;
                }
                case "walking": {
                    image.setImageResource(R.drawable.routemanager_pedestrian_gray);
                    break;
                }
                case "cycling": {
                    image.setImageResource(R.drawable.routemanager_bicyclist_gray);
                    break;
                }
                case "cargo": {
                    image.setImageResource(R.drawable.routemanager_cargo_gray);
                    break;
                }
            }
            image.setLayoutParams(imageLayout);

            TextView label = new TextView(context);
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            label.setText(JSAPIRouteItem.formatPathText(paths.get(i)));
            label.setTextSize(16);
            label.setTextColor(ContextCompat.getColor(context, R.color.jsGray));
            textLayout.setMarginStart(ContextUtils.calculatePixelsForDP(context, 10));
            label.setLayoutParams(textLayout);

            // The row id is its index in paths, and the click listener reads it back as the
            // selected path.
            llHorizontal.setId(i);
            llHorizontal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Selecting a path stores its index on the current route and passes the
                    // route's own response back to setRouteApiItem. It then clicks the back
                    // button, which runs the top-panel check and pops this screen.
                    routeManager.getCurrentRoute().setSelectedPath(v.getId());
                    routeManager.getCurrentRoute().setRouteApiItem(routeManager.getCurrentRoute().routeApiItem);
                    action_back.performClick();
                }
            });

            llHorizontal.addView(image);
            llHorizontal.addView(label);
            pathsContainer.addView(llHorizontal);
        }


        if (!paths.isEmpty()) {
            LinearLayout divider = new LinearLayout(context);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.jsGray));
            divider.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, 1));
            pathsContainer.addView(divider);
        }
    }

    @Override
    public void onBackPressed() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MainActivity mainActivity = (MainActivity) activity;

        if (mainActivity.getTopPanelVisibility() == View.VISIBLE){
            mainActivity.startNavigationTrip.performClick();
        }

    }

    @Override
    public void onDestroyView() {
        // Drops the view and helper references so callbacks arriving after teardown find null
        // fields, and strips the pager of its listeners and child views.
        super.onDestroyView();
        Timber.e("onDestroyView RMF");

        if(pathsContainer != null ) {
            pathsContainer.removeAllViews();
        }
        pathsContainer = null;
        this.routesPage = null;
        this.currentRoutePage = null;

        // With routeManager null, the save dialog handler returns early and the remove handler
        // skips clearing the list.
        this.routeManager = null;

        if (this.viewPager != null) {
            this.viewPager.clearOnPageChangeListeners();
            this.viewPager.removeOnPageChangeListener(null);
            this.viewPager.removeAllViews();
        }

        this.viewPager = null;

        this.pagerAdapter = null;
        this.action_back = null;
        this.action_back2 = null;
        this.action_begin = null;
        this.text_remove_routes = null;
        this.icon_remove_routes = null;
        this.layout_bottombar2_floor1 = null;
        this.pathsContainer = null;
        this.oldCurrentRoute = null;
        this.layout_topbar = null;
        this.layout_topbar_page1 = null;
        this.layout_route_options = null;

        this.action_driving = null;
        this.action_walking = null;
        this.action_cycling = null;
        this.action_cargo = null;

        this.icon_driving = null;
        this.icon_walking = null;
        this.icon_cycling = null;
        this.icon_cargo = null;

        this.view = null;

        // The shared BMApplication.listDirectionRouteResponse is cleared when it has entries,
        // unless the state_on_stop flag in file_state is true.
        SharedPreferences prefs = getActivity().getSharedPreferences("file_state", Context.MODE_PRIVATE);
        if(!BMApplication.listDirectionRouteResponse.isEmpty() && !prefs.getBoolean("state_on_stop", false)) {
            BMApplication.listDirectionRouteResponse.clear();
        }
    }

    /**
     * Lists the route's options in the options section, one line per option: its localized label,
     * a dash and its value. The section is cleared and hidden first and becomes visible only once
     * at least one line is added, so a null route, null map or all-false options leave it hidden.
     */
    protected void showRoutingParameters(JSRoute route) {
        layout_route_options_list.removeAllViews();
        layout_route_options.setVisibility(View.GONE);

        if (route == null) {
            return;
        }

        Map<String, String> routeOptions = route.getRouteOptions();
        if (routeOptions == null || routeOptions.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : routeOptions.entrySet()) {
            TextView textView = new TextView(getContext());
            int dp = ContextUtils.calculatePixelsForDP(requireContext(), 2);
            textView.setPadding(0, dp, 0, dp);

            // Options valued false are skipped, and options valued true show the label with an
            // empty value. For x=true, y=7 and z=false, this gives the localized routeoption_x
            // text followed by " - ", then the routeoption_y text followed by " - 7", and z is
            // left out.
            String value = entry.getValue();
            if(Objects.equals(value, "false")){
                continue;
            }

            if(Objects.equals(value, "true")){
                value = "";
            }

            textView.setText(JSLocalizer.L("routeoption_" + entry.getKey()) + " - " + value);
            layout_route_options_list.addView(textView);
            layout_route_options.setVisibility(View.VISIBLE);
        }
    }

}
