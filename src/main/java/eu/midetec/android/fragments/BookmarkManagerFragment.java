/*
 * Hosts the bookmark manager screen: a tab strip over a pager whose only page is a list of
 * bookmarks. onCreateView builds the pager with a PagerAdapter, whose getItem creates each
 * PagerObject page, hands it the pager and the delegate, and remembers page 0 so language changes
 * can refresh its list. A language change retitles the back button and forces the pager to rebuild
 * its pages. Leaving the screen writes the bookmark manager's current bookmarks into the user
 * preferences through onBackPressed. setDelegate has to be called before pages are created, since
 * getItem copies the delegate at that moment.
 */
package eu.midetec.android.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import eu.midetec.android.CustomViewPager;
import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.android.bookmarks.JSBMBookmark;
import eu.midetec.android.fragments.adapters.BookmarksAdapter;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.search.JSSearchRequestManager;
import eu.midetec.engine.utils.ContextUtils;

import timber.log.Timber;

public class BookmarkManagerFragment extends JSFragment
{
    private ViewPager viewPager;
    private TextView action_back;
    private LinearLayout layout_bottombar2_floor1;
    private PagerAdapter pagerAdapter;

    /**
     * The bookmarks page most recently produced by getItem for position 0; onLanguageChanged uses
     * it to refresh that page's list.
     */
    private PagerObject bookmarksPage;

    /**
     * Copied into each page by getItem; pages created earlier keep the value they were given.
     */
    private BookmarkManagerFragmentDelegate delegate;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // No view is built without an activity.
        if (activity == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_bookmarkmanager, container, false);

        action_back = (TextView) v.findViewById(R.id.action_back);
        action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                FragmentManager fm = activity.getSupportFragmentManager();
                // Pops through the activity's fragment manager directly rather than
                // JSFragmentManager.pop, so this screen calls its own onBackPressed next to save
                // the bookmarks.
                fm.popBackStack();

                BookmarkManagerFragment.this.onBackPressed();
            }
        });

        TabLayout layout = (TabLayout)v.findViewById(R.id.action_bookmarkstab);

        // The layout must hold a CustomViewPager at this id, or the cast fails; the field itself
        // only needs the ViewPager type.
        viewPager = (CustomViewPager) v.findViewById(R.id.action_bookmarkmanager_content);
        pagerAdapter = new BookmarkManagerFragment.PagerAdapter(getChildFragmentManager());

        // Tabs take their titles from getPageTitle, so the single tab shows the localized bookmark
        // manager title.
        layout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);

        Timber.e("CREATE VIEW: " +pagerAdapter);
        onLanguageChanged(JSLocalizer.sharedInstance().getCurrentLanguage());
        return v;
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language)
    {
        if(action_back != null)
        {
            action_back.setText(JSLocalizer.L("bookmarkmanager_back"));
        }

        if(pagerAdapter != null){
            // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
            // recreate its pages, calling getItem again and refreshing bookmarksPage.
            pagerAdapter.notifyDataSetChanged();
        }

        if (bookmarksPage != null && bookmarksPage.recyclerView != null)
        {
            // Rebinds the bookmark rows so their localized text is redrawn; recyclerView stays
            // null until the page has built its view.
            bookmarksPage.recyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    @Override
    public void onBackPressed()
    {
        // Copies the bookmark manager's in-memory list into user preferences; reached from the
        // back button and from JSFragmentManager when this screen is popped.
        JSBMResourceManager resManager = JSBMResourceManager.sharedInstance();
        // Save bookmarks in user preferences
        resManager.getUserPreferences().setBookmarks(resManager.getBookmarkManager().getBookmarks());
    }

    public void setDelegate(BookmarkManagerFragmentDelegate delegate)
    {
        this.delegate = delegate;
    }


    /**
     * One pager page. The page index travels in the arguments bundle under KEY_PAGE_ID, which
     * survives recreation of the fragment; the public fields are set only by getItem.
     */
    public static class PagerObject extends Fragment {
        public static final String KEY_PAGE_ID = "page_id";

        public JSSearchRequestManager searchManager;
        public BookmarkManagerFragmentDelegate delegate;
        public ViewPager viewPager;
        public RecyclerView recyclerView;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            Timber.e( "onSaveInstanceState()");
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            Timber.e( "onViewStateRestored");
            super.onViewStateRestored(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            Timber.e( "onCreateView");

            Bundle extras = getArguments();
            if (extras != null) {
                // Page 0 is the bookmark list; page 1 and any other index build no view and return
                // null.
                int page = extras.getInt(KEY_PAGE_ID);

                switch (page) {
                    case 0: {
                        recyclerView = new RecyclerView(inflater.getContext());

                        // Leaves 60dp of bottom padding below the last bookmark, converted to
                        // pixels.
                        recyclerView.setPadding(0,0, 0, ContextUtils.calculatePixelsForDP(this.getContext(), 60));
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

                        BookmarksAdapter bookmarksAdapter = new BookmarksAdapter();
                        // The adapter reports through the delegate that getItem copied from the
                        // parent fragment.
                        bookmarksAdapter.setDelegate(this.delegate);
                        recyclerView.setAdapter(bookmarksAdapter);

                        ItemTouchHelper.Callback itemTouchHelper = new BookmarksAdapter.ItemTouchHelperCallback(bookmarksAdapter);
                        // Attaches the adapter's own touch callback to the list, giving it the
                        // drag and swipe gestures that callback defines.
                        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);

                        return recyclerView;
                    }
                    case 1:
                        break;
                }
            }
            return null;
        }


        @Override
        public void onDestroyView() {
            Timber.e( "onDestroyView");

            super.onDestroyView();

        }
    }

    /**
     * Pager adapter whose pages are PagerObject fragments held by the child fragment manager.
     * saveState, restoreState, instantiateItem and destroyItem only log and defer to
     * FragmentStatePagerAdapter.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        FragmentManager fragmentManager;

        PagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Parcelable saveState() {
            Timber.e( "saveState()");

            return super.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            Timber.e( "restoreState()");

            super.restoreState(state, loader);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Timber.e( "instantiateItem()");

            return super.instantiateItem(container, position);
        }


        @Override
        public Fragment getItem(int position) {
            Timber.e( "Getting itme.. " + position);

            // Each call builds a fresh page and hands it the pager and delegate directly, since
            // those objects cannot go into the arguments bundle.
            PagerObject fragment = new PagerObject();
            fragment.viewPager = viewPager;
            fragment.delegate = delegate;

            Bundle args = new Bundle();
            args.putInt(PagerObject.KEY_PAGE_ID, position);
            fragment.setArguments(args);

            if (position == 0)
            {
                bookmarksPage = fragment;
            }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            Timber.e("destoryItem");

            // Items are fragments, so let the base adapter remove them.
            super.destroyItem(container, position, object);

        }

        @Override
        public int getItemPosition(Object object) {
            Timber.e( "getItemPosition");

            // POSITION_NONE marks every page as stale, so each notifyDataSetChanged rebuilds all
            // pages instead of keeping them.
            return PagerAdapter.POSITION_NONE;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return JSLocalizer.L("bookmarkmanager_title");
                case 1:
                    return "";
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            // Only page 0 exists, so positions 1 and above in getPageTitle and PagerObject are
            // never reached through this adapter.
            return 1;
        }
    }

    /**
     * Callbacks the owner supplies through setDelegate; they are passed on to each page's
     * BookmarksAdapter.
     */
    public interface BookmarkManagerFragmentDelegate
    {
        void onFinished();
        void onItemClicked(JSBMBookmark bookmark);
    }
}
