/*
 * Lists the saved routes by name in a RecyclerView. Tapping a row makes that route current and
 * pages the ViewPager back to its first page. Tapping the left image asks for confirmation before
 * removing the route. Dragging reorders routes through ItemTouchHelperCallback and onItemMove.
 * Removals from the dialog and every reorder are written to user preferences. Every method returns
 * early or reports no rows while the route manager is null.
 */
package eu.midetec.android.fragments.adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.engine.JSMapboxMap;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.navigation.JSRoute;
import eu.midetec.engine.navigation.JSRouteManager;

public class RoutesAdapter
        extends RecyclerView.Adapter<RoutesAdapter.ItemViewHolder>
        implements ItemTouchHelperDelegate {

    //Values
    JSRouteManager routeManager;

    /**
     * Only handed to each view holder so a row tap can switch pages.
     */
    ViewPager viewPager;

    //Initializers

    public RoutesAdapter(ViewPager viewPager) {
        this.viewPager = viewPager;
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
         * Rows can be dragged up and down. Their swipe flags are zero, so no row can be swiped
         * even though isItemViewSwipeEnabled returns true.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {

            // No move is vetoed: the result of onItemMove is ignored and the drag is always
            // accepted.
            delegate.onItemMove(source.getAdapterPosition(),
                    target.getAdapterPosition());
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
        public final ImageView leftImage;
        public final TextView textView;
        public final ImageView rightImage;

        public ItemViewHolder(View itemView, final ViewPager pager) {
            super(itemView);
            leftImage = itemView.findViewById(R.id.image_left);
            textView = itemView.findViewById(R.id.text_body);
            rightImage = itemView.findViewById(R.id.image_right);

            leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position is captured when the dialog opens and used to pick the route
                    // when the user confirms.
                    final int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return ;
                    new AlertDialog.Builder(v.getContext(), R.style.JSDialog)
                            .setTitle(JSLocalizer.L("routemanager_removeTitleDialog"))
                            .setMessage(JSLocalizer.L("routemanager_removeMessageDialog"))
                            .setPositiveButton(JSLocalizer.L("routemanager_removeOkDialog"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (routeManager == null) return;
                                    routeManager.removeRoute(routeManager.getRoutes().get(position));
                                    // The updated route list is saved to user preferences and
                                    // pushed right after the removal, before the row is removed
                                    // from the view.
                                    JSBMResourceManager.sharedInstance().getUserPreferences().setRoutes(routeManager.getRoutes()).push();
                                    notifyItemRemoved(position);
                                }
                            })
                            .setNegativeButton(JSLocalizer.L("routemanager_removeCancelDialog"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION){
                        //Make the tapped route current and return to the first page
                        if (routeManager == null) return;
                        // Page 0 is assumed to be the page showing the current route.
                        routeManager.setCurrentRoute(routeManager.getRoutes().get(position));
                        pager.setCurrentItem(0, true);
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
        return new ItemViewHolder(view, viewPager);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        // Row positions index straight into getRoutes(), so the adapter's order and the manager's
        // route list must stay in step.
        if (routeManager == null) return;
        JSRoute route = routeManager.getRoutes().get(position);
        holder.textView.setText(route.name);

        holder.leftImage.setImageResource(R.drawable.routemanager_remove_blue);
        holder.rightImage.setImageResource(R.drawable.routemanager_switch_gray);
    }

    @Override
    public int getItemCount() {
        if (routeManager == null) return 0;
        return routeManager.getRoutes().size();
    }

    //ItemTouchHelperDelegate
    @Override
    public void onItemDismiss(int position) {
        if (routeManager == null) return;
        // This runs only from onSwiped, which the callback's zero swipe flags never trigger.
        routeManager.removeRoute(routeManager.getRoutes().get(position));
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (routeManager == null) return false;

        // The manager's list is swapped first so the persisted order and the following
        // notifyItemMoved agree.
        routeManager.swapRoutes(fromPosition, toPosition);
        JSBMResourceManager.sharedInstance().getUserPreferences().setRoutes(routeManager.getRoutes()).push();
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
