/*
 * Keeps one shared navigation stack for the app's JSFragment screens on top of a support
 * FragmentManager, whose back-stack entry names equal the fragment tags. init must run before
 * anything else, giving the fragment manager and the drawer. showFragment adds or replaces the
 * screen in layout_content, handling duplicates, replacement and the side menu lock, while pop and
 * onBackPressed notify the top screen and set the drawer for the one underneath. getFragmentById
 * maps a back-stack index to its fragment through that shared name, and language changes go to
 * every JSFragment that has a view.
 */
package eu.midetec.android.fragments;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.midetec.android.R;
import eu.midetec.engine.localization.JSLocalizer;

import java.lang.ref.WeakReference;

public class JSFragmentManager implements JSLocalizer.OnLanguageChangedDelegate
{
    // Static
    private static JSFragmentManager sharedInstance = null;

    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_FROMRIGHT = 1;
    public static final int ANIMATION_FROMBOTTOM = 2;

    // Instance
    protected FragmentManager fragmentManager;
    /**
     * Held weakly so the shared instance does not keep the activity's drawer alive.
     */
    protected WeakReference<DrawerLayout> drawerLayout;

    private JSFragmentManager()
    {

    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized JSFragmentManager sharedInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = new JSFragmentManager();
        }
        return sharedInstance;
    }

    public void init(FragmentManager fragmentManager, DrawerLayout drawerLayout)
    {
        this.fragmentManager = fragmentManager;
        this.drawerLayout = new WeakReference<DrawerLayout>(drawerLayout);
    }

    public void closeSideMenu()
    {
        this.drawerLayout.get().closeDrawers();
    }

    private void disableSideMenu()
    {
        DrawerLayout layout = this.drawerLayout.get();

        if (layout != null)
        {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void enableSideMenu()
    {
        DrawerLayout layout = this.drawerLayout.get();

        if (layout != null)
        {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void showFragment(JSFragment fragment, String name)
    {
        showFragment(fragment, name, ANIMATION_FROMRIGHT);
    }
    public void showFragment(JSFragment fragment, String name, int animationType)
    {
        showFragment(fragment, name, animationType, false);
    }

    public void showFragment(JSFragment fragment, String name, int animationType, boolean forcePositionChange)
    {

        closeSideMenu();

        if (fragment.getAllowSideMenu() == false)
        {
            disableSideMenu();
        }
        else
        {
            enableSideMenu();
        }

        // Get newest instance of the JSFragment.
        JSFragment oldFragment = this.getFragmentByTag(name);

        // A visible fragment already registered under this tag is not shown twice unless multiple
        // instances are allowed.
        if (oldFragment != null && oldFragment.isVisible() == true && fragment.getAllowMultipleInstances() == false)
        {
            return;
        }

        // Remove previous instance.
        if (fragment.getAllowReplacePrevious() == true)
        {
            // Get top fragment.
            JSFragment topFragment = this.getFragmentById(this.fragmentManager.getBackStackEntryCount() - 1);

            // The top entry is notified before its pop so it can save its state; with an empty
            // stack the index is -1 and nothing is popped.
            if (topFragment != null)
            {
                topFragment.onBackPressed();
                this.fragmentManager.popBackStack();
            }
        }

        // Multiple instances get a unique tag; otherwise pop all instances
        // in front of an already existing old instance.
        if (fragment.getAllowMultipleInstances() == true)
        {
            // The tag becomes the name plus the hex identity hash of the new object, for example
            // "bookmarks" becomes "bookmarks1b6d3586", so each copy gets its own back-stack entry.
            name += Integer.toHexString(System.identityHashCode(fragment));

        }
        else if(oldFragment != null)
        {
            int lastActivePosition = this.fragmentManager.getBackStackEntryCount() - 1;
            int oldFragmentPosition = lastActivePosition;

            // Walks down from the top to the newest entry carrying this name; each entry's name is
            // the tag it was added with.
            while (oldFragmentPosition >= 0 && !name.equals(this.fragmentManager.getBackStackEntryAt(oldFragmentPosition).getName()))
            {
                oldFragmentPosition--;
            }

            if (oldFragmentPosition < 0)
            {
                // Not found on the stack: starting at the top means the loop below notifies
                // nobody.
                oldFragmentPosition = lastActivePosition;
            }

            // Example: with stack A, B, C, D, showing B again finds B at index 1, notifies D and
            // C, and the inclusive pop below removes B, C and D; B itself is not notified.
            for (int i = lastActivePosition; i > oldFragmentPosition; i--)
            {
                JSFragment fragmentAtI = this.getFragmentById(i);

                if (fragmentAtI != null)
                {
                    fragmentAtI.onBackPressed();
                }
            }

            this.fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

        // This is the newest instance now.
        FragmentTransaction ft = this.fragmentManager.beginTransaction();

        // Setup animations according to user given preference.
        if (animationType == JSFragmentManager.ANIMATION_FROMRIGHT)
        {
            ft.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_out_right, R.anim.slide_from_right, R.anim.slide_to_right);
        }
        else if (animationType == JSFragmentManager.ANIMATION_FROMBOTTOM)
        {
            ft.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_out_bottom, R.anim.slide_from_bottom, R.anim.slide_out_bottom);
        }

        if (forcePositionChange == true) {
            // add keeps the current fragment's view below the new one, while replace removes it
            // from the container though its entry stays on the back stack.
            ft.add(R.id.layout_content, fragment, name);
        } else
        {
            ft.replace(R.id.layout_content, fragment, name);
        }
        // The entry name equals the tag, which getFragmentById and the name search above depend
        // on.
        ft.addToBackStack(name);

        ft.commit();
    }

    public void pop()
    {
        this.onBackPressed();

        // onBackPressed runs first, while the leaving entry is still counted, so its indexes count
        // - 1 and count - 2 name the leaving and the returning screen.
        this.fragmentManager.popBackStack();
    }

    public void popAllWithoutNotify(){
        // popBackStack only schedules a pop, so the count stays the same during the loop and one
        // pop is queued per entry; no onBackPressed hooks are called.
        for(int i = 0 ; i < this.fragmentManager.getBackStackEntryCount(); i += 1){
            this.fragmentManager.popBackStack();
        }
    }

    public int getFragmentCount()
    {
        return this.fragmentManager.getBackStackEntryCount();
    }

    public void onBackPressed()
    {
        // Notify the top fragment.
        JSFragment fragment = this.getFragmentById(this.fragmentManager.getBackStackEntryCount() - 1);

        if (fragment != null)
        {
            fragment.onBackPressed();
        }

        // Need to get the one before the last one.
        JSFragment beforeFragment = this.getFragmentById(this.fragmentManager.getBackStackEntryCount() - 2);

        // The screen at count - 2 becomes the top after the pop, so the drawer follows its flag;
        // with no such screen the drawer is unlocked.
        if (beforeFragment == null || beforeFragment.getAllowSideMenu() == true)
        {
            this.enableSideMenu();
        }
        else
        {
            this.disableSideMenu();
        }

        if (beforeFragment != null)
        {
            // onResume is called directly on the returning screen so it can refresh before the
            // queued pop runs.
            beforeFragment.onResume();
        }
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language)
    {
        // A fragment restored with a recreated activity has no view yet; its onCreateView shows
        // the current language.
        for (Fragment fragment: this.fragmentManager.getFragments())
        {
            if (fragment instanceof JSFragment && fragment.getView() != null)
            {
                ((JSFragment) fragment).onLanguageChanged(language);
            }
        }
    }

    public JSFragment getFragmentByTag(String name)
    {
        // Any fragment with this tag must be a JSFragment, or the cast throws; an unknown tag
        // gives null.
        return (JSFragment)this.fragmentManager.findFragmentByTag(name);
    }

    /**
     * id is a back-stack index, not a view id; out-of-range values such as -1 on an empty stack
     * return null.
     */
    public JSFragment getFragmentById(int id)
    {
        JSFragment fragment = null;

        if (id < this.fragmentManager.getBackStackEntryCount() && id >= 0)
        {
            FragmentManager.BackStackEntry backEntry = this.fragmentManager.getBackStackEntryAt(id);

            fragment = this.getFragmentByTag(backEntry.getName());
        }

        return fragment;
    }

}
