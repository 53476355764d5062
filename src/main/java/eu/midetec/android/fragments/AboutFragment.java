/*
 * Shows an about screen with a back button, a title carrying the version, and a list of link rows
 * built from localized strings. onCreateView wires the list to an AboutsAdapter and then calls
 * onLanguageChanged, which fills aboutItems and sets the texts. The adapter reads aboutItems for
 * counting, binding and clicks, so the list must be filled before it is drawn. Each later language
 * change rebuilds the list and refreshes the adapter. Tapping a row with a non-empty URL opens it
 * with an ACTION_VIEW intent, and the back button pops the screen through JSFragmentManager.
 */
package eu.midetec.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.R;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.ContextUtils;

import java.util.ArrayList;

public class AboutFragment extends JSFragment
{
    private RecyclerView about_recycler_view;
    private TextView backButton;
    private TextView text_title;

    /**
     * Rows shown by the adapter; replaced as a whole on each language change, and null until
     * onLanguageChanged first runs.
     */
    private ArrayList<AboutItem> aboutItems;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        text_title = v.findViewById(R.id.text_title);
        about_recycler_view = (RecyclerView) v.findViewById(R.id.about_recycler_view);
        // Leaves 60dp of empty space below the last row, converted to pixels for the screen
        // density.
        about_recycler_view.setPadding(0,0, 0, ContextUtils.calculatePixelsForDP(this.getContext(), 60));
        about_recycler_view.setHasFixedSize(true);
        about_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));

        AboutsAdapter aboutsAdapter = new AboutsAdapter();
        about_recycler_view.setAdapter(aboutsAdapter);

        backButton = (TextView) v.findViewById(R.id.action_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops through the shared JSFragmentManager, which first calls this fragment's
                // onBackPressed and sets the side menu for the screen underneath.
                JSFragmentManager.sharedInstance().pop();
            }
        });

        // Fills aboutItems and the texts before the view is returned, so getItemCount has a list
        // by the time the RecyclerView lays out.
        onLanguageChanged(JSLocalizer.sharedInstance().getCurrentLanguage());

        return v;
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language)
    {
        if (text_title != null)
        {
            // The title is the localized heading, a fixed version string and, only when the user
            // preferences report a developer, an extra build suffix.
            text_title.setText(new StringBuilder().append(JSLocalizer.L("about_title")).append(" v4.2.14").append(JSBMResourceManager.sharedInstance().getUserPreferences().isDeveloper() ? " (40000214) dev." : "").toString());
        }

        aboutItems = new ArrayList<AboutItem>();
        aboutItems.add(new AboutItem(JSLocalizer.L("about_productPage"), JSLocalizer.L("about_productPageURL")));
        aboutItems.add(new AboutItem("", ""));
        aboutItems.add(new AboutItem(JSLocalizer.L("about_terms"), JSLocalizer.L("about_termsURL")));
        aboutItems.add(new AboutItem(JSLocalizer.L("about_privacy"), JSLocalizer.L("about_privacyURL")));
        aboutItems.add(new AboutItem("", ""));
        aboutItems.add(new AboutItem("", ""));
        aboutItems.add(new AboutItem(JSLocalizer.L("about_copyrights"), ""));

        // Refresh all list data.
        if (about_recycler_view != null)
        {
            // The adapter here is the AboutsAdapter set in onCreateView; notifyDataSetChanged
            // makes it rebind every row from the new list.
            RecyclerView.Adapter adapter = about_recycler_view.getAdapter();

            adapter.notifyDataSetChanged();
        }


        if (backButton != null)
        {
            backButton.setText(JSLocalizer.L("about_back"));
        }

    }




    /**
     * Adapter over the enclosing fragment's aboutItems; it keeps no data of its own, so every
     * position maps straight to an index of that list.
     */
    public class AboutsAdapter extends RecyclerView.Adapter<AboutsAdapter.ItemViewHolder> {

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView leftImage;
            private final TextView textView;
            private final ImageView rightImage;
            private final LinearLayout seperatorLayout;

            public ItemViewHolder(final View itemView) {
                super(itemView);
                this.leftImage = (ImageView) itemView.findViewById(R.id.image_left);
                this.textView = (TextView) itemView.findViewById(R.id.text_body);
                this.rightImage = (ImageView) itemView.findViewById(R.id.image_right);
                this.seperatorLayout = (LinearLayout) itemView.findViewById(R.id.layout_seperator);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition gives the row's current index in aboutItems, or
                        // NO_POSITION while the row is being rebound or removed.
                        int position = getAdapterPosition();
                        // Check if an item was deleted, but the user clicked it before the UI removed it
                        if (position != RecyclerView.NO_POSITION) {
                            AboutItem bmBm = aboutItems.get(position);

                            String url = bmBm.url;
                            if (url.isEmpty()) {
                                return;
                            }

                            try {
                                Intent browse = new Intent(Intent.ACTION_VIEW);
                                browse.setData(Uri.parse(url));
                                // startActivity is the fragment's own, reached because this holder
                                // is an inner class of the adapter inside AboutFragment.
                                startActivity(browse);
                            } catch (ActivityNotFoundException anfe) {
                                // No app can handle the URL, for example on a device without a
                                // browser, so a short toast is shown instead of letting the
                                // exception escape.
                                Toast.makeText(view.getContext(), "Nav nevienas programmas, lai atv\u0113rtu saiti", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public AboutsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the layout
            View contactView = inflater.inflate(R.layout.itemcell_left_text_right, parent, false);

            // Return a new holder instance
            AboutsAdapter.ItemViewHolder viewHolder = new AboutsAdapter.ItemViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AboutsAdapter.ItemViewHolder viewHolder, int position) {
            // Every visual property is set on each bind, because holders are recycled between text
            // rows and spacer rows.
            AboutItem item = aboutItems.get(position);

            viewHolder.leftImage.setImageDrawable(null);
            if(item.title.isEmpty() == false) {

                // The title is looked up once more through JSLocalizer.L and read as HTML, then
                // Linkify turns plain web addresses in the text into tappable links.
                Spanned spanned = Html.fromHtml(JSLocalizer.L(item.title));

                viewHolder.textView.setText(spanned);
                Linkify.addLinks(viewHolder.textView, Linkify.WEB_URLS);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.textView.getLayoutParams();
                params.setMargins(0, 0, 0, ContextUtils.calculatePixelsForDP(getContext(), 5));
                // The cast applies to the dimension before the division, so 17.6f pixels becomes
                // 17 and the end margin becomes 8.
                int endMargin = (int) AboutFragment.this.getResources().getDimension(R.dimen.itemcell_ltr_images_padding) / 2;
                params.setMarginEnd(endMargin);
                viewHolder.textView.setLayoutParams(params);

                viewHolder.seperatorLayout.setVisibility(View.VISIBLE);
            } else {
                // Spacer rows get the same text and margin setup as text rows, so both kinds are
                // laid out alike and only the separator visibility differs.
                Spanned spanned = Html.fromHtml(item.title);

                viewHolder.textView.setText(spanned);
                Linkify.addLinks(viewHolder.textView, Linkify.WEB_URLS);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.textView.getLayoutParams();
                params.setMargins(0, 0, 0, ContextUtils.calculatePixelsForDP(getContext(), 5));
                int endMargin = (int) AboutFragment.this.getResources().getDimension(R.dimen.itemcell_ltr_images_padding) / 2;
                params.setMarginEnd(endMargin);
                viewHolder.textView.setLayoutParams(params);

                // INVISIBLE rather than GONE keeps the separator's space in the layout of a spacer
                // row.
                viewHolder.seperatorLayout.setVisibility(View.INVISIBLE);
            }

            viewHolder.rightImage.setImageDrawable(null);
            // The right image is cleared and removed from the layout on every row of this list.
            viewHolder.rightImage.setVisibility(View.GONE);


        }

        @Override
        public int getItemCount() {
            return aboutItems.size();
        }
    }

    /**
     * One list row: the title text, read as HTML and localized again at bind time, and the URL
     * opened on tap; an empty URL means the row does nothing on tap.
     */
    private class AboutItem
    {
        public String title;
        public String url;

        public AboutItem(String title, String url)
        {
            this.title = title;
            this.url = url;
        }
    }

}
