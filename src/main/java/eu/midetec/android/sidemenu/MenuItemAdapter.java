/*
 * Supplies side-menu rows to a list view from a caller-owned list of MenuItem entries, one row per
 * entry. Each row shows a localized title and icon, and draws a divider above every row but the
 * first. A row is greyed out when its item is disabled, or when the item needs a network and none
 * is up. MenuItem objects can register as premium delegates, so a premium change flips their
 * isEnabled flag and the next getView call restyles them.
 */
package eu.midetec.android.sidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.midetec.android.R;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.localization.JSLocalizer;

import java.util.ArrayList;

public class MenuItemAdapter extends BaseAdapter {

    private Activity context;
    /**
     * The list is held by reference, so entries the caller adds, removes or edits show up on the
     * next getView or getCount.
     */
    private ArrayList<MenuItem> menuItemViews;

    /**
     * Once an item is registered as a premium delegate, every premium notification overwrites
     * isEnabled, so the constructor value lasts only until then.
     */
    public static class MenuItem implements JSBMUserTypeManager.OnPremiumChangedDelegate {
        public String name;
        public int icon;
        public boolean isEnabled;
        public boolean enabledOffline;
        public boolean hidden;

        public MenuItem(String name, int icon, boolean isEnabled, boolean enabledOffline) {
            this.name = name;
            this.icon = icon;
            this.isEnabled = isEnabled;
            this.enabledOffline = enabledOffline;
            this.hidden = false;
        }

        @Override
        public void onPremiumChanged(boolean premium) {
            this.isEnabled = premium;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }

    public MenuItemAdapter(Activity context, ArrayList<MenuItem> menuItemViews) {
        super();
        this.context = context;
        this.menuItemViews = menuItemViews;
    }

    /**
     * Returns true when the active network is connected or still connecting; no active network, or
     * any exception during the lookup, gives false.
     */
    public boolean checkInternet() {
        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isAvailable = true;
            }
        } catch (Exception ignore) {

        }
        return isAvailable;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        // Inflates only when the list offers no recycled row; a recycled row keeps its old
        // visibility and colours, which is why every branch below sets both states explicitly.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.itemcell_sidemenu, parent, false);
        }

        LinearLayout divider = convertView.findViewById(R.id.menuitem_divider);
        TextView title = convertView.findViewById(R.id.menuitem_title);
        ImageView icon = convertView.findViewById(R.id.menuitem_icon);

        MenuItem menuItem = menuItemViews.get(position);
        title.setText(JSLocalizer.L(menuItem.name));
        icon.setImageResource(menuItem.icon);
        // INVISIBLE rather than GONE keeps the first row the same height as the others.
        boolean showBottomLine = position != 0;
        divider.setVisibility(showBottomLine ? View.VISIBLE : View.INVISIBLE);

        // Example: isEnabled true, enabledOffline false and no network gives the inactive colours;
        // enabledOffline true skips the network check entirely.
        if (menuItem.isEnabled && (menuItem.enabledOffline || checkInternet()) ) {
            title.setTextColor(context.getResources().getColor(R.color.jsMenuItemTitle));
            icon.clearColorFilter();
        } else {
            title.setTextColor(context.getResources().getColor(R.color.jsMenuItemTitleInactive));
            icon.setColorFilter(context.getResources().getColor(R.color.jsMenuItemIconInactive), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        // Hidden rows are still counted by getCount and still occupy a position; they are only
        // collapsed to GONE.
        if (menuItem.hidden) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return menuItemViews.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItemViews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
