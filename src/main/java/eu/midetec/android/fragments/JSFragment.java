/*
 * Base class for the app's screens: it holds the three flags JSFragmentManager reads when showing
 * and popping a fragment, and gives empty onLanguageChanged and onBackPressed hooks for subclasses
 * to override.
 */
package eu.midetec.android.fragments;

import androidx.fragment.app.Fragment;

import eu.midetec.engine.localization.JSLocalizer;

public class JSFragment extends Fragment implements JSLocalizer.OnLanguageChangedDelegate
{
    private static final String TAG = "JSFragment";

    protected boolean allowSideMenu;
    protected boolean allowMultipleInstances;
    protected boolean allowReplacePrevious;

    /**
     * Call before the fragment is shown, since the flags default to false; for example init(true,
     * true, true) stores allowReplacePrevious as false.
     */
    public void init(boolean allowSideMenu, boolean allowMultipleInstances, boolean allowReplacePrevious)
    {
        this.allowSideMenu = allowSideMenu;
        this.allowMultipleInstances = allowMultipleInstances;
        this.allowReplacePrevious = allowReplacePrevious;

        // Multiple instances never replace the previous one.
        if (allowMultipleInstances)
        {
            this.allowReplacePrevious = false;
        }
    }

    public boolean getAllowSideMenu()
    {
        return allowSideMenu;
    }

    public boolean getAllowMultipleInstances() { return allowMultipleInstances; }
    public boolean getAllowReplacePrevious() {
        return allowReplacePrevious;
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language)
    {

    }


    public void onBackPressed()
    {
    }
}
