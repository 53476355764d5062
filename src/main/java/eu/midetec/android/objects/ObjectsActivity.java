/*
 * Lets the user choose which object categories are enabled. onCreate shows progress dialog 0 and
 * starts a background task that loads categories through the shared ObjectStore. The static
 * showCategories then closes that dialog and either fills a checkable list or opens error dialog
 * 1. disabledIds is a working copy of the store's disabled set: list clicks toggle it, and onPause
 * writes it back to the store and to the "objects" preferences as a comma-separated string.
 */
package eu.midetec.android.objects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import eu.midetec.android.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectsActivity extends ListActivity
{
    /**
     * Shared instance from ObjectStore.getInstance; supplies the categories, the current disabled
     * set and the context used for preferences.
     */
    ObjectStore store;
    /**
     * Stays null until categories load successfully, which is how onPause knows there is nothing
     * to save.
     */
    Set disabledIds;

    // Show the fetched categories, or an error dialog if fetching failed
    static void showCategories(ObjectsActivity activity)
    {
        // A null result means fetching failed and selects the error dialog below.
        List categories = activity.store.getCategories();
        // The progress dialog is closed first, whatever the outcome.
        activity.dismissDialog(0);

        if (categories != null) {
            ObjectStore store = activity.store;
            // A copy, so clicks change only this activity's set until onPause stores a fresh copy
            // back in the store.
            activity.disabledIds = new HashSet(store.disabled);
            activity.setListAdapter(new CategoryAdapter(activity, activity, categories));

            // Check every category that is not disabled
            for (int i = 0; i < categories.size(); i++) {
                // A row is checked when its id is absent from the disabled set; for example, if 7
                // is disabled and the category at index 2 has id 7, row 2 starts unchecked.
                activity.getListView().setItemChecked(i, !activity.disabledIds.contains(((Category)categories.get(i)).id));
            }
        } else {
            // Any id other than 0 makes onCreateDialog build the failure alert.
            activity.showDialog(1);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.objects);

        // Load categories in background
        showDialog(0);
        // The store must be set before the task starts, because the task receives it and
        // showCategories reads it.
        store = ObjectStore.getInstance(this);
        new LoadCategoriesTask(store, new CategoriesCallback(this)).start();

        if (Build.VERSION.SDK_INT >= 14) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        AlertDialog dialog;

        // Id 0 is the cancelable progress dialog; every other id gets the fetch-failed alert.
        if (id == 0) {
            // Please wait
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getText(R.string.please_wait));
            // Cancelable, so the back key can close it; CancelListener receives that cancel.
            progress.setCancelable(true);
            progress.setOnCancelListener(new CancelListener(this));
            dialog = progress;
        } else {
            // Failed to fetch categories
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.objects)
                    .setMessage(R.string.objects_failed_to_fetch_categories)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }

        return dialog;
    }

    @Override protected void onPause()
    {
        super.onPause();

        // If nothing was loaded, the saved preference is left as it was.
        if (disabledIds == null) {
            return;
        }

        // Remember disabled categories in memory
        store.disabled = new HashSet(disabledIds);

        // Compile a comma-separated list of disabled category IDs, only then save that list to preferences
        StringBuilder sb = new StringBuilder();

        // Builds for example "3,8" from ids 3 and 8, in HashSet iteration order; an empty set
        // stores "".
        for (Object id : disabledIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(id);
        }

        SharedPreferences prefs = store.context.getSharedPreferences("objects", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsE = prefs.edit();
        prefsE.putString("disabledCategories", sb.toString());
        // commit writes synchronously before onPause returns.
        prefsE.commit();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle up navigation
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like the back key; the item still goes on to super.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // By the time this runs, the list has already flipped the row's check state, so a
        // now-checked row is re-enabled and an unchecked one is disabled, keyed by the adapter's
        // row id.
        if (l.isItemChecked(position)) {
            disabledIds.remove(id);
        } else {
            disabledIds.add(id);
        }
    }
}
