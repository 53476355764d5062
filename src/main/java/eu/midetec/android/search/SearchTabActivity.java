/*
 * Hosts three tabs, for search, bookmarks and recents. The last two are the same
 * BookmarksActivity, told apart only by the intent action. The search region from this activity's
 * own intent is forwarded to the search tab. On API 14 and above the action bar's home item acts
 * as back.
 */
package eu.midetec.android.search;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TabHost;

import eu.midetec.android.R;
import eu.midetec.android.base.TabBaseActivity;

public class SearchTabActivity extends TabBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tabs);

        TabHost tabHost = getTabHost();

        Intent searchIntent =
            new Intent().setClass(this, SearchActivity.class)
                .putExtra("SEARCH_EXTRA_REGION", getIntent().getSerializableExtra("SEARCH_EXTRA_REGION"));
        tabHost.addTab(tabHost.newTabSpec("search")
            .setContent(searchIntent)
            .setIndicator(getText(R.string.search),
                          getResources().getDrawable(R.drawable.ic_tab_search)));

        // What matters about "BOOKMARKS" is only that it is not "RECENTS", the one action
        // BookmarksActivity checks.
        Intent bookmarksIntent = new Intent("BOOKMARKS", null, this, BookmarksActivity.class);
        tabHost.addTab(tabHost.newTabSpec("bookmarks")
            .setContent(bookmarksIntent)
            .setIndicator(getText(R.string.bookmarks),
                          getResources().getDrawable(R.drawable.ic_tab_bookmarks)));

        Intent recentsIntent = new Intent("RECENTS", null, this, BookmarksActivity.class);
        tabHost.addTab(tabHost.newTabSpec("recents")
            .setContent(recentsIntent)
            .setIndicator(getText(R.string.recents),
                          getResources().getDrawable(R.drawable.ic_tab_recents)));

        // The action bar's up button is turned on only from API 14, so the home item handled below
        // appears only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, so up returns to the previous screen instead of a fixed parent.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
