/*
 * Edits a route, an ordered list of annotations held by the shared RouteManager. On first open it
 * loads saved routes. It then lists the entries with per-row move and delete buttons and adds
 * items picked in SearchTabActivity. Save, Load and Delete go through dialogs whose ids are the
 * menu item ids. Every change calls refreshList, which rebuilds the adapter, keeps the scroll
 * position, resets mode and selectedName, and hides the add button once 15 entries exist.
 */
package eu.midetec.android.route;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import eu.midetec.android.R;
import eu.midetec.android.base.BaseListActivity;
import eu.midetec.android.search.SearchTabActivity;
import eu.midetec.maps.Annotation;

import java.util.List;

public class RouteActivity extends BaseListActivity
{
    /**
     * Shared instance holding the current route list and its named storage.
     */
    RouteManager routeStore;
    /**
     * 0 means plain editing; any other value shows Delete and hides Clear in the menu, and
     * refreshList sets it back to 0.
     */
    int mode;
    /**
     * Inserted into the delete confirmation text; cleared by refreshList.
     */
    String selectedName;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        routeStore = RouteManager.getInstance(this);

        // Read saved routes
        if (routeStore.routes.size() == 0) {
            routeStore.load();
        }

        setContentView(R.layout.route);
        refreshList();

        if (Build.VERSION.SDK_INT >= 14) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // Option menu

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.route, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Save is hidden for an empty route, which also keeps lastItemName from reading index -1.
        boolean empty = routeStore.routes.isEmpty();

        menu.findItem(R.id.menu_route_save).setVisible(!empty);
        menu.findItem(R.id.menu_route_clear).setVisible(!empty && mode == 0);
        menu.findItem(R.id.menu_route_delete).setVisible(mode != 0);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int n = item.getItemId();

        // Handle up navigation
        if (n == android.R.id.home) {
            onBackPressed();
        }
        // Clear the route
        else if (n == R.id.menu_route_clear) {
            routeStore.clear();
            refreshList();
        } else {
            // Other menu items use their own item ID as the dialog ID, which onCreateDialog
            // matches. The Load dialog is made anew each time, so its name list is current.
            if (n == R.id.menu_route_load) removeDialog(n);
            showDialog(n);
        }

        return true;
    }

    // Dialogs

    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        if (id == R.id.menu_route_save) {
            // Save
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.route_save);

            // Below API 14 the view is inflated through a Theme_Dialog wrapper so it takes dialog
            // styling.
            if (Build.VERSION.SDK_INT >= 14) {
                builder.setView(View.inflate(this, R.layout.route_dialog_save, null));
            } else {
                Context ctx2 = new ContextThemeWrapper(this, android.R.style.Theme_Dialog);
                builder.setView(View.inflate(ctx2, R.layout.route_dialog_save, null));
            }

            builder.setPositiveButton(R.string.ok, new SaveDialogListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == R.id.menu_route_load) {
            // Load
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.route_load);
            // The names are read each time the menu item opens this dialog.
            String[] names = routeStore.storage.getNames();
            // With no saved names, the dialog shows a message and an OK button instead of a list.
            if (names.length > 0) {
                builder.setItems(names, new LoadDialogListener(this, names));
                builder.setNegativeButton(R.string.cancel, null);
            } else {
                builder.setMessage(R.string.route_load_empty);
                builder.setPositiveButton(R.string.ok, null);
            }

            dialog = builder.create();
        } else if (id == R.id.menu_route_delete) {
            // Delete
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.route_delete);
            builder.setMessage(R.string.route_delete_message);
            builder.setPositiveButton(R.string.ok, new DeleteDialogListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else {
            // Unknown
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == R.id.menu_route_save) {
            // Suggest name of last item as route name
            TextView nameE = (TextView)dialog.findViewById(R.id.name);
            // Runs on every showing, so the suggested name follows the current last entry.
            nameE.setText(lastItemName());
        } else if (id == R.id.menu_route_delete) {
            // Display name of chosen route
            Resources res = getResources();
            AlertDialog ad = (AlertDialog)dialog;
            // Formats the message with selectedName as its argument.
            ad.setMessage(res.getString(R.string.route_delete_message, selectedName));
        }

        super.onPrepareDialog(id, dialog);
    }

    // Search result handler

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_FIRST_USER counts as a selection; other result codes change nothing.
        if (resultCode == RESULT_FIRST_USER) {
            // Add selected item to route
            Annotation item = (Annotation)data.getSerializableExtra("DATA_SELECTED_ITEM");

            // A missing item still refreshes the list without adding anything.
            if (item != null) {
                routeStore.add(item);
            }

            refreshList();
            // Scrolls to the last entry, for example position 3 for four entries.
            getListView().setSelection(routeStore.routes.size() - 1);
        }
    }

    // Item handlers

    public void handleAdd(View v)
    {
        Intent intent = new Intent(this, SearchTabActivity.class);
        startActivityForResult(intent, 0);
    }

    public void handleMoveDown(View v)
    {
        // The tag holds the row position as an Integer; n = 2 asks the manager to move entry 2 to
        // 3.
        int n = (Integer)v.getTag();
        routeStore.move(n, n + 1);
        refreshList();
    }

    public void handleMoveUp(View v)
    {
        int n = (Integer)v.getTag();
        routeStore.move(n, n - 1);
        refreshList();
    }

    public void handleDelete(View v)
    {
        int n = (Integer)v.getTag();
        // The entry is taken from the adapter at the tagged position and removed from the manager
        // by object.
        RouteAnnotation item = (RouteAnnotation)getListAdapter().getItem(n);
        routeStore.remove(item);
        refreshList();
    }

    // Helpers

    final void refreshList()
    {
        // Any list change ends the selection state used by the Delete menu item and dialog.
        mode = 0;
        selectedName = null;

        // Save scroll position
        int index, top;
        // The first visible child's top offset lets the list return to the same pixel position; an
        // empty list uses 0.
        View v = getListView().getChildAt(0);
        index = getListView().getFirstVisiblePosition();
        top = v == null ? 0 : v.getTop();

        // Rebuild list
        List routes = routeStore.routes;
        setListAdapter(new RouteAdapter(this, this, routes));
        // The add button disappears once the route reaches 15 entries.
        findViewById(R.id.btn_add).setVisibility(routes.size() >= 15 ? View.GONE : View.VISIBLE);

        // Restore scroll position
        getListView().setSelectionFromTop(index, top);
    }

    final String lastItemName()
    {
        List routes = routeStore.routes;
        // Requires a non-empty route; an empty list throws here.
        RouteAnnotation item = (RouteAnnotation)routes.get(routes.size() - 1);
        return item.name;
    }
}
