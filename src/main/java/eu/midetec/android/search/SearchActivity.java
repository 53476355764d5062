/*
 * Runs a place search typed by the user, shows the answer as a sectioned list and hands the chosen
 * result back to the parent activity. Pressing Enter starts a SearchTask with the query and the
 * region from the intent, under a cancellable progress dialog. showResults takes the returned JSON
 * groups, flattens them into headers and entries, and fills the list. The last results, query and
 * scroll position live in a static field that is written on pause and read back on resume, so
 * every instance of this activity shares them.
 */
package eu.midetec.android.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.midetec.android.R;
import eu.midetec.android.base.Analytics;
import eu.midetec.android.base.BaseActivity2;
import eu.midetec.maps.BoundingBox;
import eu.midetec.maps.MapPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity
extends BaseActivity2
implements DialogInterface.OnCancelListener, TextView.OnEditorActionListener {
    private EditText queryInput;
    private ListView resultsView;
    /**
     * Created for each search and dismissed by showResults or returnResult; onCancel compares
     * against it to tell its cancellation apart from other dialogs.
     */
    ProgressDialog progressDialog;
    /**
     * Flattened headers and entries from the last search; null until a search completes or saved
     * state brings some back.
     */
    List results;
    private SearchTask searchTask;

    /**
     * Static, so the state outlives this activity instance and is restored when a new one resumes.
     */
    private static SavedSearchState savedState = null;

    /**
     * Takes the activity and the parsed groups; a null array means the search failed, and an alert
     * is shown instead of a list.
     */
    static void showResults(SearchActivity activity, JSONArray array) {
        activity.progressDialog.dismiss();
        if (array == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.search_failed_title)
                .setMessage(R.string.search_failed_message)
                .setNeutralButton(R.string.ok, new SearchFailedButtonListener(activity))
                .setOnCancelListener(new SearchFailedCancelListener(activity))
                .setIcon(android.R.drawable.ic_dialog_alert);
            builder.create().show();
        } else {
            List list = new ArrayList();
            int i = 0;
            try {
                // A JSONException ends parsing early, and the list keeps the headers and entries
                // built before the failing one.
                for (; i < array.length(); i++) {
                    JSONObject group = array.getJSONObject(i);
                    JSONArray data = group.getJSONArray("data");
                    // A group whose data array is empty adds neither a header nor entries, so
                    // every header in the list has at least one entry after it.
                    if (data.length() > 0) {
                        // Section header followed by its items
                        SearchResult section = new SearchResult();
                        section.header = true;
                        section.name = group.getString("caption");
                        section.format = ResultFormat.parse(group.getString("format"));
                        section.type = group.getString("type");
                        list.add(section);
                        for (int j = 0; j < data.length(); j++) {
                            JSONObject entry = data.getJSONObject(j);
                            SearchResult item = new SearchResult();
                            item.header = false;
                            item.location = new MapPoint(entry.getDouble("x"), entry.getDouble("y"));
                            item.name = entry.getString("n");
                            item.format = section.format;
                            // Only LINE entries carry a type, bounding box and id; other formats
                            // leave them unset.
                            if (item.format == ResultFormat.LINE) {
                                item.type = section.type;
                                // BoundingBox takes x_min, y_max, x_max and y_min in that order.
                                item.bounds = new BoundingBox(entry.getDouble("x_min"), entry.getDouble("y_max"),
                                                              entry.getDouble("x_max"), entry.getDouble("y_min"));
                                item.id = entry.getLong("id");
                            }
                            list.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(SearchActivity.class.getName(), e.getLocalizedMessage(), e);
            }
            activity.results = list;
            // A single header with a single item is selected right away
            if (list.size() == 2)
                activity.returnResult((SearchResult) list.get(1));
            ListView listView = activity.getListView();
            listView.setAdapter(new ResultsAdapter(activity, list));
            listView.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        queryInput = (EditText)findViewById(R.id.query);
        resultsView = getListView();
        queryInput.setOnEditorActionListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancelling the progress dialog stops the running task and closes the screen.
        if (progressDialog == dialog) {
            searchTask.cancel(true);
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Acts only on an Enter key-down; an editor action with no key event, where event is null,
        // is ignored.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            String query = v.getText().toString();
            // An empty query does nothing, so no dialog or task is started.
            if (query != null && query.length() != 0) {
                // getSerializableExtra gives null when the caller put no region in the intent, and
                // that null is passed on to SearchTask as is.
                BoundingBox boundingBox = (BoundingBox)getIntent().getSerializableExtra("SEARCH_EXTRA_REGION");
                Analytics.logEvent("Search", "Search", 0L);
                // Cancellable, with this activity as the cancel listener, so backing out of it
                // reaches onCancel.
                progressDialog =
                    ProgressDialog.show(this, "", getString(R.string.searching), true, true, this);
                searchTask = new SearchTask(this, query, boundingBox);
                searchTask.execute();
                InputMethodManager imm =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        // Returning false leaves the event unconsumed, so the text view's own handling still runs.
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        SearchResult result = (SearchResult)l.getAdapter().getItem(position);
        returnResult(result);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first visible child's top gives the pixel offset, so onResume restores the exact
        // scroll and not just the row; with no rows shown the offset is 0.
        View v = getListView().getChildAt(0);
        SavedSearchState state = new SavedSearchState();
        state.results = results;
        state.query = queryInput.getText().toString();
        state.position = getListView().getFirstVisiblePosition();
        state.offset = v == null ? 0 : v.getTop();
        // Written on every pause, even before any search, when results is still null.
        savedState = state;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedState != null) {
            results = savedState.results;
            queryInput.setText(savedState.query);
            // With results null only the query text comes back.
            if (results != null) {
                resultsView.setAdapter(new ResultsAdapter(this, results));
                resultsView.setSelectionFromTop(savedState.position, savedState.offset);
            }
        }
    }

    final void returnResult(SearchResult result) {
        // Null when no search ran in this instance, for example when the list came back from saved
        // state.
        if (progressDialog != null)
            progressDialog.dismiss();

        Intent intent = new Intent();
        intent.putExtra("DATA_SELECTED_ITEM", result);
        // Set on the parent because this activity runs embedded in it; with no parent the screen
        // finishes without passing a result.
        if (getParent() != null)
            getParent().setResult(1, intent);
        finish();
    }
}
