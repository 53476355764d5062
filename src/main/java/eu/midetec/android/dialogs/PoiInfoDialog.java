/*
 * Shows a map feature's details in a dialog and lets the user start routing to it or dial its
 * phone numbers. setFeature reads the GeoJSON feature's properties and decides whether the feature
 * can be shown. It then builds the title, type, route lists, address and contact text, and shows
 * or hides each TextView. It also stores the coordinate and title that the navigate button passes
 * to the navigation listener. Call setFeature and setListenerPoiNavigation before the navigate
 * button can be pressed, because the click handler reads both.
 */
package eu.midetec.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import eu.midetec.android.R;
import eu.midetec.engine.localization.JSLocalizer;

public class PoiInfoDialog extends Dialog {

    private StyleDialogListener listener;
    private NavigationPoiInfoDialogListener listenerPoiNavigation;
    private TextView textTitle;
    private TextView textType;
    private TextView textTramList;
    private TextView textTrolleybusList;
    private TextView textBusList;
    private TextView textIntercityBusList;
    private TextView textAddress;
    private TextView textHillHeight;
    private TextView textPhoneNumber;
    private TextView textEmail;
    private TextView textWebsite;
    private TextView textDescription;
    private AppCompatTextView navigateButton;
    /**
     * Set only when setFeature accepts a feature. It stays null until then, and the navigate click
     * passes it to the listener as it is.
     */
    private LatLng coordinatePoi;
    /**
     * Replaced only when setFeature finds a non-empty title. Otherwise it keeps its previous
     * value, starting with the empty string.
     */
    private String titlePoi = "";

    /**
     * Inflates the layout, binds every view once, and sets the localized button labels. The
     * feature-specific text is filled later by setFeature.
     */
    public PoiInfoDialog(@NonNull Context context) {
        super(context);

        // requestWindowFeature must run before setContentView, since Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_poi_info);

        textTitle = findViewById(R.id.text_title);
        textType = findViewById(R.id.text_type);
        textTramList = findViewById(R.id.text_tram_list);
        textTrolleybusList = findViewById(R.id.text_trolleybus_list);
        textBusList = findViewById(R.id.text_bus_list);
        textIntercityBusList = findViewById(R.id.text_intercity_bus_list);
        textAddress = findViewById(R.id.text_address);
        textHillHeight = findViewById(R.id.text_hill_height);
        textPhoneNumber = findViewById(R.id.text_phone_number);
        textEmail = findViewById(R.id.text_poi_email);
        textWebsite = findViewById(R.id.text_poi_website);
        textDescription = findViewById(R.id.text_description);

        Button cancelButton = findViewById(R.id.button_cancel);

        navigateButton = findViewById(R.id.poidialog_navigate_button);
        navigateButton.setText(JSLocalizer.L("search_beginRouting"));


        // A placeholder title. setFeature overwrites it whenever the feature yields a non-empty
        // title.
        textTitle.setText(JSLocalizer.L("style_titleDialog"));
        cancelButton.setText(JSLocalizer.L("style_cancelDialog"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoiInfoDialog.this.dismiss();
            }
        });

        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever coordinate and title the last accepted setFeature call stored, so
                // the listener must be set by this point.
                listenerPoiNavigation.onNavigationToPoi(coordinatePoi, titlePoi);
                PoiInfoDialog.this.dismiss();
            }
        });

    }

    /**
     * Returns false without touching any view when the feature is not recognised. Returns true
     * after every field view has been filled or hidden. The caller's feature may be changed: its
     * TIPS value can be copied into a Layer property.
     */
    public boolean setFeature(Feature feature, LatLng latLngPoi) {
        String title = "";
        String tramList = "";
        String trolleybusList = "";
        String busList = "";
        String intercityBusList = "";
        String address = "";
        String phoneNumber = "";
        String webPage = "";
        String email = "";
        String description = "";
        String type = "";
        String hillHeight = "";
        // These flags record only that a route key exists. Within the bus-stop branch below, each
        // is reset to false when its value is blank.
        boolean autob = feature.properties().has("autob");
        boolean tram = feature.properties().has("tram");
        boolean trol = feature.properties().has("trol");
        boolean regional = feature.properties().has("RegionalBusRoutes");

        // First gate: the feature needs at least one of the recognised keys. HYPTVAL_M counts only
        // when it is non-zero or comes with _name. For example, {HYPTVAL_M:0} alone is rejected,
        // while {HYPTVAL_M:0, _name:"X"} passes.
        if (!(feature.properties().has("_symbol") ||
                feature.properties().has("nos") ||
                feature.properties().has("BusStopName") ||
                feature.properties().has("tr_veids") ||
                feature.properties().has("OBJEKTS") ||
                (feature.properties().has("HYPTVAL_M") && (feature.properties().get("HYPTVAL_M").getAsInt() != 0
                                || feature.properties().has("_name"))))) {
            return false;
        }
        // Second gate: a feature whose only property is _symbol passes the first check but is
        // rejected here. _symbol together with any other key goes on.
        if (feature.properties().size() > 1 || !feature.properties().has("_symbol")) {
            coordinatePoi = latLngPoi;

            // Computed from key presence before any value is checked. A stop whose route values
            // are all blank still counts as a bus stop.
            boolean busStop = autob || tram || trol || regional;
            // For TIPS values dus, gus and ele, the value is copied into Layer. This lets the
            // Layer-based type lookup further down find a localization key for these features.
            if (feature.properties().has("TIPS") &&
                    (feature.properties().get("TIPS").getAsString().equals("dus") ||
                    feature.properties().get("TIPS").getAsString().equals("gus") ||
                    feature.properties().get("TIPS").getAsString().equals("ele"))) {
                feature.properties().addProperty("Layer", feature.properties().get("TIPS").getAsString());

                if (feature.properties().has("FIRMA")) {
                    // FIRMA comes first, then NOSAUKUMS after a space when present. For example,
                    // FIRMA "A" and NOSAUKUMS "B" give the title "A B".
                    title = feature.properties().get("FIRMA").getAsString() +
                            (feature.properties().has("NOSAUKUMS") ? " " + feature.properties().get("NOSAUKUMS").getAsString() : "");
                }
            }
            if (title.isEmpty() && feature.properties().has("NOSAUKUMS")) {
                title = feature.properties().get("NOSAUKUMS").getAsString();
            }
            // The route lists and the bus-stop type are built only in this branch. A stop that
            // already got a title from NOSAUKUMS therefore shows no route lists.
            if (title.isEmpty() && busStop && feature.properties().has("nos")) {
                title = feature.properties().get("nos").getAsString();
                // Route parsing: trim, drop one leading and one trailing comma, split on commas,
                // strip every r, z and Z, then join with ", ". Trace: ",1r,6,Z11," becomes
                // "1r,6,Z11", then [1r, 6, Z11], then [1, 6, 11], giving "1, 6, 11".
                if (tram && feature.properties().get("tram").getAsString().trim().length() > 0) {
                    tram = true;
                    String tr = feature.properties().get("tram").getAsString().trim();
                    if (tr.charAt(0) == ',') {
                        tr = tr.substring(1);
                    }
                    // The empty check covers a value that was only ",". Stripping the leading
                    // comma has already left an empty string, and charAt would throw on it.
                    if (!tr.isEmpty() && tr.charAt(tr.length() - 1) == ',') {
                        tr = tr.substring(0, tr.length() - 1);
                    }
                    String[] tramListStr = tr.split(",");
                    for (int i=0; i<tramListStr.length; i++) {
                        tramListStr[i] = tramListStr[i].replaceAll("[rzZ]", "");
                    }
                    tramList = TextUtils.join(", ", tramListStr);
                } else {
                    // A blank route value clears the flag, so the type choice below ignores that
                    // mode.
                    tram = false;
                }
                // Same parsing as the tram list, applied to trolleybus routes.
                if (trol && feature.properties().get("trol").getAsString().trim().length() > 0) {
                    trol = true;
                    String tr = feature.properties().get("trol").getAsString().trim();
                    if (tr.charAt(0) == ',') {
                        tr = tr.substring(1);
                    }
                    if (!tr.isEmpty() && tr.charAt(tr.length() - 1) == ',') {
                        tr = tr.substring(0, tr.length() - 1);
                    }
                    String[] trolleybusListStr = tr.split(",");
                    for (int i=0; i<trolleybusListStr.length; i++) {
                        trolleybusListStr[i] = trolleybusListStr[i].replaceAll("[rzZ]", "");
                    }
                    trolleybusList = TextUtils.join(", ", trolleybusListStr);
                } else {
                    trol = false;
                }
                // Same parsing, applied to bus routes.
                if (autob && feature.properties().get("autob").getAsString().trim().length() > 0) {
                    autob = true;
                    String tr = feature.properties().get("autob").getAsString().trim();
                    if (tr.charAt(0) == ',') {
                        tr = tr.substring(1);
                    }
                    if (!tr.isEmpty() && tr.charAt(tr.length() - 1) == ',') {
                        tr = tr.substring(0, tr.length() - 1);
                    }
                    String[] busListStr = tr.split(",");
                    for (int i=0; i<busListStr.length; i++) {
                        busListStr[i] = busListStr[i].replaceAll("[rzZ]", "");
                    }
                    busList = TextUtils.join(", ", busListStr);
                } else {
                    autob = false;
                }
                // Same parsing, applied to regional bus routes, which fill the intercity list.
                if (regional && feature.properties().get("RegionalBusRoutes").getAsString().trim().length() > 0) {
                    regional = true;
                    String tr = feature.properties().get("RegionalBusRoutes").getAsString().trim();
                    if (tr.charAt(0) == ',') {
                        tr = tr.substring(1);
                    }
                    if (!tr.isEmpty() && tr.charAt(tr.length() - 1) == ',') {
                        tr = tr.substring(0, tr.length() - 1);
                    }
                    String[] intercityBusListStr = tr.split(",");
                    for (int i=0; i<intercityBusListStr.length; i++) {
                        intercityBusListStr[i] = intercityBusListStr[i].replaceAll("[rzZ]", "");
                    }
                    intercityBusList = TextUtils.join(", ", intercityBusListStr);
                } else {
                    regional = false;
                }
                // Bus and regional count as one mode in the mixed cases. For example, autob with
                // tram gives the tram_autob key. Regional alone gives the intercity key. Any other
                // case, including all flags cleared, falls through to the plain bus key.
                if ((autob || regional) && tram && trol) {
                    type = JSLocalizer.L("poi_layer_bus_stop_tr_tro_aut");
                } else if ((autob || regional) && tram) {
                    type = JSLocalizer.L("poi_layer_bus_stop_tram_autob");
                } else if ((autob || regional) && trol) {
                    type = JSLocalizer.L("poi_layer_bus_stop_trol_autob");
                } else if (tram) {
                    type = JSLocalizer.L("poi_layer_bus_stop_tram");
                } else if (trol) {
                    type = JSLocalizer.L("poi_layer_bus_stop_trol");
                } else if (regional) {
                    type = JSLocalizer.L("poiinfo_intercity_bus_stop");
                } else {
                    type = JSLocalizer.L("poi_layer_bus_stop_autob");
                }
            }
            // Rail object codes override any type chosen above: gst and st give a train station,
            // and pt gives a train stop.
            if (feature.properties().has("OBJEKTS")) {
                if (feature.properties().get("OBJEKTS").getAsString().equals("gst") ||
                        feature.properties().get("OBJEKTS").getAsString().equals("st")) {
                    type = JSLocalizer.L("poiinfo_train_station");
                }

                if (feature.properties().get("OBJEKTS").getAsString().equals("pt")) {
                    type = JSLocalizer.L("poiinfo_train_stop");
                }
            }

            // Only layers l and v with type baznicas or muzeji get a combined key, such as
            // poi_layer_l_type_muzeji. Type is preferred over TIPS when both exist.
            if (type.isEmpty() && feature.properties().has("Layer") && (feature.properties().has("Type") || feature.properties().has("TIPS"))) {
                String layer = feature.properties().get("Layer").getAsString();
                String typeLayer = feature.properties().has("Type") ? feature.properties().get("Type").getAsString() :
                        feature.properties().get("TIPS").getAsString();
                if (((layer.equals("l") || layer.equals("v")))
                 && (typeLayer.equals("baznicas") || typeLayer.equals("muzeji"))
                        ) {
                    type = JSLocalizer.L("poi_layer_" + layer + "_type_" + typeLayer);
                }
            }
            // Generic type: the Layer key, then ", " and the Type key. For example, Layer x and
            // Type y give L(poi_layer_x) + ", " + L(poi_layer_y). With Type but no Layer, the
            // result starts with ", ".
            if (type.isEmpty()) {
                if (feature.properties().has("Layer")) {
                    type = JSLocalizer.L("poi_layer_" + feature.properties().get("Layer").getAsString());
                }
                if (feature.properties().has("Type")) {
                    type = type + ", " + JSLocalizer.L("poi_layer_" + feature.properties().get("Type").getAsString());
                }
                // For the tornis layer, a title containing "Skatu" or "skatu" switches to the
                // skatu_tornis key and drops any Type suffix.
                if (feature.properties().has("Layer") && feature.properties().get("Layer").getAsString().equals("tornis")) {
                    if (title.contains("Skatu") || title.contains("skatu")) {
                        type = JSLocalizer.L("poi_layer_skatu_tornis");
                    }
                }
            }
            // IELA is used only when it is longer than one character. The space before MAJA is
            // added only in that case, so a short IELA never leaves a leading space.
            if (feature.properties().has("IELA") && feature.properties().get("IELA").getAsString().length() > 1) {
                address = feature.properties().get("IELA").getAsString();
            }
            if (feature.properties().has("IELA") && feature.properties().get("IELA").getAsString().length() > 1 && feature.properties().has("MAJA")) {
                address = address + " ";
            }
            if (feature.properties().has("MAJA")) {
                address = address + feature.properties().get("MAJA").getAsString();
            }
            // The address takes the form "IELA MAJA, APDZ_VIETA". For example, "Street", "5" and
            // "Town" give "Street 5, Town". The comma is added only when something comes before
            // the place.
            if (feature.properties().has("APDZ_VIETA")) {
                if (!address.isEmpty()) {
                    address = address + ", ";
                }
                address = address + feature.properties().get("APDZ_VIETA").getAsString();
            }
            if (feature.properties().has("TELEFONS")) {
                phoneNumber = feature.properties().get("TELEFONS").getAsString();
            }
            if (feature.properties().has("WEBPAGE")) {
                webPage = feature.properties().get("WEBPAGE").getAsString();
            }
            if (feature.properties().has("EMAIL")) {
                email = feature.properties().get("EMAIL").getAsString();
            }
            if (feature.properties().has("PIEZĪMES")) {
                description = feature.properties().get("PIEZĪMES").getAsString();
            }
            // Untranslated localization keys come back as the key itself
            if (type.startsWith("poi_layer")) {
                // The whole combined string is dropped when only its first part is an untranslated
                // key. A string that starts with ", " is kept.
                type = "";
            }
            // When no name was found, the type becomes the title, so the same text never appears
            // twice.
            if (title.isEmpty() && !type.isEmpty()) {
                title = type;
                type = "";
            }
            // For height features, _name replaces any title found earlier. The height line appears
            // only for a non-zero value. For example, 120 gives L(poiinfo_height) + "120 " +
            // L(poiinfo_meters_above_sea_level), with no space between the label and the number.
            if (feature.properties().has("HYPTVAL_M") && feature.properties().has("_name")) {
                title = feature.properties().get("_name").getAsString();
                if (feature.properties().get("HYPTVAL_M").getAsInt() != 0) {
                    hillHeight = JSLocalizer.L("poiinfo_height") + feature.properties().get("HYPTVAL_M").getAsString() + " " + JSLocalizer.L("poiinfo_meters_above_sea_level");
                }
            }
            // Route lists, email and website are not part of this check. A feature with only those
            // fields also gets the no-info description.
            if ((title + type + address + phoneNumber + description + hillHeight).isEmpty()) {
                description = JSLocalizer.L("poiinfo_noinfo");
            }
            // Each field is shown only when non-empty and set to GONE otherwise. This keeps a
            // reused dialog from showing text left over from an earlier feature.
            if (!title.isEmpty()) {
                textTitle.setText(title);
                textTitle.setVisibility(View.VISIBLE);
                titlePoi = title;
            } else {
                textTitle.setVisibility(View.GONE);
            }
            if (!type.isEmpty()) {
                textType.setText(type);
                textType.setVisibility(View.VISIBLE);
            } else {
                textType.setVisibility(View.GONE);
            }
            if (!tramList.isEmpty()) {
                textTramList.setText(JSLocalizer.L("poiinfo_tram") + ": " + tramList);
                textTramList.setVisibility(View.VISIBLE);
            } else {
                textTramList.setVisibility(View.GONE);
            }
            if (!trolleybusList.isEmpty()) {
                textTrolleybusList.setText(JSLocalizer.L("poiinfo_trolleybus") + ": " + trolleybusList);
                textTrolleybusList.setVisibility(View.VISIBLE);
            } else {
                textTrolleybusList.setVisibility(View.GONE);
            }
            if (!busList.isEmpty()) {
                textBusList.setText(JSLocalizer.L("poiinfo_bus") + ": " + busList);
                textBusList.setVisibility(View.VISIBLE);
            } else {
                textBusList.setVisibility(View.GONE);
            }
            if (!intercityBusList.isEmpty()) {
                textIntercityBusList.setText(JSLocalizer.L("poiinfo_intercity_bus") + ": " + intercityBusList);
                textIntercityBusList.setVisibility(View.VISIBLE);
            } else {
                textIntercityBusList.setVisibility(View.GONE);
            }
            if (!address.isEmpty()) {
                textAddress.setText(address);
                textAddress.setVisibility(View.VISIBLE);
            } else {
                textAddress.setVisibility(View.GONE);
            }
            if (!hillHeight.isEmpty()) {
                textHillHeight.setText(hillHeight);
                textHillHeight.setVisibility(View.VISIBLE);
            }
            else {
                textHillHeight.setVisibility(View.GONE);
            }
            if (!phoneNumber.isEmpty()) {
                // Phone numbers are rendered as tappable spans instead of plain text, so each
                // number opens the dialer.
                setPhoneLink(textPhoneNumber, JSLocalizer.L("poiinfo_phone_number") + ": ", phoneNumber);
                textPhoneNumber.setVisibility(View.VISIBLE);
            } else {
                textPhoneNumber.setVisibility(View.GONE);
            }
            if (!email.isEmpty()) {
                textEmail.setText(JSLocalizer.L("poiinfo_email") + ": " + email);
                textEmail.setVisibility(View.VISIBLE);
            } else {
                textEmail.setVisibility(View.GONE);
            }
            if (!webPage.isEmpty()) {
                textWebsite.setText(JSLocalizer.L("poiinfo_website") + ": " + webPage);
                textWebsite.setVisibility(View.VISIBLE);
            } else {
                textWebsite.setVisibility(View.GONE);
            }
            if (!description.isEmpty()) {
                textDescription.setText(description);
                textDescription.setVisibility(View.VISIBLE);
            } else {
                textDescription.setVisibility(View.GONE);
            }

            return true;
        } else return false;
    }

    public void setListener(StyleDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the navigate button is pressed, because its click handler calls this
     * listener directly.
     */
    public void setListenerPoiNavigation(NavigationPoiInfoDialogListener listenerPoiNavigation) {
        this.listenerPoiNavigation = listenerPoiNavigation;
    }

    /**
     * Splits the numbers on runs of commas and semicolons and rebuilds the text after the label
     * with ";" between them. Each number gets its own span. Trace: label "P: " and "111, 222;333"
     * give "P: 111; 222;333", with spans [3,7), [7,12) and [12,15). Each span after the first
     * includes the following ";".
     */
    private void setPhoneLink(TextView textView, String text, String listPhoneNumber) {
        SpannableString spannableString = null;
        final String[] numberPhoneList = listPhoneNumber.split("[,;]+");
        // A value made only of separators, such as ";", splits into an empty array. In that case
        // the text view is left unchanged.
        if (numberPhoneList.length > 0) {
            int[] startNumber = new int[numberPhoneList.length];
            int[] endNumber = new int[numberPhoneList.length];
            ClickableSpan[] clickableSpan = new ClickableSpan[numberPhoneList.length];

            StringBuilder productItemForSearch = new StringBuilder(text);
            for (int i = 0; i < numberPhoneList.length; i++) {
                startNumber[i] = productItemForSearch.length();
                productItemForSearch.append(numberPhoneList[i]);
                if ((i + 1) < numberPhoneList.length) productItemForSearch.append(";");
                endNumber[i] = productItemForSearch.length();

                // The loop index is copied into a final local so each anonymous span dials its own
                // number.
                final int position = i;
                clickableSpan[position] = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent dialNumber = new Intent(Intent.ACTION_DIAL);
                        // Spaces are removed before building the tel: URI, so " 222" dials "222".
                        // ACTION_DIAL only opens the dialer with the number filled in and does not
                        // place the call.
                        dialNumber.setData(Uri.parse("tel:" + numberPhoneList[position].replace(" ", "")));
                        getContext().startActivity(dialNumber);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Links are styled without an underline, in the light blue color resource.
                        ds.setUnderlineText(false);
                        ds.setColor(getContext().getResources().getColor(R.color.color_blue_light));
                    }
                };
            }

            // Spans are attached only after the full text is built, because the recorded offsets
            // refer to the final string.
            spannableString = new SpannableString(productItemForSearch);
            for (int i = 0; i < numberPhoneList.length; i++) {
                spannableString.setSpan(clickableSpan[i], startNumber[i], endNumber[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
            // LinkMovementMethod is needed for ClickableSpan to receive taps in a TextView.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Callback type held by setListener. No method in this dialog invokes it.
     */
    public interface StyleDialogListener {
        void onPoiCheckedChangeListener(boolean checked);
    }

    /**
     * Called from the navigate button with coordinatePoi as start and titlePoi as name.
     */
    public interface NavigationPoiInfoDialogListener {
        void onNavigationToPoi(LatLng start, String name);
    }
}
