/*
 * Presents a search screen whose list mixes locally held bookmarks and recent queries with server
 * suggestions grouped into collapsible categories. init must run before the view is created,
 * because onCreateView and onTextChanged read the filter flag, layers, countries and search
 * manager it stores. Typing is debounced and sent to the search manager, stale responses are
 * dropped, and updateAdapterItems rebuilds one flat list of category header rows and child rows
 * that the nested adapter renders. Tapping a result records the query in the stored history,
 * fetches the geometry if it is missing, and passes the item to the delegate. Each rebuild
 * replaces adapterItems as a whole, and the open or closed state of each category carries across
 * rebuilds by matching the category name.
 */
package eu.midetec.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.fragments.settingssections.SettingsSectionSearch;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.android.views.JSSearchBar;
import eu.midetec.android.views.JSSearchBarDelegate;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSAPIGetGeometry;
import eu.midetec.engine.api.JSAPISearchSuggestionsItem;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.search.JSSearchRequestManager;
import eu.midetec.engine.utils.ContextUtils;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Acts as its own search bar delegate, so the bar reports text changes and button presses back
 * into the request and list logic below.
 */
public class SearchFragment extends eu.midetec.android.fragments.JSFragment implements JSSearchBarDelegate
{
    /**
     * Receives the chosen item and the finish event. onBackPressed sets it to null, and
     * itemClickedOnGeometryLoaded checks it again, so a geometry reply that arrives after leaving
     * the screen reaches no one.
     */
    private SearchFragmentDelegate delegate = null;

    /**
     * The rows the adapter currently shows, in display order: each category header is followed by
     * its children while it is open. updateAdapterItems replaces the whole list, and the click
     * handlers index into it by adapter position.
     */
    private ArrayList<AdapterItem> adapterItems;
    /**
     * Recent queries read from user preferences each time the view is created. updateAdapterItems
     * shows them only when the server sent no other categories.
     */
    private ArrayList<String> searchHistoryQueries;
    /**
     * Bookmarks turned into search items once per view creation. Rebuilds reuse these items rather
     * than reading the bookmark manager again.
     */
    private ArrayList<SearchItem> bookmarksItems;
    /**
     * Text given through setSearchText, kept so that onCreateView can put it into the bar when the
     * view did not exist yet at call time.
     */
    private @Nullable String defaultSearchText;
    private JSSearchRequestManager searchManager;
    /**
     * Time of the latest keystroke. Each debounce runnable compares against it to find out whether
     * more typing has happened since it was posted.
     */
    private long lastKeyPressTime = 0;
    /**
     * Request time of the newest response applied so far. Responses whose request is not newer
     * than this are discarded, so a slow reply to an older query cannot overwrite newer results.
     */
    private long activeSearchReqTime = 0;
    /**
     * Query text of the response last applied. delegateItemClicked stores this text in the
     * history, not the name of the row the user tapped.
     */
    private String activeSearchQuery = "";

    /**
     * A suggestion request goes out only after the text has stayed unchanged this long.
     */
    private final static int TIME_SUGGEST_DEBOUNCE = 500; //ms
    /**
     * Duration of a child row's scale animation. setScaleAnimation divides it by 25 and by 3 to
     * get its delay step and its delay cap.
     */
    private final static int TIME_ITEMANIMATION = 250; //ms
    private String searchCountries;
    private String searchLayers;
    /**
     * When true, the not-found text links to the search settings, and onResume reloads countries
     * and layers from preferences.
     */
    private boolean isForRouteManager;
    private boolean filtersEnabled;

    private JSSearchBar searchBar;
    private RecyclerView recyclerView;
    private LinearLayout searchNotFoundResultsBox;
    /**
     * Suggestions behind the current list, with bookmarks (and recent queries, when they are
     * shown) merged in. A category toggle or the enter key rebuilds from this object, so no new
     * request is needed.
     */
    private JSAPISearchSuggestionsItem searchSuggestionsItem;

    /**
     * Index of the row that last started an animation, or of the category that opened. Only rows
     * after it and before itemAnimateEndPosition animate, and -1 disables animation.
     */
    private int itemLastPosition;
    private int itemAnimateEndPosition;
    /**
     * The time the last row animation started, together with the start delay applied to it.
     * Together they stagger rows that are bound in quick succession.
     */
    private long itemLastPositionAnimationStartTime;
    private long itemLastPositionAnimationTimeOffset;

    /**
     * Clears the bar's focus and then sends onFinished at most once. Setting the delegate to null
     * afterwards makes later item clicks or geometry replies skip the callback.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        searchBar.clearFocus();

        if (delegate != null)
        {
            Timber.e("CANCELED!!");
           delegate.onFinished();
           delegate = null;
        }
    }

    /**
     * Must be called before the fragment is shown. onCreateView reads filtersEnabled, and
     * onTextChanged reads searchManager, searchLayers and searchCountries. The search manager
     * comes from the shared map instance at this moment.
     */
    public void init(@NonNull String searchLayers, String searchCountries, boolean isForRouteManager, boolean isRoot, boolean isChild, boolean isNestedChild, boolean filtersEnabled)
    {
        super.init(isRoot, isChild, isNestedChild);
        this.searchManager = JSBMResourceManager.sharedInstance().getJSMapboxMap().getSearchManager();
        this.searchLayers = searchLayers;
        this.searchCountries = searchCountries;
        this.isForRouteManager = isForRouteManager;
        this.filtersEnabled = filtersEnabled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.e("onCreate()");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        Timber.e("onCreateView()");

        //*** bind views ***
        final TextView searchNotFoundResultsText = view.findViewById(R.id.search_not_found_results_text);

        // With filters on, tapping the no-results text removes the bar's focus and opens the
        // search settings section. onResume then picks up any changed filters.
        if (filtersEnabled)
        {
            searchNotFoundResultsText.setText(JSLocalizer.L("search_nothingFound_filters"));
            searchNotFoundResultsText.setOnClickListener(v -> {
                      searchBar.clearFocus();
                      JSFragmentManager.sharedInstance().showFragment(new SettingsSectionSearch(), "settings_section", 1, true);
            });
        }
        else
            searchNotFoundResultsText.setText(JSLocalizer.L("search_nothingFound"));

        searchBar = view.findViewById(R.id.search_jssearchbar);
        recyclerView = view.findViewById(R.id.search_recyclerview);
        searchNotFoundResultsBox = view.findViewById(R.id.search_not_found_results_box);
        //***

        //*** prepare search bar ***
        this.searchBar.setDelegate(this);
        this.searchBar.setHint(JSLocalizer.L("search_hint"));
        // Keyboard display is posted 300 ms later, and the posted code returns if the fragment has
        // lost its context by then.
        this.searchBar.focus();
        //***

        //*** prepare keyboard ***
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            //show keyboard
            Context context = getContext();
            // getContext returns null once the fragment is detached, so the keyboard call is
            // skipped after the screen has closed within the 300 ms.
            if(context == null) return;
            ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }, 300);

        //***

        //*** load search history items ***
        adapterItems = new ArrayList<>();
        // History and bookmarks are loaded here, before the first updateAdapterItems call, because
        // that call reads both lists when the server data is empty.
        searchHistoryQueries = JSBMResourceManager.sharedInstance().getUserPreferences().getSearchHistoryQueries();

        //*** preload bookmarks ***
        final List<JSBMBookmark> bookmarks = JSBMResourceManager.sharedInstance().getBookmarkManager().getBookmarks();
        bookmarksItems = new ArrayList<>();

        // Each bookmark becomes an item in the bookmarks category, with its point as the feature
        // geometry and no hash. In delegateItemClicked it therefore always takes the direct path
        // and never requests geometry.
        for(JSBMBookmark bookmark : bookmarks)
        {
            SearchItem bookmarkItem = new SearchItem(null);
            bookmarkItem.setDisplayName( bookmark.name );
            bookmarkItem.setFeatureName( bookmark.name );
            bookmarkItem.setCategoryName( "bookmarks" );
            bookmarkItem.setFeatureObj(Feature.fromGeometry(bookmark.getPoint()));
            bookmarksItems.add(bookmarkItem);
        }
        //***


        updateAdapterItems(new JSAPISearchSuggestionsItem(null));
        //***

        //*** bind button events ***
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is attached after the first updateAdapterItems call. That call posts its
        // refresh to the main looper, and the refresh runs only after this method has returned and
        // the adapter exists.
        recyclerView.setAdapter(new SearchResultsAdapter());
        // Tapping the background behind the results behaves like back: the delegate is told it is
        // finished, and then the fragment is popped.
        view.findViewById(R.id.search_background).setOnClickListener(new View.OnClickListener() {
            @Override
            @UiThread
            public void onClick(View v) {
                onBackPressed();
                getParentFragmentManager().popBackStack();
            }
        });
        //***

        if (defaultSearchText != null)
            searchBar.setText(defaultSearchText);

        return view;
    }

    /**
     * Builds the flat row list from suggestions. Local categories are stripped from the input,
     * re-added only when the server gave nothing else, and each category's open flag is copied
     * from the matching header in the previous list. The caller's object is changed because two
     * keys are removed from it. The adapter refresh is posted to the main looper, so this can be
     * called from a response callback.
     */
    public void updateAdapterItems(@NonNull JSAPISearchSuggestionsItem searchSuggestions)
    {
        long startTime = System.currentTimeMillis();

        JSAPISearchSuggestionsItem newSearchSuggestionsItem = new JSAPISearchSuggestionsItem(null);

        //bookmarks and search history are provided locally
        searchSuggestions.categories.remove("bookmarks");
        // Removing these keys first means server copies of the local categories never appear, even
        // when the input came from a network reply.
        searchSuggestions.categories.remove("search_history");

        // When no remote categories remain (empty text, or a reply with no results), the screen
        // falls back to recent queries and bookmarks.
        if (searchSuggestions.categories.entrySet().isEmpty()) {
            newSearchSuggestionsItem.setRecentQueries(searchHistoryQueries);

            //re-add categories
            ArrayList<Feature> bookmarkFeatures = new ArrayList<Feature>();
            for(SearchItem bookmarkItem : bookmarksItems)
                bookmarkFeatures.add(bookmarkItem.getFeatureObj());

            newSearchSuggestionsItem.addCategory("bookmarks", FeatureCollection.fromFeatures( bookmarkFeatures ));
        }

        // Remote categories are added after the local ones, so bookmarks and history come first
        // whenever both are present.
        for (Map.Entry<String, FeatureCollection> entry : searchSuggestions.categories.entrySet()) {
            newSearchSuggestionsItem.addCategory(entry.getKey(), entry.getValue());
        }

        //now assign the search suggestions
        this.searchSuggestionsItem = newSearchSuggestionsItem;

        // The new list is filled in full before it is assigned, and the click and bind code always
        // read one complete list.
        ArrayList<AdapterItem> newAdapterItems = new ArrayList<>();
        JSAPISearchSuggestionsItem suggestionsItem = searchSuggestionsItem;
        for (Map.Entry<String, FeatureCollection> entry : suggestionsItem.categories.entrySet()) {
            //Create a category cell at the top
            String key = entry.getKey();
            FeatureCollection featureCollection = entry.getValue();
            List<Feature> features = new ArrayList<>();
            int categorySize;

            // A search_history entry, if present, has no features to count, so its row count is
            // taken from the recent query list instead.
            if (Objects.equals(key, "search_history")) //correct the size
                categorySize = suggestionsItem.recentQueries.size();
            else {
                features = featureCollection.features();
                categorySize = features.size();
            }

            // A fresh header starts closed. It becomes open only if a header of the same name in
            // the previous list was open and this category has entries.
            SearchCategory searchCategory = new SearchCategory(null);
            searchCategory.setDisplayName(key);
            searchCategory.setSize(categorySize);

            //check old list for any possible open category
            for(AdapterItem oldItem : adapterItems)
            {
                if (oldItem instanceof SearchCategory && oldItem.displayName.equals(key))
                {
                    // A category that is now empty does not keep its open state, so it starts
                    // closed if it gets results again later.
                    if (categorySize > 0)
                        searchCategory.setIsOpen(((SearchCategory)oldItem).isOpen); //maintain isopen status
                    break;
                }
            }

            // Empty categories get no header row. With the open flag left unset as well, they get
            // no children either.
            if (searchCategory.size > 0)
                newAdapterItems.add(searchCategory);

            // Children follow their header directly. This is why a category clicked at position p
            // has its rows at p+1 to p+size, the range that the click handler gives to the
            // animation.
            if (searchCategory.isOpen)
            {
                //add children
                switch (searchCategory.displayName)
                {
                    case "bookmarks":
                        for(SearchItem bookmarkItem : bookmarksItems) {
                            // The copy has its own category name. The shared bookmarkItems entries
                            // are not given the name of the category being built.
                            SearchItem searchItemCopy = new SearchItem(bookmarkItem.getJsonObject()); //clone to store search category
                            searchItemCopy.setCategoryName(key);
                            newAdapterItems.add(searchItemCopy);
                        }
                        break;
                    case "search_history":
                        for(String query : suggestionsItem.recentQueries) {
                            SearchHistoryItem searchHistoryItem = new SearchHistoryItem(query);
                            newAdapterItems.add(searchHistoryItem);
                        }
                        break;
                    default:
                        for (Feature feature : features) {
                            String name = JsonUtils.getFeatureString(feature, "name");
                            String popPlace = JsonUtils.getFeatureString(feature, "pop_place");
                            String hash = JsonUtils.getFeatureString(feature, "hash");
                            double x = JsonUtils.getFeatureDouble(feature, "x");
                            double y = JsonUtils.getFeatureDouble(feature, "y");

                            // pop_place is appended except in the two listed categories. For
                            // example, name "A" with pop_place "B" shows as "A, B", and the plain
                            // name stays as featureName.
                            String displayName = name;
                            if (popPlace != null)
                                if (!(searchCategory.displayName.equals("admin_vien") || searchCategory.displayName.equals("adrese")))
                                    displayName = name + ", " + JsonUtils.getFeatureString(feature, "pop_place");

                            SearchItem searchItem = new SearchItem(null);
                            searchItem.setDisplayName(displayName);
                            searchItem.setFeatureName(name);
                            searchItem.setHash(hash);
                            searchItem.setXY(x, y);
                            // setXY always marks the coordinates as present, so the flag is reset
                            // here from the feature itself. Only features that really have both x
                            // and y are later turned into a point in getGeometry.
                            searchItem.hasXY = feature.hasProperty("x") && feature.hasProperty("y");
                            searchItem.setCategoryName(key);
                            searchItem.setFeatureObj(feature);

                            newAdapterItems.add(searchItem);
                        }
                        break;
                }
            }
        }

        // Swapping the reference means that anything iterating the old list keeps iterating that
        // old list.
        adapterItems = newAdapterItems;

        long endTime = System.currentTimeMillis();
        Timber.e("It took: %d", (endTime - startTime));
        Timber.e("Total It took: %d", (endTime - activeSearchReqTime));

        // The refresh is posted to the main looper, because RecyclerView must be updated on the UI
        // thread and this method may run on whatever thread delivered a response.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @UiThread
            public void run() {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Left bar button pops the fragment through the app's fragment manager without calling
     * onBackPressed, so the delegate is not sent onFinished on this path.
     */
    @Override
    public void onLeftButtonPressed(JSSearchBar searchBar) {
        JSFragmentManager.sharedInstance().pop();
    }

    /**
     * Counts remote categories with results, ignoring bookmarks and history, and stops at 2. The
     * result is 0, 1 or 2, which is all the open and close logic in onTextChanged needs.
     */
    private int getNonEmptyCategoryCount()
    {
        int cnt = 0;
        for (AdapterItem item : adapterItems) {
            if (!(item instanceof SearchCategory))
                continue;

            SearchCategory category = (SearchCategory)item;
            if (category.displayName.equals("bookmarks"))
                continue;

            if (category.displayName.equals("search_history"))
                continue;

            if (category.size > 0)
                cnt++;

            if (cnt > 1)
                break;
        }
        return cnt;
    }

    /**
     * Every change hides the no-results box and stamps the keystroke time. Empty text rebuilds the
     * local list at once. Other text posts a debounced request, whose reply is applied only if no
     * newer reply has already been applied.
     */
    @Override
    public void onTextChanged(@NonNull JSSearchBar searchBar, @NonNull final CharSequence charSequence) {
        searchNotFoundResultsBox.setVisibility(View.GONE);

        this.lastKeyPressTime = System.currentTimeMillis();
        // Clearing the list and notifying before the rebuild, plus resetting the animation window,
        // makes the local list reappear from the top with no leftover row animations.
        if(charSequence.length() == 0)
        {
            //show search history and bookmarks
            adapterItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
            itemLastPosition = -1;
            itemAnimateEndPosition = -1;

            updateAdapterItems(new JSAPISearchSuggestionsItem(null));
            return;
        }

        // Taken before the request, so the reply handler can tell whether the results changed from
        // one category to several.
        final int prevCategoryCount = getNonEmptyCategoryCount();

        final JSSearchRequestManager sManager = this.searchManager;

        //Dispatch request if there is no input activity within the debounce period
        new Handler().postDelayed(new Runnable() {
            // Runs once per keystroke, but only the last keystroke's runnable gets through. For
            // keys at t=0 and t=300, the first runnable runs at 500, sees 200 ms since the last
            // key and returns. The second runs at 800, sees 500 ms and sends the request.
            @Override
            public void run() {
                //Activity during the debounce period?
                if( (System.currentTimeMillis()-lastKeyPressTime) < (long)(TIME_SUGGEST_DEBOUNCE))
                    return;

                //**>> Execute Debounce (trigger the dispatched return function)
                if (sManager != null) {
                    // Stamped when the request is sent, not when it is answered, so replies are
                    // ordered by the query they belong to.
                    final long reqTime = System.currentTimeMillis();

                    sManager.requestSuggestions(charSequence.toString(), true, searchLayers, searchCountries, new JSAPIDelegate()
                    {
                        @Override
                        public void onResponse(JSJsonItem jsJsonItem)
                        {
                            // For requests sent at 1000 and 1600 whose replies arrive in reverse
                            // order, the 1600 reply is applied first. The 1000 reply then fails
                            // the check and is dropped.
                            if (reqTime <= activeSearchReqTime)
                                return; //discard

                            // Both values are set before the rebuild. The rebuild logs elapsed
                            // time against activeSearchReqTime, and a later tap stores
                            // activeSearchQuery in the history.
                            activeSearchReqTime = reqTime;
                            activeSearchQuery = charSequence.toString();
                            JSAPISearchSuggestionsItem searchSuggestions = (JSAPISearchSuggestionsItem)jsJsonItem;
                            updateAdapterItems(searchSuggestions);

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            // The box becomes visible only for queries of two or more characters.
                            // A one-character query keeps it hidden.
                            mainHandler.post(() ->{
                                if (charSequence.length() > 1)
                                    searchNotFoundResultsBox.setVisibility(View.VISIBLE);
                                else
                                    searchNotFoundResultsBox.setVisibility(View.GONE);
                            });

                            // If exactly one remote category has results, every header is opened.
                            // If the results grow from one category to several, every header is
                            // closed, so the user is not shown one open list among many closed
                            // ones.
                            final int categoryCount = getNonEmptyCategoryCount();
                            for (AdapterItem item : adapterItems)
                            {
                                if (!(item instanceof SearchCategory))
                                    continue;

                                if (categoryCount == 1) { //if there is only 1 category, open it
                                    SearchCategory category = (SearchCategory)item;
                                    category.setIsOpen(true);
                                }
                                else if (prevCategoryCount == 1 && categoryCount > 1) { //otherwise if the number of categories grew, close all categories
                                    SearchCategory category = (SearchCategory)item;
                                    category.setIsOpen(false);
                                }
                            }
                            // The second rebuild is needed because the flags were set on header
                            // rows of the list built just above. This call copies them by name
                            // into a new list that now includes or leaves out the children.
                            updateAdapterItems(searchSuggestions);
                        }

                        @Override
                        public void onFailure() {
                            //Do nothing
                        }
                    });
                }
            }
        }, (long)(TIME_SUGGEST_DEBOUNCE));
    }

    /**
     * Runs when the fragment returns from the settings section as well. With filters enabled it
     * reads the country and category strings again and repeats the suggestion request for the
     * current text.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (filtersEnabled == false) return;

        //reload search filters, then do new search suggest
        JSBMUserPreferences preferences = JSBMResourceManager.sharedInstance().getUserPreferences();
        String currentSearchCountries = preferences.getSearchCountryString();
        String currentSearchLayers = preferences.getSearchCategoryString();

        this.searchCountries = currentSearchCountries;
        this.searchLayers = currentSearchLayers;

        //re-run the search suggest with the current text
        onTextChanged(searchBar, searchBar.getText());
    }

    /**
     * Enter picks the result on its own only when the list is one closed header or one header with
     * its single child, and the category sizes add up to exactly 1. In every case the bar loses
     * focus.
     */
    @Override
    public void onEnterButtonPressed(JSSearchBar bar) {
        //search result is 1
        if (adapterItems.size() == 1 || adapterItems.size() == 2) {
            // Counting stops once the total passes 1. For example, headers of size 1 and 2 give 3
            // at the second header, so there is no automatic selection.
            int totalResults = 0;
            for (AdapterItem item : adapterItems) {
                if (!(item instanceof SearchCategory))
                    continue;

                SearchCategory category = (SearchCategory)item;

                totalResults += category.size;

                if (totalResults > 1)
                    break;
            }

            if (totalResults == 1)
            {
                //make sure to open the cell
                for (AdapterItem item : adapterItems) {
                    if (!(item instanceof SearchCategory))
                        continue;

                    SearchCategory category = (SearchCategory)item;
                    category.setIsOpen(true);
                    // Opening the header and rebuilding from the stored suggestions adds the child
                    // row, so the next loop can find a search item to select.
                    updateAdapterItems(searchSuggestionsItem);
                }

                //select the first search item
                for (AdapterItem item : adapterItems) {
                    // Only the first search item is passed on. With a total of 1 there is just one
                    // such row.
                    if (!(item instanceof SearchItem))
                        continue;

                    SearchItem selectItem = (SearchItem)item;
                    delegateItemClicked(selectItem);
                    break;
                }
            }
        }

        searchBar.clearFocus();
    }

    /**
     * Renders adapterItems directly, using one row layout for headers, results and history
     * entries. Binding reads the current list on each call, and clicks resolve the row through the
     * holder's adapter position.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ItemViewHolder> {

        /**
         * Holds the row's image, text and tap-mask views. It attaches one click listener to the
         * whole cell and another to the right mask.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout layout_cell;
            private final ImageView leftImage;
            private final RelativeLayout maskLeftImage;
            private final TextView textView;
            private final ImageView rightImage;
            private final RelativeLayout maskRightImage;

            public ItemViewHolder(@NonNull final View itemView) {
                super(itemView);
                this.layout_cell = itemView.findViewById(R.id.layout_cell);
                this.leftImage = itemView.findViewById(R.id.image_left);
                this.maskLeftImage = itemView.findViewById(R.id.mask_image_left);
                this.textView = itemView.findViewById(R.id.text_body);
                this.rightImage = itemView.findViewById(R.id.image_right);
                this.maskRightImage = itemView.findViewById(R.id.mask_image_right);

                // A header tap toggles it and rebuilds. A history tap puts the query into the bar.
                // Any other row is treated as a result and goes through delegateItemClicked.
                layout_cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int itemPosition = getAdapterPosition();
                        // -1 is RecyclerView's no-position value, returned while the holder is not
                        // bound to a row, so a tap at that moment is ignored.
                        if (itemPosition == -1)
                            return;

                        AdapterItem item = adapterItems.get(itemPosition);
                        if (item instanceof SearchCategory)
                        {
                            SearchCategory category = (SearchCategory) item;
                            // Only the field is flipped. updateAdapterItems reads this field when
                            // it copies the open state, so the rebuild sees the new value.
                            category.isOpen = !category.isOpen;

                            // For a header at position 2 with size 3, the window becomes 2 to 6,
                            // and rows 3, 4 and 5 (its children) animate in.
                            if (category.isOpen) {
                                itemLastPosition = itemPosition;
                                itemAnimateEndPosition = itemPosition + category.size + 1;
                            } else {
                                itemLastPosition = -1;
                                itemAnimateEndPosition = -1;
                            }

                            updateAdapterItems(searchSuggestionsItem);
                        }
                        else if (item instanceof SearchHistoryItem)
                        {
                            //Put the search item value to the edit text so it will refresh value
                            searchBar.setText(item.displayName);
                        }
                        else
                        {
                            delegateItemClicked((SearchItem)item);
                        }
                    }
                });

                // The right mask puts a result's name into the bar. For the coordinates category
                // it writes the point as latitude, a space, then longitude. On header and history
                // rows it acts as a tap on the whole cell.
                maskRightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int itemPosition = getAdapterPosition();
                        if (itemPosition == -1)
                            return;

                        AdapterItem item = adapterItems.get(itemPosition);
                        if (item instanceof SearchItem) {
                            SearchItem searchItem = (SearchItem) item;
                            if (searchItem.categoryName.equals("coordinates")) {
                                Point point = (Point) searchItem.getGeometry();
                                if (point != null)
                                    searchBar.setText(point.latitude() + " " + point.longitude());
                            }
                            else
                                searchBar.setText(searchItem.featureName);
                        } else
                            layout_cell.callOnClick();
                    }
                });
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewtype) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemcell_left_text_right, viewGroup, false);
            return new ItemViewHolder(view);
        }

        /**
         * Animates a row only if its position lies strictly inside the window set by a category
         * click. Each animated row moves itemLastPosition forward to itself, so a row bound again
         * at or before that position is not animated twice.
         */
        private void setScaleAnimation(View view, int position) {
            boolean needsAnimation = position > itemLastPosition && position < itemAnimateEndPosition;

            if(needsAnimation)
            {
               //---> generate delay animation time
               long deltaTime = System.currentTimeMillis() - itemLastPositionAnimationStartTime;
               // The step is 250/25 = 10 ms in integer maths. Binding within 10 ms of the previous
               // start adds 10 ms of delay, and a slower bind removes 10 ms. Three rows bound at
               // 0, 2 and 4 ms after a long pause get delays of 0, 10 and 20 ms.
               if (deltaTime < (TIME_ITEMANIMATION/25))
                   itemLastPositionAnimationTimeOffset += (TIME_ITEMANIMATION/25); //cells bound in quick succession
               else
                   itemLastPositionAnimationTimeOffset -= (TIME_ITEMANIMATION/25);

               // The delay is kept between 0 and 250/3 = 83 ms, so a long burst of rows never
               // waits long before it starts.
               if (itemLastPositionAnimationTimeOffset > ((TIME_ITEMANIMATION/3)))
                   itemLastPositionAnimationTimeOffset = (TIME_ITEMANIMATION/3);

               if (itemLastPositionAnimationTimeOffset < 0)
                   itemLastPositionAnimationTimeOffset = 0;

               // A gap of more than 250 ms since the last animated row starts the next burst with
               // no delay.
               if (deltaTime > (TIME_ITEMANIMATION)) //reset delay if no cell was animated during the last animation time
                   itemLastPositionAnimationTimeOffset = 0;

                Timber.e("DELTA ANIMATION TIME: "+deltaTime+" DELAY: "+itemLastPositionAnimationTimeOffset);
               //<---- delay

                ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                // The scale runs from 0 to full size around the row's centre, after the staggered
                // delay.
                animation.setStartOffset(itemLastPositionAnimationTimeOffset);
                animation.setDuration(TIME_ITEMANIMATION);

                view.startAnimation(animation);
                itemLastPosition = position;
                itemLastPositionAnimationStartTime = System.currentTimeMillis();
            }
            else
                view.clearAnimation();
        }

        /**
         * Sets the icon, text and tap-mask sizes for every row type on each bind, because recycled
         * holders keep whatever settings the previous row gave them.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int position)
        {
            // Returns early if the list is missing or shorter than the position, leaving the
            // holder as it was.
            if(adapterItems == null || position >= adapterItems.size())
                return;

            AdapterItem item = adapterItems.get(position);
            boolean isSearchCategory = (item instanceof  SearchCategory);
            SearchCategory category = null;
            if(isSearchCategory)
                category = (SearchCategory) item;

            //*** left image ***
            viewHolder.rightImage.setVisibility(item instanceof SearchHistoryItem ? View.GONE: View.VISIBLE);

            // Headers get an icon chosen by category name. Several names share one icon, and a
            // name not listed keeps the value 0. Result and history rows get no left image.
            if(isSearchCategory)
            {
                int categoryIcon = 0;
                switch (category.displayName)
                {
                    case "adrese":
                    case "historical_address":
                    case "point":
                        categoryIcon = R.drawable.search_category_adrese;
                        break;
                    case "hotels":                  categoryIcon = R.drawable.search_category_viesnica; break;
                    case "island":                  categoryIcon = R.drawable.search_category_sala; break;
                    case "public_institution":
                    case "organization":            categoryIcon = R.drawable.search_category_public_institution; break;
                    case "tourism":                 categoryIcon = R.drawable.search_category_tourism; break;
                    case "museum":                  categoryIcon = R.drawable.search_category_muzejs; break;
                    case "finance":                 categoryIcon = R.drawable.search_category_finance; break;
                    case "airports":                categoryIcon = R.drawable.search_category_lidosta; break;
                    case "health_care":             categoryIcon = R.drawable.search_category_health_care; break;
                    case "cadastral_building":      categoryIcon = R.drawable.search_category_cadastral_building; break;
                    case "cadastral":               categoryIcon = R.drawable.search_category_cadastral; break;
                    case "religion":                categoryIcon = R.drawable.search_category_baznica; break;
                    case "apdz_vieta":
                    case "terit_vien":
                    case "admin_vien":
                        categoryIcon = R.drawable.search_category_vieta;
                        break;
                    case "shopping":                categoryIcon = R.drawable.search_category_veikals; break;
                    case "education":               categoryIcon = R.drawable.search_category_izglitiba; break;
                    case "iela":                    categoryIcon = R.drawable.search_category_iela; break;
                    case "mountain":                categoryIcon = R.drawable.search_category_kalns; break;
                    case "fuel":                    categoryIcon = R.drawable.search_category_dus; break;
                    case "culture":                 categoryIcon = R.drawable.search_category_kultura; break;
                    case "catering":                categoryIcon = R.drawable.search_category_catering; break;
                    case "lake":                    categoryIcon = R.drawable.search_category_ezers; break;
                    case "swamp":                   categoryIcon = R.drawable.search_category_purvis; break;
                    case "transport":               categoryIcon = R.drawable.search_category_transport;  break;
                    case "protected_area":          categoryIcon = R.drawable.search_category_adt; break;
                    case "nature":
                    case "park_forest":             categoryIcon = R.drawable.search_category_daba; break;
                    case "river":                   categoryIcon = R.drawable.search_category_upe; break;
                    case "coordinates":             categoryIcon = R.drawable.search_category_coordinates; break;
                    case "bookmarks":               categoryIcon = R.drawable.search_category_bookmarks; break;
                    case "sport_recreation":        categoryIcon = R.drawable.search_category_sport_recreation; break;
                    case "search_history":          categoryIcon = R.drawable.search_category_history; break;
                }
                viewHolder.leftImage.setImageResource(categoryIcon);
            }
            else
                viewHolder.leftImage.setImageDrawable(null);

            //Left icon is 32dp for all resolutions, with 10dp padding
            int leftImageSizeInDP = ContextUtils.calculatePixelsForDP(getContext(), 32);
            // Icon size is 32 dp converted for the device. The 10 dp right padding is applied only
            // when an image is set, so rows without an icon have no gap.
            RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams)viewHolder.leftImage.getLayoutParams();
            leftLayoutParams.width = leftImageSizeInDP;
            leftLayoutParams.height = leftImageSizeInDP;

            //Set padding only if theres an image
            if (viewHolder.leftImage.getDrawable() != null)
                viewHolder.leftImage.setPadding(0, 0, ContextUtils.calculatePixelsForDP(getContext(), 10), 0);

            // The mask width is the icon size plus the padding dimension, so the tap area covers
            // the icon and the space next to it.
            int leftImageMaskSizeInDP = (int)getResources().getDimension(R.dimen.itemcell_ltr_images_padding)+leftImageSizeInDP;
            RelativeLayout.LayoutParams leftMaskLayoutParams = (RelativeLayout.LayoutParams)viewHolder.maskLeftImage.getLayoutParams();
            leftMaskLayoutParams.width = leftImageMaskSizeInDP;
            leftMaskLayoutParams.height = leftImageSizeInDP+ContextUtils.calculatePixelsForDP(getContext(), 16); //mask is taller than the icon so taps across the row height hit it
            //***

            //*** text body ***
            if (isSearchCategory)
                viewHolder.textView.setText(JSLocalizer.L("search_category_"+item.displayName) + " ("+category.size+")");
            else
                viewHolder.textView.setText(item.displayName);
            //***

            //*** right image ***
            if(isSearchCategory)
            {
                if (category.isOpen)
                    viewHolder.rightImage.setImageResource(R.drawable.search_category_close);
                else
                    viewHolder.rightImage.setImageResource(R.drawable.search_category_open);
            }
            else
                viewHolder.rightImage.setImageResource(R.drawable.searchbar_select_gray);
            //***

            //Right icon has no padding
            viewHolder.rightImage.setPadding(0, 0, 0, 0);

            // The right icon is sized like the left one. The right mask gets the same width rule
            // and the same taller height, so the open, close and select icons are easy to hit.
            int rightImageSizeInDP = ContextUtils.calculatePixelsForDP(getContext(), 32);
            RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams)viewHolder.rightImage.getLayoutParams();
            rightLayoutParams.width = rightImageSizeInDP;
            rightLayoutParams.height = rightImageSizeInDP;

            int rightImageMaskSizeInDP = (int) getResources().getDimension(R.dimen.itemcell_ltr_images_padding)+rightImageSizeInDP;
            RelativeLayout.LayoutParams rightMaskLayoutParams = (RelativeLayout.LayoutParams)viewHolder.maskRightImage.getLayoutParams();
            rightMaskLayoutParams.width = rightImageMaskSizeInDP;
            rightMaskLayoutParams.height = rightImageSizeInDP+ContextUtils.calculatePixelsForDP(getContext(), 16); //mask is taller than the icon so taps across the row height hit it

            //*** animate cell ***
            if(isSearchCategory == false)
                setScaleAnimation(viewHolder.itemView, position);
            //***
        }

        @Override
        public int getItemCount()
        {
            // Valid because onCreateView creates adapterItems before it attaches this adapter.
            return adapterItems.size();
        }
    }

    /**
     * Records the query in history for every category except bookmarks. The delegate gets the item
     * at once if it already has a location, or else after its geometry has been fetched by
     * category and hash. If the fetch fails, the delegate is not called.
     */
    private void delegateItemClicked(SearchItem searchItem)
    {
        if (!searchItem.categoryName.equals("bookmarks"))
        {
            //prepare search history
            JSBMResourceManager resourceManager = JSBMResourceManager.sharedInstance();
            String query = activeSearchQuery;
            ArrayList<String> queries = resourceManager.getUserPreferences().getSearchHistoryQueries();
            int l = 0;
            // A negative setting falls back to 10. A setting of 0 removes every stored query and
            // adds none, so the history stays empty.
            int maxQueries = resourceManager.getSettings().maxSearchHistoryItems >= 0 ? resourceManager.getSettings().maxSearchHistoryItems : 10;
            for(Iterator<String> i = queries.iterator(); i.hasNext();)
            {
                String queryInStored = i.next();

                l++;
                // The list is trimmed so that the new query can go first. With a limit of 3 and
                // stored [a, b, c], query d keeps a and b, removes c (3+1 > 3), and then becomes
                // [d, a, b]. A stored copy of the same query is removed as well, so it appears
                // only once.
                if(queryInStored.equals(query) || l+1 > maxQueries) //+ 1 leaves room for the newly added query
                    i.remove();
            }
            if (maxQueries > 0)
                queries.add(0, query);

            // The updated list is written back to preferences and pushed. The list shown on this
            // screen was loaded at view creation, so it changes only when the view is created
            // again.
            resourceManager.getUserPreferences().setSearchHistoryQueries(queries).push();
        }

        if(delegate != null) {
            Timber.d("the search item: "+searchItem.featureName + ", " + searchItem.x + ", " + searchItem.y + ", " + searchItem.hasXY+ ","+searchItem.hash+","+searchItem.getFeatureObj().geometry());
            // The fetch is skipped when the item has x and y, has no hash to look up, or its
            // feature already carries a geometry. Bookmarks always meet the last two conditions.
            if (searchItem.hasXY || searchItem.hash == null || searchItem.getFeatureObj().geometry() != null)
                itemClickedOnGeometryLoaded(searchItem);
            else // only load geometry if geometry was empty
            {
                JSAPIGetGeometry getGeometry = new JSAPIGetGeometry();
                // The geometry request is keyed by the item's category and hash. The reply's JSON
                // becomes the feature's geometry before the item is passed on.
                getGeometry.request(searchItem.categoryName, searchItem.hash, new JSAPIDelegate() {
                    @Override
                    public void onResponse(JSJsonItem jsJsonItem)
                    {
                        JsonObject geometry =  jsJsonItem.getJsonObject();
                        searchItem.setGeometry(geometry);
                        itemClickedOnGeometryLoaded(searchItem);
                    }

                    @Override
                    public void onFailure() {
                        Timber.e("Failed to download geometry");
                    }
                });
            }
        }
    }

    private void itemClickedOnGeometryLoaded(SearchItem searchItem)
    {

        // The delegate may have been cleared while the geometry was loading.
        if (delegate != null)
            delegate.onItemClicked(searchItem);
    }

    /**
     * Set by the caller before showing the fragment. onBackPressed clears it.
     */
    public void setDelegate(SearchFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Works before and after the view exists. It sets the bar now if there is one, and stores the
     * text so onCreateView applies it later.
     */
    public void setSearchText(@NonNull String text)
    {
        if (searchBar != null)
            searchBar.setText(text);
        this.defaultSearchText = text;
    }

    /**
     * Reads the bar directly, so it needs the view to have been created.
     */
    public @Nullable String getSearchText() {
        return searchBar.getText();
    }

    /**
     * onItemClicked gets a result once its geometry is resolved. onFinished is sent from
     * onBackPressed, including a tap on the background.
     */
    public interface SearchFragmentDelegate {
        void onItemClicked(SearchItem searchItem);
        void onFinished();
    }

    /**
     * A recent-query row. The query is put straight into displayName without setDisplayName, so it
     * is not written to the JSON. Taps copy it into the search bar.
     */
    public static class SearchHistoryItem extends AdapterItem {
        public String categoryName;

        public SearchHistoryItem(String query)
        {
            super(new JsonObject());
            this.categoryName = "search_history";
            this.displayName = query;
        }
    }

    /**
     * A header row whose size is the entry count shown in brackets and whose isOpen decides
     * whether children follow. The setters mirror both values into the backing JSON under the keys
     * below.
     */
    public static class SearchCategory extends AdapterItem {
        public static final String KEY_SEARCHCATEGORY_SIZE = "size";
        public static final String KEY_SEARCHCATEGORY_ISOPEN = "isopen";

        public int size;
        public boolean isOpen;

        public SearchCategory(JsonObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Reloads size and the open flag from the JSON, overwriting the field values.
         */
        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);
            this.size = JsonUtils.getInt(this.jsonObject, KEY_SEARCHCATEGORY_SIZE);
            this.isOpen = JsonUtils.getBoolean(this.jsonObject, KEY_SEARCHCATEGORY_ISOPEN);
        }

        /**
         * For category "lake" with size 4, the header text becomes the localized
         * "search_category_lake" string followed by " (4)".
         */
        public void setSize(int size) {
            this.size = size;
            this.jsonObject.addProperty(KEY_SEARCHCATEGORY_SIZE, this.size);
        }

        public void setIsOpen(boolean isOpen) {
            this.isOpen = isOpen;
            this.jsonObject.addProperty(KEY_SEARCHCATEGORY_ISOPEN, this.isOpen);
        }
    }

    /**
     * Base row type. displayName is the text shown in the row, and setDisplayName also writes it
     * into the backing JSON under display_name.
     */
    public static class AdapterItem extends JSJsonItem {
        public static final String KEY_SEARCHITEM_DISPLAY_NAME = "display_name";

        public String displayName;

        public AdapterItem(JsonObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Subclasses call this first and then read their own keys, so displayName is set before
         * their fields.
         */
        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);
            this.displayName = JsonUtils.getString(this.jsonObject, KEY_SEARCHITEM_DISPLAY_NAME);
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
            this.jsonObject.addProperty(KEY_SEARCHITEM_DISPLAY_NAME, this.displayName);
        }
    }

    /**
     * A result or bookmark row. Its fields mirror the backing JSON, and featureObj is a parsed
     * copy of the feature JSON that the setters keep in step. The feature JSON is the form stored
     * in the item, and featureObj is the form used for geometry.
     */
    public static class SearchItem extends AdapterItem {
        public static final String KEY_SEARCHITEM_X_NAME = "x";
        public static final String KEY_SEARCHITEM_Y_NAME = "y";
        public static final String KEY_SEARCHITEM_HASH_NAME = "hash";
        public static final String KEY_SEARCHITEM_CATEGORY_NAME = "category_name";
        public static final String KEY_SEARCHITEM_FEATURE_NAME = "feature_name";
        public static final String KEY_SEARCHITEM_FEATURE = "feature";

        public String hash;
        public double x, y;
        public boolean hasXY = false;
        public String categoryName;
        public String featureName;
        public JsonObject feature;

        private Feature featureObj;
        /**
         * setJsonObject is called only for a non-null object. Items built from null get their
         * values through the setters, as updateAdapterItems and onCreateView do.
         */
        public SearchItem(JsonObject jsonObject){
            super(jsonObject);
            if(jsonObject != null)
                setJsonObject(jsonObject);
        }

        /**
         * hasXY is true only when both x and y keys are present. A missing feature becomes an
         * empty object, so feature is never null after this and setGeometry can add to it.
         */
        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);
            this.hash = JsonUtils.getString(this.jsonObject, KEY_SEARCHITEM_HASH_NAME);
            this.x = JsonUtils.getDouble(this.jsonObject, KEY_SEARCHITEM_X_NAME);
            this.y = JsonUtils.getDouble(this.jsonObject, KEY_SEARCHITEM_Y_NAME);
            this.hasXY = this.jsonObject.has(KEY_SEARCHITEM_X_NAME) && this.jsonObject.has(KEY_SEARCHITEM_Y_NAME);
            this.featureName = JsonUtils.getString(this.jsonObject, KEY_SEARCHITEM_FEATURE_NAME);
            this.categoryName = JsonUtils.getString(this.jsonObject, KEY_SEARCHITEM_CATEGORY_NAME);
            this.feature = JsonUtils.getJsonObject(this.jsonObject, KEY_SEARCHITEM_FEATURE);

            if(this.feature == null)
                this.feature = new JsonObject();

            // Parsing the string again gives featureObj its own state, separate from the JSON
            // object that feature holds.
            this.featureObj = buildFeatureObject(this.feature.toString());
        }

        /**
         * Any exception from the parse gives null instead of being thrown, so a malformed feature
         * leaves featureObj null.
         */
        private static @Nullable Feature buildFeatureObject(@NonNull String string) {
            Feature feature;

            try {
                feature = Feature.fromJson(string);
            } catch (Exception e) {
                feature = null;
            }

            return feature;
        }

        public void setFeatureName(String featureName) {
            this.featureName = featureName;
            this.jsonObject.addProperty(KEY_SEARCHITEM_FEATURE_NAME, this.featureName);
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
            this.jsonObject.addProperty(KEY_SEARCHITEM_CATEGORY_NAME, this.categoryName);
        }

        /**
         * A null feature is stored as an empty JSON object, while featureObj stays null. The JSON
         * form comes from the feature's own serialization.
         */
        public void setFeatureObj(Feature featureObj) {
            JsonObject featureJson;
            if (featureObj == null)
                featureJson = new JsonObject();
            else
                featureJson = JsonUtils.stringToJsonObject(featureObj.toJson());

            this.featureObj = featureObj;
            this.feature = featureJson;
            this.jsonObject.add(KEY_SEARCHITEM_FEATURE, this.feature);
        }

        public Feature getFeatureObj() { return this.featureObj; }

        /**
         * Adds the geometry to the feature JSON, parses featureObj again so that getGeometry sees
         * it, and stores the feature in the item JSON once more. It expects feature to be set
         * already, by setJsonObject or setFeatureObj.
         */
        public void setGeometry(JsonObject geometryJSON)
        {
            this.feature.add("geometry", geometryJSON);
            this.featureObj = buildFeatureObject(this.feature.toString());
            this.jsonObject.add(KEY_SEARCHITEM_FEATURE, this.feature);
        }

        public void setHash(String hash) {
            this.hash = hash;
            this.jsonObject.addProperty(KEY_SEARCHITEM_HASH_NAME, this.hash);
        }

        /**
         * Always marks the coordinates as present. updateAdapterItems overrides the flag straight
         * after, based on the feature's own properties.
         */
        public void setXY(double x, double y) {
            this.x = x;
            this.y = y;
            this.jsonObject.addProperty(KEY_SEARCHITEM_X_NAME, this.x);
            this.jsonObject.addProperty(KEY_SEARCHITEM_Y_NAME, this.y);
            hasXY = true;
        }

        /**
         * The feature's geometry is used when it has one. Otherwise, if hasXY is set, a point is
         * built with x as longitude and y as latitude, so x=24.1, y=56.9 gives a point at
         * longitude 24.1, latitude 56.9.
         */
        public Geometry getGeometry() {
            return this.hasXY && this.getFeatureObj().geometry() == null ? Point.fromLngLat(this.x, this.y) : this.getFeatureObj().geometry();
        }
    }
}
