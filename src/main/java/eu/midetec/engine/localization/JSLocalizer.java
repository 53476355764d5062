/*
 * Keeps a process-wide list of languages, each with a dictionary loaded from a cached JSON file,
 * and translates keys against them. A lazily created singleton holds the language list, the
 * current and rollback languages, and listeners that are called whenever setCurrentLanguage runs.
 * A lookup tries the current language first, then the rollback language, then the caller's
 * default. The chosen text may contain |key| segments, which are replaced by their own
 * translations, while \| stays a literal bar. Language objects read their fields from JSON and
 * reload their dictionary when their file path changes.
 */
package eu.midetec.engine.localization;

import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.preferences.JSPreferences;
import eu.midetec.engine.utils.JsonUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class JSLocalizer
{
    private static JSLocalizer mSharedInstance;

    private Language mCurrentLanguage;
    private Language rollbackLanguage;
    private CopyOnWriteArrayList<Language> mLanguages;
    public static final String KEY_DECIMAL_SEPARATOR = "decimalSeparator";
    public static final char KEY_NESTED_SEPARATOR = '|';

    public interface OnLanguageChangedDelegate
    {
        void onLanguageChanged(Language newLanguage);
    }

    private CopyOnWriteArrayList<OnLanguageChangedDelegate> onLanguageChangedDelegates;

    private JSLocalizer()
    {

    }

    /**
     * Both lists are created here, on the first call only, because the private constructor leaves
     * them unset.
     */
    public static JSLocalizer sharedInstance()
    {
        if(mSharedInstance == null)
        {
            mSharedInstance = new JSLocalizer();
            mSharedInstance.mCurrentLanguage = null;
            mSharedInstance.mLanguages = new CopyOnWriteArrayList<>();
            mSharedInstance.onLanguageChangedDelegates = new CopyOnWriteArrayList<>();
        }

        return mSharedInstance;
    }

    /**
     * Duplicates are matched by short name, so a second language with an already registered name
     * is ignored and the first one stays.
     */
    public void addLanguage(Language language)
    {
        if(getLanguageByShortName(language.shortName) == null)
        {
            mLanguages.add(language);
        }
    }


    public Language getLanguageByShortName(String shortName)
    {
        for(Language l : mLanguages)
        {
            if(l.shortName.equals(shortName))
            {
                return l;
            }
        }

        return null;
    }

    /**
     * Whenever any language remains after removal, the first in the list becomes current and every
     * listener is called, even if the removed language was not the current one.
     */
    public void removeLanguage(Language language)
    {
        if(mCurrentLanguage == language)
        {
            mCurrentLanguage = null;
        }

        mLanguages.remove(language);

        if(mLanguages.size() > 0)
        {
            setCurrentLanguage(mLanguages.get(0));
        }
    }

    /**
     * Null is accepted and clears the current language. Listeners are called even when the
     * language is unchanged.
     */
    public void setCurrentLanguage(Language language)
    {
        if(language != null && !mLanguages.contains(language))
        {
            addLanguage(language);
        }

        mCurrentLanguage = language;

        for(OnLanguageChangedDelegate delegate : onLanguageChangedDelegates)
        {
            delegate.onLanguageChanged(mCurrentLanguage);
        }
    }

    public Language getCurrentLanguage()
    {
        return mCurrentLanguage;
    }

    /**
     * An empty or null key returns the default untouched. A miss in both dictionaries is logged
     * and falls back to the default.
     */
    public String translate(String key, String defaultValue)
    {
        if(key == null || key.isEmpty())
            return defaultValue;

        String val = null;

        if(mCurrentLanguage!=null) {
            val = mCurrentLanguage.dictionary.getParsedString(key, (String) null);
        }

        if(val == null){
            if(rollbackLanguage != null) {
                val = rollbackLanguage.dictionary.getParsedString(key, (String) null);
            }

            if(val == null) {
                Timber.e("%s rollback failed..", key);
            } else {
                defaultValue = val;
            }
        } else {
            defaultValue = val;
        }

        // Replace |key| segments with their translations; "\|" escapes the separator
        StringBuilder nestedKeyBuilder = new StringBuilder();
        boolean nestedKeyFound = false;
        String sanitized = defaultValue;

        // Example: "Hi |name|, 5\|6" toggles on at the first bar, collects "name", and on the
        // closing bar replaces every "|name|" with translate("name"). The bar after the backslash
        // is skipped because only the previous character is checked for escaping. A bar that opens
        // a segment but is never closed leaves that text unchanged.
        for (int i = 0; i < defaultValue.length(); i++) {
            char c = defaultValue.charAt(i);
            boolean escaped = i > 0 && defaultValue.charAt(i-1) == '\\';
            if (c == KEY_NESTED_SEPARATOR && !escaped) {
                nestedKeyFound = !nestedKeyFound;
                if (!nestedKeyFound) {
                    String nestedKey = nestedKeyBuilder.toString();
                    nestedKeyBuilder = new StringBuilder();
                    sanitized = sanitized.replace(KEY_NESTED_SEPARATOR+nestedKey+KEY_NESTED_SEPARATOR, translate(nestedKey));
                }
            } else if(nestedKeyFound) {
                nestedKeyBuilder.append(c);
            }
        }

        // Runs after nested replacement so that escaped bars are never read as separators. Here
        // "\\" + '|' builds the two-character string \|.
        return sanitized.replace("\\" + KEY_NESTED_SEPARATOR, String.valueOf(KEY_NESTED_SEPARATOR));
    }

    public String translate(String key)
    {
        return translate(key, key);
    }

    public static String L(String key) {
        return JSLocalizer.sharedInstance().translate(key);
    }

    public static String L(String key, String defaultValue) {
        return JSLocalizer.sharedInstance().translate(key, defaultValue);
    }

    /**
     * Java's US locale always writes '.' as the decimal point, so every '.' can then be swapped.
     * For example, "%.2f" with "," and 3.5 gives "3.50", then "3,50". A bad format, or a null
     * separator, ends in the catch block and returns "".
     */
    public static String formatDecimal(String format, String decimalSeparator, Double value) {
        try {
            return String.format(Locale.US, format, value).replace(".", decimalSeparator);
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * The separator comes from translating "decimalSeparator". When no dictionary defines that
     * key, translate returns the key text itself.
     */
    public static String formatDecimal(String format, Double value) {
        return formatDecimal(format, L(KEY_DECIMAL_SEPARATOR), value);
    }

    /**
     * Returns the live list, so changes made by callers alter the registry directly.
     */
    public CopyOnWriteArrayList<Language> getLanguages() {
        return mLanguages;
    }

    public void setRollbackLanguage(Language rollbackLanguage) {
        this.rollbackLanguage = rollbackLanguage;
    }

    public Language getRollbackLanguage() {
        return rollbackLanguage;
    }

    /**
     * The new listener is called once right away with the current language, which may be null,
     * before it is registered.
     */
    public void addOnLanguageChangedDelegate(OnLanguageChangedDelegate delegate)
    {
        if(delegate == null)
        {
            return;
        }

        delegate.onLanguageChanged(mCurrentLanguage);
        onLanguageChangedDelegates.add(delegate);
    }

    public void removeOnLanguageChangedDelegate(OnLanguageChangedDelegate delegate)
    {
        onLanguageChangedDelegates.remove(delegate);
    }

    public void removeOnLanguageChangedDelegates()
    {
        onLanguageChangedDelegates.clear();
    }

    public static class Language extends JSJsonItem
    {
        public String shortName;
        public String fullName;
        public JSPreferences dictionary;
        public String filePath;

        public static String KEY_SHORTNAME = "short_name";
        public static String KEY_FULLNAME = "full_name";
        public static String KEY_FILEPATH = "file_path";


        public Language(JsonObject jsonObject)
        {
            super(jsonObject);
        }

        /**
         * The dictionary is built from the file at file_path, which is read through the cache
         * manager.
         */
        @Override
        public void setJsonObject(JsonObject jsonObject) {
            super.setJsonObject(jsonObject);
            shortName = JsonUtils.getString(jsonObject, KEY_SHORTNAME);
            fullName = JsonUtils.getString(jsonObject, KEY_FULLNAME);
            filePath = JsonUtils.getString(jsonObject, KEY_FILEPATH);
            dictionary = new JSPreferences(JSCacheManager.sharedInstance().readFileAsJsonObject(filePath));
        }

        /**
         * Each setter updates both the field and the backing JSON so that the two stay in step.
         */
        public void  setShortName(String value)
        {
            this.shortName = value;
            jsonObject.addProperty(KEY_SHORTNAME, shortName);
        }

        public void setFullName(String value)
        {
            this.fullName = value;
            jsonObject.addProperty(KEY_FULLNAME, fullName);
        }
        /**
         * After the dictionary is reloaded, a language that is current is set again so that
         * listeners see the new strings.
         */
        public void setFilePath(String value)
        {
            this.filePath = value;
            jsonObject.addProperty(KEY_FILEPATH, filePath);
            this.dictionary = new JSPreferences(JSCacheManager.sharedInstance().readFileAsJsonObject(filePath));
            if(JSLocalizer.sharedInstance().getCurrentLanguage() == this) {
                JSLocalizer.sharedInstance().setCurrentLanguage(this);
            }
        }
    }

    /**
     * Locale.getLanguage gives the lowercase language code of the default locale, such as "en".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
