/*
 * Manages the user's account and subscription: the sign-in, sign-up and sign-out dialogs, the
 * expiry display, and in-app purchases through the platform billing service. Account forms are
 * checked locally, then sent as POST maps through the SubscriptionManager singleton with response
 * handlers built around this activity. refreshSubscriptionView rebuilds the screen from the
 * manager's username and expiry after any change to them. Purchases need the billing service bound
 * in onCreate: an item already owned is resent for renewal, otherwise the buy flow starts and its
 * result comes back in onActivityResult. Dialogs are keyed by integer ids: -1 error, 0 progress, 1
 * sign-in, 2 sign-up and 99 sign-out.
 */
package eu.midetec.android.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import eu.midetec.android.R;
import eu.midetec.android.base.BaseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionActivity extends BaseActivity {
    /**
     * purchase treats null as unsupported, and onDestroy unbinds only when this is set.
     */
    IInAppBillingService billingService;
    /**
     * The same instance is bound in onCreate and must be the one passed to unbindService.
     */
    private ServiceConnection billingConnection = new BillingServiceConnection(this);

    /**
     * Takes the open sign-in dialog, whose fields are read by view id.
     */
    static void submitSignIn(SubscriptionActivity activity, AlertDialog dialog) {
        EditText usernameInput = (EditText)dialog.findViewById(R.id.username);
        EditText passwordInput = (EditText)dialog.findViewById(R.id.password);
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The user may sign in with either an e-mail or a user name
        if (!isValidEmail(username) && !isValidUsername(username)) {
            // An invalid name keeps the dialog open, focuses the field and shows a toast; the
            // password is checked only after the name passes.
            usernameInput.requestFocus();
            Toast.makeText(activity, R.string.account_form_invalid_username_email, Toast.LENGTH_SHORT).show();
        } else if (password != null && password.length() != 0) {
            // The form closes and the progress dialog (id 0) shows before the request is sent.
            dialog.dismiss();
            activity.showDialog(0);
            SubscriptionManager subman = SubscriptionManager.getInstance(activity);
            SignInResponseHandler responseHandler = new SignInResponseHandler(activity);

            Map postData = new HashMap(5);
            postData.put("request_type", "auth");
            postData.put("user", username);
            postData.put("password", password);

            // The server's reply goes to SignInResponseHandler, which holds this activity.
            subman.request(postData, responseHandler, new RequestCallback(subman));
        } else {
            passwordInput.requestFocus();
            Toast.makeText(activity, R.string.account_form_invalid_password, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the error dialog (id -1); the bundle carries its title and message and the value
     * "next", which onPrepareDialog hands to the DismissListener.
     */
    static void showError(SubscriptionActivity activity, String error, int title, int next) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("error", error);
        args.putInt("next", next);
        activity.showDialog(-1, args);
    }

    /**
     * Clears the stored account locally and saves it, with no server request, and stamps
     * lastUpdated with the current time.
     */
    static void signOut(SubscriptionActivity activity) {
        SubscriptionManager subman = SubscriptionManager.getInstance(activity);
        subman.username = null;
        subman.expiry = null;
        subman.authenticated = false;
        subman.lastUpdated = new Date();
        subman.save();
        activity.refreshSubscriptionView();
    }

    /**
     * Applies the same checks as sign-in, plus an optional e-mail and a password confirmation that
     * must match.
     */
    static void submitSignUp(SubscriptionActivity activity, AlertDialog dialog) {
        EditText emailInput = (EditText)dialog.findViewById(R.id.email);
        EditText usernameInput = (EditText)dialog.findViewById(R.id.username);
        EditText passwordInput = (EditText)dialog.findViewById(R.id.password);
        EditText confirmInput = (EditText)dialog.findViewById(R.id.password_confirm);
        String email = emailInput.getText().toString();
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        // At least one of e-mail and user name is required
        if (email != null && email.length() != 0 || username != null && username.length() != 0) {
            // An e-mail is checked only when one is given, and a user name likewise, so either may
            // be blank; for example a blank e-mail with the user name "map_user" goes on to the
            // password check.
            if (email != null && email.length() > 0 && !isValidEmail(email)) {
                emailInput.requestFocus();
                Toast.makeText(activity, R.string.account_form_invalid_email, Toast.LENGTH_SHORT).show();
            } else if (username != null && username.length() > 0 && !isValidUsername(username)) {
                usernameInput.requestFocus();
                Toast.makeText(activity, R.string.account_form_invalid_username, Toast.LENGTH_SHORT).show();
            } else if (password != null && password.length() != 0) {
                // String.equals compares exactly, so any difference in case or whitespace fails
                // the confirmation.
                if (!password.equals(confirm)) {
                    passwordInput.requestFocus();
                    Toast.makeText(activity, R.string.account_form_invalid_password_confirm, Toast.LENGTH_SHORT)
                        .show();
                } else {
                    dialog.dismiss();
                    activity.showDialog(0);
                    SubscriptionManager subman = SubscriptionManager.getInstance(activity);
                    SignUpResponseHandler responseHandler = new SignUpResponseHandler(activity);

                    Map postData = new HashMap(5);
                    postData.put("request_type", "signup");
                    // Both keys are always sent, so a blank field goes to the server as an empty
                    // string.
                    postData.put("username", username);
                    postData.put("email", email);
                    postData.put("password", password);

                    subman.request(postData, responseHandler, new RequestCallback(subman));
                }
            } else {
                passwordInput.requestFocus();
                Toast.makeText(activity, R.string.account_form_invalid_password, Toast.LENGTH_SHORT).show();
            }
        } else {
            usernameInput.requestFocus();
            Toast.makeText(activity, R.string.account_form_invalid_username_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whitespace-only input fails, and otherwise the platform e-mail pattern must match the whole
     * string.
     */
    static boolean isValidEmail(String email) {
        return email != null && email.trim().length() != 0
            && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Only ASCII letters, digits, underscore and hyphen are allowed, at least one of them; "ab-c"
     * passes and "a b" fails.
     */
    static boolean isValidUsername(String username) {
        return username != null && username.trim().length() != 0
            && username.matches("[A-Z0-9a-z_-]+");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription);
        refreshSubscriptionView();

        // Launch a sign-in / sign-up dialog
        int id = getIntent().getIntExtra("EXTRA_ID", 0);
        // Any non-zero id also shows the go-to-map button, which simply finishes this screen.
        if (id != 0)
            findViewById(R.id.btn_go_to_map).setVisibility(View.VISIBLE);
        if (id == R.id.account_sign_in)
            showDialog(1);
        else if (id == R.id.account_sign_up)
            showDialog(2);

        // The explicit package makes the intent bind only that app's billing service; binding is
        // asynchronous, so billingService can still be null when a purchase button is pressed.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService is called only when the service was set.
        if (billingService != null)
            unbindService(billingConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.subscription, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while no user is signed in means the menu is not shown.
        return SubscriptionManager.getInstance(this).username != null
            && super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            onBackPressed();
        else if (id == R.id.account_sign_out)
            showDialog(99);
        return false;
    }

    /**
     * Rebuilds the account and subscription sections from the manager's expiry and username, and
     * must be called after any change to them.
     */
    final void refreshSubscriptionView() {
        boolean showSubscribe = false;
        Date expires = SubscriptionManager.getInstance(this).expiry;
        View subscription = findViewById(R.id.subscription_section);

        // With no expiry the subscription section is hidden and the subscribe title offers a first
        // subscription.
        if (expires == null) {
            subscription.setVisibility(View.GONE);
            showSubscribe = true;
            ((TextView)findViewById(R.id.subscribe_section_title))
                .setText(R.string.subscription_subscribe);
        } else {
            subscription.setVisibility(View.VISIBLE);
            TextView expiresLabel = (TextView)findViewById(R.id.subscription_expires_label);
            TextView expiresValue = (TextView)findViewById(R.id.subscription_expires);

            long diff;
            String expiresText;

            Date now = new Date();
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            String expiryDate = dateFormat.format(expires);

            // A past expiry shows its date under the expired label and offers renewal.
            if (expires.before(now)) {
                expiresLabel.setText(R.string.subscription_expired);
                expiresText = expiryDate;
                expiresValue.setText(expiresText);
                showSubscribe = true;
            } else {
                expiresLabel.setText(R.string.subscription_expires);
                // Hours left until expiry
                diff = (expires.getTime() - now.getTime()) / (1000 * 60 * 60);

                // Under 24 hours shows today or tomorrow plus the time; for example an expiry at
                // 09:00 seen at 20:00 the day before is 13 hours away and shows tomorrow with
                // 09:00.
                if (diff < 24) {
                    String expiryTime = android.text.format.DateFormat.getTimeFormat(this).format(expires);

                    String todayDate = dateFormat.format(now);
                    boolean today = todayDate.equals(expiryDate);
                    expiresText = (today ? getText(R.string.today) : getText(R.string.tomorrow)).toString();

                    expiresText += " " + expiryTime;
                } else {
                    // Integer division truncates, so 50 hours gives 2 days and 749 hours gives 31
                    // days.
                    diff /= 24;

                    // More than 30 days shows the plain date, while 30 or fewer shows a day count;
                    // renewal is offered from 7 days down, so 10 days shows a count without it.
                    if (diff > 30)
                        expiresText = expiryDate;
                    else {
                        expiresText =
                            getResources().getString(diff == 21 ?
                                                     R.string.subscription_in_day :
                                                     R.string.subscription_in_days,
                                                     diff);
                        showSubscribe = diff <= 7;
                    }
                }

                expiresValue.setText(expiresText);
            }

            // The renew title covers both expired and soon-expiring subscriptions.
            if (showSubscribe)
                ((TextView)findViewById(R.id.subscribe_section_title))
                    .setText(R.string.subscription_renew);
        }

        // The subscribe section is shown only to a signed-in user, whatever the expiry.
        showSubscribe &= SubscriptionManager.getInstance(this).username != null;
        findViewById(R.id.subscribe_section).setVisibility(showSubscribe ? View.VISIBLE : View.GONE);

        TextView accountUser = (TextView)findViewById(R.id.account_user);
        View authButtons = findViewById(R.id.auth_buttons);
        String username = SubscriptionManager.getInstance(this).username;
        if (username == null) {
            accountUser.setVisibility(View.GONE);
            authButtons.setVisibility(View.VISIBLE);
        } else {
            accountUser.setVisibility(View.VISIBLE);
            accountUser.setText(username);
            authButtons.setVisibility(View.GONE);
        }

        // From API 11 the menu is rebuilt, so onPrepareOptionsMenu sees the new sign-in state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            invalidateOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // showDialog reuses the dialog built here on later calls, which is why onPrepareDialog
        // sets its title and message again each time.
        if (id == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.ok, null);
            builder.setTitle(args.getInt("title"));
            builder.setMessage(args.getString("error"));
            return builder.create();
        } else if (id == 0) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getText(R.string.please_wait));
            // Not cancelable, so it stays up until code dismisses it.
            progress.setCancelable(false);
            return progress;
        } else if (id == 1) {
            AccountDialog dialog = new AccountDialog(this, this, R.layout.account_dialog_sign_in);
            dialog.setTitle(R.string.account_sign_in);
            dialog.buttonListener = new SignInButtonListener(this);
            return dialog;
        } else if (id == 2) {
            AccountDialog dialog = new AccountDialog(this, this, R.layout.account_dialog_sign_up);
            dialog.setTitle(R.string.account_sign_up);
            dialog.buttonListener = new SignUpButtonListener(this);
            return dialog;
        } else if (id == 99) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.account_sign_out);
            builder.setMessage(R.string.account_sign_out_message);
            builder.setPositiveButton(R.string.account_sign_out, new SignOutListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == -1) {
            int next = args.getInt("next");
            AlertDialog alert = (AlertDialog)dialog;

            alert.setTitle(args.getInt("title"));
            alert.setMessage(args.getString("error"));
            // A new dismiss listener each time carries the next value of this showing.
            alert.setOnDismissListener(new DismissListener(this, next));
        } else
            super.onPrepareDialog(id, dialog, args);
    }

    public void handleSignIn(View v) {
        showDialog(1);
    }

    public void handleSignUp(View v) {
        showDialog(2);
    }

    public void handleGoToMap(View v) {
        finish();
    }

    public void handleSubscribe(View v) {
        // Uses the fixed "android.test.purchased" id rather than one of the subscription ids
        // below.
        purchase("android.test.purchased");
    }

    public void handleSubscribe1M(View v) {
        purchase("subscription1m");
    }

    public void handleSubscribe3M(View v) {
        purchase("subscription3m");
    }

    public void handleSubscribe6M(View v) {
        purchase("subscription6m");
    }

    public void handleSubscribe1Y(View v) {
        purchase("subscription1y");
    }

    private void purchase(String sku) {
        try {
            // A missing service or a non-zero first reply from it shows "Not supported" and ends
            // the method before the progress dialog appears.
            if (billingService == null || billingService.a(3, getPackageName(), "inapp") != 0) {
                Toast.makeText(this, "Not supported", Toast.LENGTH_LONG).show();
                return;
            }

            // The progress dialog stays up through the purchase; onActivityResult dismisses it
            // when the buy flow does not succeed.
            showDialog(0);
            Bundle inventory = billingService.a(3, getPackageName(), "inapp", (String) null);

            // With code 0 the bundle lists owned items, and index i of ownedSkus matches index i
            // of the data and signature lists.
            if (inventory.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> ownedSkus = inventory.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                boolean purchased = false;

                // An already owned item is only submitted again
                for (int i = 0; i < ownedSkus.size(); i++) {
                    if (sku.equals(ownedSkus.get(i))) {
                        ArrayList<String> purchaseData = inventory.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = inventory.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        submitPurchase(purchaseData.get(i),
                                       signatures == null ? null : signatures.get(i));
                        purchased = true;
                        break;
                    }
                }

                // An owned item skips the buy flow; when it is not owned, or the listing failed,
                // the buy flow starts.
                if (purchased)
                    return;
            }

            Bundle buyIntent = billingService.a(3, getPackageName(), sku, "inapp", null);
            PendingIntent pendingIntent = (PendingIntent) buyIntent.getParcelable("BUY_INTENT");
            // Request code 1001 ties the reply to onActivityResult, which ignores every other
            // code.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                                       new Intent(), 0, 0, 0);
        } catch (Throwable th) {
            // Any failure here, a null bundle or intent among them, is only logged.
            Log.e("Subscription", th.getMessage(), th);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1001)
            return;

        // On success the receipt and signature from the buy flow go to the server; a cancel or
        // error only closes the progress dialog.
        if (resultCode == Activity.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            submitPurchase(purchaseData, purchaseSignature);
        } else
            dismissDialog(0);
    }

    /**
     * Sends the receipt and signature, with the current username, as a renewal request;
     * RenewResponseHandler is also given the receipt.
     */
    private void submitPurchase(String purchaseData, String purchaseSignature) {
        SubscriptionManager subman = SubscriptionManager.getInstance(this);
        RenewResponseHandler responseHandler = new RenewResponseHandler(this, purchaseData);

        Map postData = new HashMap(5);
        postData.put("request_type", "renew_subscription");
        postData.put("user", subman.username);
        postData.put("receipt", purchaseData);
        postData.put("signature", purchaseSignature);

        subman.request(postData, responseHandler, new RequestCallback(subman));
    }
}
