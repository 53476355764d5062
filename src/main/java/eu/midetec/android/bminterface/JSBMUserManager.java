/*
 * Keeps the signed-in state of the app's single user and persists it. A lazily created singleton
 * owns one User; login and logout update that User, whose sign-in calls JSAPIBMLogin and notifies
 * its OnSignInOutDelegates. init registers the delegate that writes the outcome into the
 * preferences, passes the API key to JSBMResourceManager and forwards each event to the
 * AuthenticationDelegates. init must run before any preference getter or setter, because
 * sharedInstance leaves both preference fields null. Sign-in results arrive on the request's
 * worker thread, so both kinds of delegate are called off the caller's thread.
 */
package eu.midetec.android.bminterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.api.JSAPIBMLogin;
import eu.midetec.android.api.JSAPIBMLoginItem;
import eu.midetec.android.api.JSAPIBMPasswordRestore;
import eu.midetec.android.preferences.JSBMLocalPreferences;
import eu.midetec.android.preferences.JSBMUserPreferences;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.localization.JSLocalizer;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class JSBMUserManager {
    /**
     * Name of the older preferences file and the key inside it, read once by
     * compatibilityOldMideTecUser.
     */
    public static String OLD_BM_PREFERENCES_SUBSCRIPTION = "subscription";
    public static String OLD_BM_PREFERENCES_USER = "user";


    /**
     * Preference keys: user, password and the logged-in flag go to the user preferences, and the
     * rest go to the local preferences.
     */
    public static final String KEY_LOGGINED = "loginned";
    public static final String KEY_USER = "user";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_EXPIRESDATE = "expires_date";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_API_KEY = "api_key";


    /**
     * Holds the credentials and the last login reply for one user and passes sign-in events on to
     * its listeners.
     */
    public static class User {
        public boolean isLoggined;
        public String user;
        public String password;
        public String deviceId;
        public String uuid;
        public JSAPIBMLoginItem loginItem;
        public String apiKey;

        /**
         * Copy-on-write, so each loop works on a snapshot: listeners may be added or removed
         * during a callback, or from another thread, while the worker thread is notifying.
         */
        private CopyOnWriteArrayList<OnSignInOutDelegate> onSignInOutDelegates;

        public User() {
            loginItem = new JSAPIBMLoginItem(null);
            onSignInOutDelegates = new CopyOnWriteArrayList<>();
        }

        /**
         * Sends the current user, password, deviceId and uuid, so these fields must be set first,
         * as login does. The outcome arrives later on the request's worker thread.
         */
        public void signIn() {
            new JSAPIBMLogin().request(user, password, deviceId, uuid, new JSAPIDelegate() {
                @Override
                public void onResponse(JSJsonItem jsonItem) {
                    loginItem = (JSAPIBMLoginItem) jsonItem;

                    Timber.e("RESPONSE: %s", loginItem.response_code);

                    // A reply with response code 0 marks the user signed in and keeps its API key;
                    // a null or blank key is stored as null.
                    if (loginItem.success()) {
                        isLoggined = true;
                        if(loginItem.apiKey != null && !loginItem.apiKey.isBlank()) {
                            apiKey = loginItem.apiKey;
                        } else {
                            apiKey = null;
                        }
                        // expiresDate is the stored millisecond value times 1000 and is used only
                        // in the two log lines; the second line divides it back.
                        long expiresDate = loginItem.subscriptionExpiresDate * 1000;
                        Timber.e("EXPIRES DATE: " + expiresDate + " or: " + DateFormat.getDateTimeInstance().format(new Date(expiresDate)));
                        Timber.e("EXPIRES DATE: " + expiresDate / 1000 + " or: " + DateFormat.getDateTimeInstance().format(new Date(expiresDate / 1000)));

                        for (OnSignInOutDelegate onSignInOutDelegate : onSignInOutDelegates) {
                            onSignInOutDelegate.onSignIn();
                        }
                    } else {
                        // A non-zero code clears the state but still calls onSignIn, so listeners
                        // must tell success from rejection by isLoggined, not by which method ran.
                        isLoggined = false;
                        apiKey = null;

                        for (OnSignInOutDelegate onSignInOutDelegate : onSignInOutDelegates) {
                            onSignInOutDelegate.onSignIn();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    for (OnSignInOutDelegate onSignInOutDelegate : onSignInOutDelegates) {
                        onSignInOutDelegate.onFailure();
                    }
                }
            });

        }

        /**
         * Local only: no request is sent, the state is cleared and listeners get onSignOut on the
         * calling thread.
         */
        public void signOut() {
            isLoggined = false;
            apiKey = null;

            for (OnSignInOutDelegate onSignInOutDelegate : onSignInOutDelegates) {
                onSignInOutDelegate.onSignOut();
            }
        }

        public void addOnSignInOutDelegate(OnSignInOutDelegate delegate) {
            // Null is ignored; a delegate added twice is called twice.
            if (delegate == null) return;
            onSignInOutDelegates.add(delegate);
        }

        public void removeOnSignInOutDelegate(OnSignInOutDelegate delegate) {
            onSignInOutDelegates.remove(delegate);
        }

        public void removeOnSignInOutDelegates() {
            onSignInOutDelegates.clear();
        }

        public interface OnSignInOutDelegate {
            void onSignIn();

            void onSignOut();

            void onFailure();
        }
    }

    private static JSBMUserManager sharedInstance;

    /**
     * Synchronized so that two threads calling it first cannot create two instances; the User and
     * the listener list are created together with the instance.
     */
    public static synchronized JSBMUserManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new JSBMUserManager();
            sharedInstance.currentUser = new User();
            sharedInstance.authenticationDelegates = new CopyOnWriteArrayList<>();
        }
        return sharedInstance;
    }

    private User currentUser;
    private JSBMUserPreferences preferences;
    private JSBMLocalPreferences localPreferences;
    private CopyOnWriteArrayList<AuthenticationDelegate> authenticationDelegates;

    private JSBMUserManager() {
    }

    /**
     * Returns true only when a user name was copied from the older preferences file. Auto-login
     * runs only when the stored user and password are both non-empty and the last stored outcome
     * was signed in. A user who signed out has the flag set to false and is not logged in again.
     */
    public boolean init(Context context) {
        preferences = JSBMResourceManager.sharedInstance().getUserPreferences();
        localPreferences = JSBMResourceManager.sharedInstance().getLocalPreferences();

        // Every new main screen runs init again; one persisting delegate reports each sign-in once.
        currentUser.removeOnSignInOutDelegates();
        currentUser.addOnSignInOutDelegate(new User.OnSignInOutDelegate() {
            @Override
            public void onSignIn() {
                // Writes the flag, user, password, expiry and key after every reply, including
                // rejections, where the flag becomes false and the key null.
                JSBMUserManager.this.setWasLoggined(currentUser.isLoggined);
                JSBMUserManager.this.setUser(currentUser.user);
                JSBMUserManager.this.setPassword(currentUser.password);
                JSBMUserManager.this.setExpiresDate(currentUser.loginItem.subscriptionExpiresDate);
                JSBMUserManager.this.setUserApiKey(currentUser.apiKey);

                JSBMResourceManager.sharedInstance().setUserApiKey(currentUser.apiKey);

                for (AuthenticationDelegate authenticationDelegate : authenticationDelegates) {
                    authenticationDelegate.onLogin(currentUser);
                }
            }

            @Override
            public void onSignOut() {
                // Only the flag is cleared; user and password stay stored, so init will not
                // auto-login but the credentials remain available.
                JSBMUserManager.this.setWasLoggined(false);

                JSBMResourceManager.sharedInstance().setUserApiKey(null);

                for (AuthenticationDelegate authenticationDelegate : authenticationDelegates) {
                    authenticationDelegate.onLogout(currentUser);
                }
            }

            @Override
            public void onFailure() {
                // A failed request clears the key in the resource manager but leaves the stored
                // preferences as they are.
                JSBMResourceManager.sharedInstance().setUserApiKey(null);
                for (AuthenticationDelegate authenticationDelegate : authenticationDelegates) {
                    authenticationDelegate.onFailure(currentUser);
                }
            }
        });

        // Device id and uuid are set before the auto-login below because signIn sends them.
        currentUser.deviceId = getDeviceId(context);
        currentUser.uuid = getUUID();

        Log.d("******login", "eviceId = " + currentUser.deviceId + "uuid = " + currentUser.uuid);

        String user = getUser();
        String password = getPassword();

        // getUser and getPassword default to an empty string, so missing values skip auto-login.
        if (!user.isEmpty() && !password.isEmpty()) {
            if (getWasLoggined()) {
                JSBMUserManager.this.login(getUser(), getPassword());
            }
        }

        return compatibilityOldMideTecUser(context);
    }

    public void register() {

    }

    /**
     * On the first run only, copies the user name from the older preferences file into KEY_USER.
     * Password and logged-in flag are not copied, so no auto-login follows from it.
     */
    private boolean compatibilityOldMideTecUser(Context context) {
        if (localPreferences.isFirstRun()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(OLD_BM_PREFERENCES_SUBSCRIPTION, Context.MODE_PRIVATE);
            String user = sharedPreferences.getString(OLD_BM_PREFERENCES_USER, null);
            if (user != null) {
                preferences.put(KEY_USER, user).push();
                return true;
            }
        }
        return false;
    }

    public void login(String user, String password) {
        currentUser.user = user;
        currentUser.password = password;
        currentUser.signIn();
    }

    public void logout() {

        currentUser.signOut();
    }

    public void restorePassword(String user, final JSAPIDelegate delegate) {
        JSAPIBMPasswordRestore request = new JSAPIBMPasswordRestore();
        JSLocalizer.Language language = JSLocalizer.sharedInstance().getCurrentLanguage();
        // "lv" is used when the localizer has no current language.
        String languageName = "lv";
        if (language != null) {
            languageName = language.shortName;
        }
        // The user argument is passed as the email parameter, so it is hashed as an email before
        // sending.
        request.request(user, languageName, delegate);
    }

    public interface OnRequestedPasswordChangeDelegate {
        void onRequestedPasswordChange();
    }

    public interface AuthenticationDelegate {

        void onLogin(User u);

        void onLogout(User u);

        void onFailure(User u);
    }

    public User getCurrentUser() {
        return this.currentUser;
    }

    public void setWasLoggined(boolean is) {
        preferences.put(KEY_LOGGINED, is).push();
    }

    public boolean getWasLoggined() {
        return preferences.getBoolean(KEY_LOGGINED, false);
    }

    public void setUser(String user) {
        preferences.put(KEY_USER, user).push();
    }

    public String getUser() {
        return preferences.getString(KEY_USER, "");
    }

    public void setPassword(String password) {
        preferences.put(KEY_PASSWORD, password).push();
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public void setExpiresDate(long millis) {
        localPreferences.put(KEY_EXPIRESDATE, millis).push();
    }

    /**
     * Milliseconds, as converted in JSAPIBMLoginItem; 0 when nothing was ever stored.
     */
    public long getExpiresDate() {
        return localPreferences.getLong(KEY_EXPIRESDATE, 0);
    }

    public void setUserApiKey(String apiKey) {
        localPreferences.put(KEY_API_KEY, apiKey).push();
    }

    public String getUserApiKey() {
        return localPreferences.getString(KEY_API_KEY, null);
    }

    /**
     * A device id stored under KEY_DEVICE_ID takes precedence over the system ANDROID_ID.
     */
    public String getDeviceId(Context context) {
        String default_device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return localPreferences.getString(KEY_DEVICE_ID, default_device_id);
    }


    /**
     * A fresh random UUID is generated on every call and returned only when nothing is stored
     * under KEY_UUID. It is not saved here, so without a stored value each call gives a different
     * result.
     */
    public String getUUID() {
        String uuid = UUID.randomUUID().toString();
        return localPreferences.getString(KEY_UUID, uuid);
    }

    public void addOnAuthenticationDelegate(AuthenticationDelegate delegate) {
        // Null is ignored; duplicates are kept and notified twice.
        if (delegate == null) return;
        authenticationDelegates.add(delegate);
    }

    public void removeOnAuthenticationDelegate(AuthenticationDelegate delegate) {
        authenticationDelegates.remove(delegate);
    }

    public void removeOnAuthenticationDelegates() {
        authenticationDelegates.clear();
    }

    public static boolean validateEmail(String email)
    {
        // Null or whitespace-only input is rejected before the pattern is applied.
        if (email == null || email.trim().length() == 0) return false;

        // The whole string must match Android's email pattern, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean validateUsername(String username) {
        if (username == null || username.trim().length() == 0) return false;

        // Requires one or more ASCII letters, digits, underscores or hyphens: "john_doe-1" passes,
        // while "john.doe" and "john doe" fail.
        return username.matches("[A-Z0-9a-z_-]+");
    }

}
