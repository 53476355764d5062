/*
 * Shows the current route's waypoints in a RecyclerView, one row per waypoint plus a final row for
 * adding a stop. The route manager comes from the shared map resource, fetched in the constructor
 * and fetched again wherever it is still null. Every edit changes the current route and then asks
 * it for a new route request. Tapping a row's left image removes a waypoint or toggles the current
 * location in or out, and tapping a row opens a search to add or replace a stop. Dragging goes
 * through ItemTouchHelperCallback, which rejects moves that would put equal waypoints next to each
 * other and passes accepted ones to onItemMove.
 */
package eu.midetec.android.fragments.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.android.fragments.JSFragmentManager;
import eu.midetec.android.fragments.SearchFragment;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.navigation.JSRoute.Leg;
import eu.midetec.engine.navigation.JSRouteManager;

import java.util.ArrayList;

/** Adapter listing the waypoints of the current route, followed by a row for adding a stop */
public class CurrentRouteAdapter
        extends RecyclerView.Adapter<CurrentRouteAdapter.ItemViewHolder>
        implements ItemTouchHelperDelegate {

    //Values
    private JSRouteManager routeManager;

    //Initializers
    public CurrentRouteAdapter() {
        // If no map exists yet, routeManager stays null, and getItemCount and onBindViewHolder try
        // again later.
        JSMapboxMap jsMapboxMap = JSBMResourceManager.sharedInstance().getJSMapboxMap();
        if (jsMapboxMap != null){
            routeManager  = jsMapboxMap.getRouteManager();
        }
    }

    //Functions
    public static class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperDelegate delegate;

        public ItemTouchHelperCallback(ItemTouchHelperDelegate delegate) {
            this.delegate = delegate;
        }

        /**
         * The last row is the add button, so it gets no flags and can't be dragged. Other rows get
         * up and down drag only. Their swipe flags are zero, so no row can be swiped even though
         * isItemViewSwipeEnabled returns true.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getAdapterPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                return makeMovementFlags(0, 0);
            } else {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, 0);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {

            // Index count - 1 is the add row, so any target at or past it is rejected and that row
            // always stays last.
            if (target.getAdapterPosition() > recyclerView.getAdapter().getItemCount() - 2) return false;

            // This cast assumes the RecyclerView's adapter is a CurrentRouteAdapter, because it
            // reads the private routeManager directly.
            ArrayList<JSRoute.Leg> waypoints = ((CurrentRouteAdapter)recyclerView.getAdapter()).routeManager.getCurrentRoute().getWaypoints();

            JSRoute.Leg sourceLeg = waypoints.get(source.getAdapterPosition());
            // onItemMove swaps the two waypoints, so the source leg ends up at the target index.
            // Its new neighbours (target-1 to target+1, skipping the source's own slot) must not
            // equal it. Example: with [A, B, A], dragging index 0 onto index 1 is rejected because
            // index 2 also holds A.
            int sourcePosition = target.getAdapterPosition();
            for (int i = sourcePosition - 1; i <= sourcePosition + 1; i++) {
                if (source.getAdapterPosition() != i && i < waypoints.size() && i >= 0 && sourceLeg.equals(waypoints.get(i))){
                    //Can't place two equal locations against each other
                    return false;
                }
            }

            JSRoute.Leg targetLeg = waypoints.get(target.getAdapterPosition());
            // This is the mirror check: the target leg ends up at the source index, so it must not
            // equal any leg around that slot.
            int targetPosition = source.getAdapterPosition();
            for (int i = targetPosition - 1; i <= targetPosition + 1; i++) {
                if (target.getAdapterPosition() != i && i < waypoints.size() && i >= 0 && targetLeg.equals(waypoints.get(i))){
                    //Can't place two equal locations against each other
                    return false;
                }
            }

            // The adapter's onItemMove result is ignored; the drag counts as accepted once both
            // checks pass.
            delegate.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            delegate.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView leftImage;
        final TextView textView;
        final ImageView rightImage;

        ItemViewHolder(final View itemView) {
            super(itemView);
            leftImage = itemView.findViewById(R.id.image_left);
            textView = itemView.findViewById(R.id.text_body);
            rightImage = itemView.findViewById(R.id.image_right);

            leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder is being removed or isn't bound, so the tap is
                    // ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    if (position == getItemCount() - 1) {
                        //Add item
                        itemView.callOnClick();
                        return;
                    }

                    JSRoute route = routeManager.getCurrentRoute();
                    JSRoute.Leg waypoint = route.getWaypoints().get(position);
                    if (waypoint.isCurrentLocation()) {
                        // The current location is never removed, only toggled out of or back into
                        // the route. The field is flipped and the new value is also passed to the
                        // setter. Rebinding every row updates the strike-through and the order
                        // numbers.
                        waypoint.setNotIncluded(waypoint.isNotIncluded = !waypoint.isNotIncluded);
                        notifyDataSetChanged();
                    } else {
                        route.removeWaypoint(position);
                        notifyItemRemoved(position);

                        // The full refresh is delayed 500 ms so the removal animation can run
                        // before the remaining rows are rebound with their new order labels.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        }, 500);
                    }
                    // The stored route API item is cleared before the new request, on both
                    // branches.
                    route.setRouteApiItem(null);
                    route.request();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    if (position == getItemCount() - 1){
                        SearchFragment controller = new SearchFragment();
                        // These categories and the country list restrict what the add-stop search
                        // returns. The edit path below passes a shorter category list.
                        String categories = "apdz_vieta,adrese,mountain,catering,culture,education,finance,fuel,health_care," +
                                "hotels,nature,public_institution,religion,shopping,sport_recreation,tourism,transport," +
                                "historical_address,organization" ;
                        controller.init(categories, "LVA,EST,LTU", true, false, false, false, false);
                        controller.setDelegate(new SearchFragment.SearchFragmentDelegate() {
                            @Override
                            public void onItemClicked(SearchFragment.SearchItem item) {
                                if (item == null) return;
                                Geometry itemGeometry = item.getGeometry();
                                // Only results with a Point geometry can become waypoints; other
                                // geometries are ignored.
                                if (itemGeometry instanceof Point) {
                                    Leg waypoint = new Leg(null);
                                    waypoint.setName(item.displayName);
                                    waypoint.setPoint((Point) itemGeometry);

                                    // addWaypoint reports the outcome by code: 0 added, so the
                                    // search closes; 1 shows the route-full message; 2 shows the
                                    // duplicate message. A route request is made whatever the
                                    // code.
                                    switch (routeManager.getCurrentRoute().addWaypoint(waypoint)){
                                        case 0:
                                            JSFragmentManager.sharedInstance().pop();
                                            break;
                                        case 1:
                                            Toast.makeText(v.getContext(), JSLocalizer.L("routemanager_addStopFullError"), Toast.LENGTH_SHORT).show();
                                            break;
                                        case 2:
                                            Toast.makeText(v.getContext(), JSLocalizer.L("routemanager_addStopDuplicateError"), Toast.LENGTH_SHORT).show();
                                            break;
                                        default:
                                            break;
                                    }
                                    routeManager.getCurrentRoute().request();
                                }
                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                        JSFragmentManager.sharedInstance().showFragment(controller, "search", 2);
                    } else {
                        //Edit item
                        if (routeManager == null) {
                            JSMapboxMap jsMapboxMap = JSBMResourceManager.sharedInstance().getJSMapboxMap();
                            if (jsMapboxMap == null) return;
                            routeManager = jsMapboxMap.getRouteManager();
                        }
                        ArrayList<Leg> items = routeManager.getCurrentRoute().getWaypoints();
                        // Guards against a position that no longer matches the route, and
                        // current-location rows can't be edited.
                        if (position >= items.size()) return;
                        if (items.get(position).isCurrentLocation()) return;
                        SearchFragment controller = new SearchFragment();

                        // position is captured when the row is tapped and reused when a search
                        // result is picked.
                        controller.init("apdz_vieta,adrese,mountain", "LVA,EST,LTU", true, false, false, false, false);
                        controller.setDelegate(new SearchFragment.SearchFragmentDelegate() {
                            @Override
                            public void onItemClicked(SearchFragment.SearchItem item) {
                                Geometry itemGeometry = item.getGeometry();
                                if (itemGeometry instanceof Point) {
                                    Leg waypoint = new Leg(null);
                                    waypoint.setName(item.displayName);
                                    waypoint.setPoint((Point) itemGeometry);
                                    // replaceWaypoint returns 2 for a duplicate. Any other result
                                    // is treated as success: the list slot is updated, the search
                                    // is closed, the route is requested again and the row is
                                    // rebound.
                                    if (routeManager.getCurrentRoute().replaceWaypoint(position, waypoint) != 2) {
                                        items.set(position, waypoint);
                                        JSFragmentManager.sharedInstance().pop();
                                        routeManager.getCurrentRoute().request();
                                        notifyItemChanged(position);
                                    } else {
                                        Toast.makeText(v.getContext(), JSLocalizer.L("routemanager_addStopDuplicateError"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                        JSFragmentManager.sharedInstance().showFragment(controller, "search", 2);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemcell_left_text_right, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        // Returns without binding while no map exists, which leaves the holder showing whatever it
        // last displayed.
        if (routeManager == null) {
            JSMapboxMap jsMapboxMap = JSBMResourceManager.sharedInstance().getJSMapboxMap();
            if (jsMapboxMap == null) return;
            routeManager = jsMapboxMap.getRouteManager();
        }
        if (position == getItemCount() - 1) {
            //Add button
            holder.textView.setText(JSLocalizer.L("routemanager_addStop"));
            holder.leftImage.setImageResource(R.drawable.routemanager_add_blue);
            holder.rightImage.setImageDrawable(null);
        } else {
            Leg waypoint = routeManager.getCurrentRoute().getWaypoints().get(position);
            holder.leftImage.setImageResource(R.drawable.routemanager_remove_blue);

            String orderDescription = "";
            // The 1-based order label is shown only for included waypoints (sequence not -1) and
            // only when the route has more than two waypoints. Example: includedSequence 0 gives
            // "(1) ".
            if (waypoint.includedSequence != -1 && routeManager.getCurrentRoute().getWaypoints().size() > 2) {
                orderDescription = String.format("(%s) ", Integer.toString(waypoint.includedSequence + 1));
            }

            if (waypoint.isCurrentLocation()) {
                holder.textView.setText(orderDescription + JSLocalizer.L("routemanager_currentLocation"));
            } else {
                holder.textView.setText(orderDescription + waypoint.name);
            }

            holder.rightImage.setImageResource(R.drawable.routemanager_switch_gray);


            if (!waypoint.isNotIncluded) {
                // Holders are recycled, so a strike-through left by an excluded waypoint is
                // cleared with XOR, but only when it is set, since XOR would otherwise turn it on.
                if ((holder.textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                    holder.textView.setPaintFlags(holder.textView.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
                }
                holder.textView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.jsText));
            } else {
                holder.textView.setPaintFlags(holder.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.textView.setTextColor(Color.LTGRAY);
                // An excluded current location shows the add icon, so tapping it includes the
                // location again.
                if (waypoint.isCurrentLocation()) {
                    holder.leftImage.setImageResource(R.drawable.routemanager_add_blue);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no map there are zero rows, not even the add row.
        if (routeManager == null) {
            JSMapboxMap jsMapboxMap = JSBMResourceManager.sharedInstance().getJSMapboxMap();
            if (jsMapboxMap == null) return 0;
            routeManager = jsMapboxMap.getRouteManager();
        }
        return 1 + routeManager.getCurrentRoute().waypoints.size();
        //One to add more points
    }

    //ItemTouchHelperDelegate
    @Override
    public void onItemDismiss(int position) {
        // This runs only from onSwiped, which the callback's zero swipe flags never trigger.
        routeManager.getCurrentRoute().removeWaypoint(position);
        routeManager.getCurrentRoute().request();
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (routeManager == null) {
            JSMapboxMap jsMapboxMap = JSBMResourceManager.sharedInstance().getJSMapboxMap();
            if (jsMapboxMap == null) return false;
            routeManager = jsMapboxMap.getRouteManager();
        }
        routeManager.getCurrentRoute().swapWaypoints(fromPosition, toPosition);
        routeManager.getCurrentRoute().request();

        // Because the route swaps the two waypoints, every row between them may need a new order
        // label. Example: moving from 1 to 4 gives diff 3 and start 1, so rows 1 to 4 are rebound.
        // Adjacent moves (diff 1) only need notifyItemMoved.
        int diff = Math.abs(fromPosition - toPosition);
        if (diff > 1){
            int start ;
            if (fromPosition < toPosition){
                start = fromPosition;
            } else {
                start = toPosition;
            }
            notifyItemRangeChanged(start, diff + 1);
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
