/*
 * Shows the details of one map annotation passed in the launching intent, and returns the user's
 * choice to the caller as a result code. onCreate reads the "ANNOTATION" and optional "TRAFFIC"
 * extras and fills in the title, description, address, two coordinate forms and one row per
 * traffic entry. updateActionVisibility then decides which action buttons appear, based on the
 * annotation's type, bookmark state and subscription status. Button handlers either finish at once
 * with codes 1 and 3 to 6, or open managed dialogs built in onCreateDialog and refreshed in
 * onPrepareDialog. The static helpers edit the bookmark table and update this activity's
 * annotation and views, and addBookmark sets result code 2.
 */
package eu.midetec.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.midetec.android.base.BaseActivity;
import eu.midetec.android.objects.ObjectAnnotation;
import eu.midetec.android.route.RouteAnnotation;
import eu.midetec.android.search.BookmarkDatabase;
import eu.midetec.android.search.SearchResult;
import eu.midetec.android.search.SearchResultFormat;
import eu.midetec.android.subscription.SubscriptionManager;
import eu.midetec.android.traffic.TrafficInfo;
import eu.midetec.maps.AddressInfo;
import eu.midetec.maps.AddressAnnotation;
import eu.midetec.maps.Annotation;
import eu.midetec.maps.GeoPoint;

import java.util.List;

public class AnnotationInfoActivity extends BaseActivity {

   
    /**
     * Package-visible so that the static helpers can retitle the screen after a bookmark is
     * stored.
     */
    TextView titleView;
    private TextView addressView;
    private ViewGroup addressRow;

    private TextView coordinatesLksView;

    private TextView coordinatesWgsView;

    private ViewGroup trafficRow;

    /**
     * Set only when the annotation is an AddressAnnotation, and null otherwise; getDisplayName
     * prefers its name.
     */
    private AddressInfo address;
    
     /**
      * Replaced by addBookmark with the stored bookmark, so later visibility checks and dialogs
      * see the saved entry.
      */
     eu.midetec.maps.Annotation annotation;
    
    /**
     * Raw list of TrafficInfo taken from the "TRAFFIC" extra; null hides the whole traffic row.
     */
    private List traffic;

    /**
     * Requires the annotation to be a SearchResult, because its id picks the row to delete; the
     * caller then gets remove-flag result 1.
     */
    static void deleteBookmark(AnnotationInfoActivity activity) {
        BookmarkDatabase database = new BookmarkDatabase(activity);
        database.open();
        long id = ((SearchResult) activity.annotation).id;
        // The id is bound as a parameter rather than joined into the SQL text.
        database.db.execSQL("delete from bookmark where _id = ?", new String[]{String.valueOf(id)});
        database.helper.close();
        activity.finishWithRemoveFlag();
    }

    static void shareLocation(AnnotationInfoActivity activity, int dialogId, String text) {
        new ShareLocationTask(activity, dialogId, text).execute(null);
    }

    static void addBookmark(AnnotationInfoActivity activity, String name) {
        // A null or blank name falls back to the display name, so a bookmark always gets a title.
        String bookmarkName = name == null || name.trim().length() == 0 ? activity.getDisplayName() : name;
        BookmarkDatabase database = new BookmarkDatabase(activity);
        database.open();
        GeoPoint location = activity.annotation.getLocation();
        ContentValues values = new ContentValues();
        // Stored as a non-recent point entry, which is what later shows the delete button instead
        // of the add button.
        values.put("recent", Integer.valueOf(0));
        values.put("format", SearchResultFormat.POINT.toString());
        values.put("name", bookmarkName);
        values.put("latitude", Double.valueOf(location.latitude));
        values.put("longitude", Double.valueOf(location.longitude));
        // The new row id from insert is read back, so the activity holds the bookmark exactly as
        // stored.
        activity.annotation = database.getBookmark(database.db.insert("bookmark", null, values));
        database.helper.close();
        activity.titleView.setText(activity.annotation.getTitle());
        // Refreshes the buttons for the stored annotation; if it is a SearchResult with a nonzero
        // id that is not recent, add is swapped for delete.
        activity.updateActionVisibility();
        // Result code 2 carries the stored annotation back to the caller.
        activity.setResult(2, new Intent().putExtra("ANNOTATION", activity.annotation));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       
        
        setContentView(R.layout.annotation_info);

        titleView = (TextView) findViewById(R.id.titleView);
        addressRow = (ViewGroup) findViewById(R.id.addressRow);
        addressView = (TextView) findViewById(R.id.addressView);
        coordinatesLksView = (TextView) findViewById(R.id.coordinatesLksView);
        coordinatesWgsView = (TextView) findViewById(R.id.coordinatesWgsView);
        trafficRow = (ViewGroup) findViewById(R.id.trafficRow);        

        // The "ANNOTATION" extra is required; every later step dereferences it.
        annotation = (Annotation) getIntent().getSerializableExtra("ANNOTATION");
        
        traffic = (List) getIntent().getSerializableExtra("TRAFFIC");

        titleView.setText(annotation.getTitle());
        // The description row is shown only for an ObjectAnnotation whose description is not null.
        boolean hideDescription = true;
        
        if(annotation instanceof ObjectAnnotation) {
        	ObjectAnnotation objectAnnotation = (ObjectAnnotation)annotation;
        	
        	if(objectAnnotation.description!=null) {
        		((TextView)this.findViewById(R.id.description)).setText(objectAnnotation.description);
        		hideDescription = false;
        	} 
        }
        
        if(hideDescription) {
        	this.findViewById(R.id.description_row).setVisibility(View.GONE);
        }
        
        if (annotation instanceof AddressAnnotation) {
            address = ((AddressAnnotation)annotation).address;
        } else {
            address = null;
        }
        
        // Each part is added only if non-blank, street and house number on one line and the others
        // each on a new line, so a street "Main", number "5" and city "X" give "Main 5\nX".
        if (address != null) {
            StringBuilder addressString = new StringBuilder();
            if (address.street != null && address.street.trim().length() > 0) {
                addressString.append(address.street);
            }

            if (address.houseNumber != null && address.houseNumber.trim().length() > 0) {
                if (addressString.length() > 0) {
                    addressString.append(' ');
                }
                addressString.append(address.houseNumber);
            }

            if (address.city != null && address.city.trim().length() > 0) {
                if (addressString.length() > 0) {
                    addressString.append('\n');
                }
                addressString.append(address.city);
            }

            if (address.parish != null && address.parish.trim().length() > 0) {
                if (addressString.length() > 0) {
                    addressString.append('\n');
                }
                addressString.append(address.parish);
            }

            if (address.municipality != null && address.municipality.trim().length() > 0) {
                if (addressString.length() > 0) {
                    addressString.append('\n');
                }
                addressString.append(address.municipality);
            }

            if (address.postcode != null && address.postcode.trim().length() > 0) {
                if (addressString.length() > 0) {
                    addressString.append('\n');
                }
                addressString.append(address.postcode);
            }

            addressView.setText(addressString.toString());
        } else {
            // With no address the whole row is hidden instead of left empty.
            addressRow.setVisibility(View.GONE);
        }

        GeoPoint wgs = annotation.getLocation();
		// toLks returns x in index 0 and y in index 1, both shown rounded to whole numbers, while
		// WGS shows five decimals.
		double[] lks = wgs.toLks();

        coordinatesWgsView.setText(String.format("lat: %1$.5f lon: %2$.5f", wgs.latitude, wgs.longitude));
        coordinatesLksView.setText(String.format("x: %1$.0f y: %2$.0f", lks[0], lks[1]));

        if (traffic == null) {
            trafficRow.setVisibility(View.GONE);
        } else {
            for (TrafficInfo t : (List<TrafficInfo>)traffic) {
                View trafficView = View.inflate(this, R.layout.annotation_info_traffic, null);
                ((TextView)trafficView.findViewById(R.id.trafficTitle))
                    .setText(t.title);
                String trafficText;
                // A typical time of 0 means no data, and real time is then not shown at all.
                if (t.typicalTime == 0) {
                    trafficText = getResources().getString(R.string.traffic_no_data);
                } else {
                    String typicalTime;
                    // Times under 60 are shown in seconds; longer ones are rounded up to whole
                    // minutes, so 61 shows "2 min" and 120 shows "2 min".
                    if (t.typicalTime < 60) {
                        typicalTime = String.format("%d sec", (int)t.typicalTime);
                    } else {
                        typicalTime = String.format("%.0f min", Math.ceil(1. * t.typicalTime / 60));
                    }

                    String realTime;
                    if (t.realTime < 60) {
                        realTime = String.format("%d sec", (int)t.realTime);
                    } else {
                        realTime = String.format("%.0f min", Math.ceil(1. * t.realTime / 60));
                    }

                    trafficText = getResources().getString(R.string.traffic_data, typicalTime, realTime);
                }
                ((TextView)trafficView.findViewById(R.id.trafficDetails))
                    .setText(trafficText);
                // Identity check against the last list element hides the trailing separator under
                // the final row.
                if (t == traffic.get(traffic.size() - 1)) {
                    trafficView.findViewById(R.id.separator).setVisibility(View.GONE);
                }
                trafficRow.addView(trafficView);
            }
        }

        updateActionVisibility();
        // The up arrow is enabled only from API 14; onOptionsItemSelected maps it to back.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onCreate and again after addBookmark, because both the annotation and the
     * bookmark state can change.
     */
    final void updateActionVisibility() {
        boolean premium = SubscriptionManager.getInstance(this).isSubscribed();

        // Route stops can only be removed; other annotations offer route start and end to
        // subscribers, and "add stop" only when the caller also set SHOW_ADD_TO_ROUTE.
        if (annotation instanceof RouteAnnotation) {
            findViewById(R.id.add_stop_to_route).setVisibility(View.GONE);
            findViewById(R.id.remove_stop).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.set_route_from).setVisibility(premium ? View.VISIBLE : View.GONE);
            findViewById(R.id.set_route_to).setVisibility(premium ? View.VISIBLE : View.GONE);
            findViewById(R.id.add_stop_to_route).setVisibility(
                    getIntent().getBooleanExtra("SHOW_ADD_TO_ROUTE", false) && premium
                    ? View.VISIBLE : View.GONE);
            findViewById(R.id.remove_stop).setVisibility(View.GONE);
        }

        // Only dropped pins and search results keep the remove-flag button; this method never
        // shows it again once hidden.
        if (!(annotation instanceof DroppedPin) && !(annotation instanceof SearchResult)) {
            findViewById(R.id.remove_flag).setVisibility(View.GONE);
        }

        if (annotation instanceof SearchResult) {
            SearchResult result = (SearchResult)annotation;
            // A nonzero id that is not recent marks a saved bookmark, so delete replaces add and
            // the premium check below is skipped.
            if (result.id != 0 && !result.recent) {
                findViewById(R.id.add_to_bookmarks).setVisibility(View.GONE);
                findViewById(R.id.delete_bookmark).setVisibility(View.VISIBLE);
                return;
            }
        }

        // Add to bookmarks is offered only to subscribers.
        findViewById(R.id.add_to_bookmarks).setVisibility(premium ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        if (id == R.id.add_to_bookmarks) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.bookmarks_add_to);

            View view = View.inflate(new ContextThemeWrapper(this, android.R.style.Theme_Dialog),
                    R.layout.bookmark_dialog_add, null);

            builder.setView(view);

            builder.setPositiveButton(R.string.ok, new AddBookmarkListener(this));

            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == R.id.delete_bookmark) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.bookmarks_delete);
            builder.setMessage(R.string.bookmarks_delete_message);

            builder.setPositiveButton(R.string.ok, new DeleteBookmarkListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();

        } else if (id == R.id.btn_share_location) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.share_location);

            builder.setItems(new CharSequence[] {
                    getText(R.string.share_location_public),
                    getText(R.string.share_location_email),
                    getText(R.string.share_location_report)
            }, new ShareLocationListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == R.string.share_location_public ||
                   id == R.string.share_location_report) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(id);

            View view = View.inflate(new ContextThemeWrapper(this, android.R.style.Theme_Dialog),
                    R.layout.share_dialog, null);

            builder.setView(view);

            builder.setPositiveButton(R.string.ok, new ShareDialogListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            // The show listener gets the dialog and its id, so the share dialog can be set up once
            // it is on screen.
            final AlertDialog d = builder.create();
            d.setOnShowListener(new ShareDialogShowListener(this, d, id));
            dialog = d;
        } else {
            // Unknown ids fall through to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are built once and prepared each time they are shown, so the name and
        // the delete message are refreshed here with the current annotation.
        if (id == R.id.add_to_bookmarks) {
            ((EditText)dialog.findViewById(R.id.name)).setText(getDisplayName());
        } else if (id == R.id.delete_bookmark) {
            ((AlertDialog)dialog).setMessage(
                getResources().getString(R.string.bookmarks_delete_message,
                                         annotation.getTitle()));
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    public void handleRemoveFlag(View view) {
        finishWithRemoveFlag();
    }

    public void handleShareLocation(final View view) {
        showDialog(R.id.btn_share_location);
    }

    public void handleAddToBookmarks(View view) {
        showDialog(R.id.add_to_bookmarks);
    }
    
    /**
     * Maps the pressed button to result 3 (route to), 4 (route from) or 5 (add stop); any other id
     * finishes without setting a result.
     */
    public void handleAddStop(View view) {
        switch (view.getId()) {
        case R.id.set_route_to:
            setResult(3);
            break;
        case R.id.set_route_from:
            setResult(4);
            break;
        case R.id.add_stop_to_route:
            setResult(5);
            break;
        }
        finish();
    }

    public void handleRemoveStop(View view) {
        // Result 6 tells the caller to remove this route stop.
        setResult(6);
        finish();
    }

    public void handleDeleteBookmark(View view) {
        showDialog(R.id.delete_bookmark);
    }

    /**
     * Returns the address name when it exists and is not null, otherwise the annotation title.
     */
    final String getDisplayName() {
        String name = null;
        if (address != null) {
            name = address.getName();
        }
        if (name == null) {
            name = annotation.getTitle();
        }
        return name;
    }

    final void finishWithRemoveFlag() {
        // Result code 1 is shared by the remove-flag button and bookmark deletion.
        setResult(1);
        finish();
    }
}
