/*
 * Keeps the app's premium state in one shared instance, combining four sources: a global settings
 * flag, an owned subscription fetched through the billing library, a forced-premium expiry time
 * and a 24-hour session granted by a Dpd login. init must run first: it creates the lists and the
 * billing client, and once the connection is set up it loads product details for the single
 * subscription and the current purchases. Purchase flows pick a base plan or its trial offer from
 * the cached product details and launch the billing screen. Registered delegates receive the
 * combined premium state whenever purchases are refreshed or a cached expiry flag flips.
 */
package eu.midetec.android.usertypes;

import static eu.midetec.engine.localization.JSLocalizer.L;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.Mapbox;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.api.JSAPIDpdLogin;
import eu.midetec.android.api.JSAPIDpdLoginItem;
import eu.midetec.android.databinding.DialogSubOffersBinding;
import eu.midetec.android.fragments.adapters.SubscriptionArrayAdapter;
import eu.midetec.android.preferences.JSBMLocalPreferences;
import eu.midetec.android.preferences.JSBMSettings;
import eu.midetec.engine.api.JSAPIDelegate;
import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class JSBMUserTypeManager {

    /**
     * Subscription id
     */
    public static final String SUBSCRIPTION_PREMIUM = "subscription_v3_premium1_1year";

    /**
     * Base plan id for the yearly plan of the SUBSCRIPTION_PREMIUM subscription.
     */
    public static final String SUBSCRIPTION_PREMIUM_BASE_PLAN = "p1y";

    /**
     * Base plan id for the quarterly plan of the SUBSCRIPTION_PREMIUM subscription.
     */
    public static final String SUBSCRIPTION_PREMIUM_QUARTER_PLAN = "p3m";

    /**
     * Offer id for the free trial of the SUBSCRIPTION_PREMIUM subscription.
     */
    public static final String SUBSCRIPTION_PREMIUM_OFFER_TRIAL = "freetrial";

    /**
     * Receives the full isPremium() result, not just the source that changed.
     */
    public interface OnPremiumChangedDelegate {
        void onPremiumChanged(boolean isEnabled);
    }

    /**
     * Created lazily by sharedInstance(); its fields stay null until init(Context) is called.
     */
    private static JSBMUserTypeManager sharedInstance;
    private BillingClient mBillingClient;
    /**
     * These are CopyOnWriteArrayList, so a loop that is already iterating keeps its snapshot while
     * a billing callback clears and refills the contents.
     */
    private CopyOnWriteArrayList<ProductDetails> productDetailsList;
    private CopyOnWriteArrayList<Purchase> purchases;
    private CopyOnWriteArrayList<OnPremiumChangedDelegate> onPremiumChangedDelegates;
    private String packageName;
    private JSBMLocalPreferences localPreferences;
    /**
     * forcePremium and isDpdUser hold the last result of their expiry checks, so a notification
     * goes out only when that result flips.
     */
    private boolean forcePremium;
    private long forcePremiumExpiresDate;
    private boolean isDpdUser;
    public static final String KEY_DPD_EXPIRESDATE = "dpd_expires_date";
    public static final String KEY_DPD_USERID = "dpd_user_id";
    /**
     * Epoch milliseconds; it stays 0 before any login or restore and after logoutDpd, and any
     * current time is later than 0.
     */
    private long dpdSessionExpiresDate;
    private String dpdUserId;

    
    /**
     * Writes through the preferences object and pushes right away, so tryRestoreDpdUser can read
     * the value after a restart.
     */
    public void setDpdExpiresDate(long value) {
        this.localPreferences.put(KEY_DPD_EXPIRESDATE, value).push();
    }

    public long getDpdExpiresDate() {
        return this.localPreferences.getLong(KEY_DPD_EXPIRESDATE, 0);
    }   
    public void setDpdUserId(String value) {
        this.localPreferences.put(KEY_DPD_USERID, value).push();
    }

    public String getDpdUserId() {
        return this.localPreferences.getString(KEY_DPD_USERID, "");
    }

    /**
     * Indexed by menu position: 0 marks an entry hidden while a Dpd session is active, 1 a visible
     * one. adjustMenuPositionForVisibility walks this table.
     */
    public static final int[] MENU_VISIBILITY_DPD = new int[] {
      0, 1, 1, 1, 1, 1, 0, 1, 1
    };
	
    private JSBMUserTypeManager() {
    }

    public static JSBMUserTypeManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new JSBMUserTypeManager();
        }
        return sharedInstance;
    }

    /**
     * Must be called before any other member is used, since the lists, preferences and billing
     * client are created here. Product details and purchases arrive asynchronously after the
     * connection is set up, so right after init the lookups return null and isPremiumPurchased()
     * is false.
     */
    public void init(Context context) {
        this.packageName = context.getPackageName();
        this.productDetailsList = new CopyOnWriteArrayList<>();
        this.purchases = new CopyOnWriteArrayList<>();
        this.onPremiumChangedDelegates = new CopyOnWriteArrayList<>();
        localPreferences = JSBMResourceManager.sharedInstance().getLocalPreferences();

        // The purchases-updated listener only logs; the cached purchase list changes only through
        // requestUpdatedPurchases.
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Timber.e("PURCHASED!!!!!");
                if (purchases != null) {
                    Timber.e("OUR PR: PURCHASES UPDATED!");
                    for (Purchase p : purchases) {
                        Timber.e("PURCHASE UPDATE OF: %s at %d", p.getSkus().toString(), p.getPurchaseTime());
                    }
                    Timber.e("OUR PR: ------");
                }
            }
        }).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Nothing is queried unless setup succeeds, and in that case both lists stay
                // empty.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)  {

                    List<QueryProductDetailsParams.Product> productList = List.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(SUBSCRIPTION_PREMIUM)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    ProductDetailsResponseListener productDetailsResponseListener = (billingResult1, productDetailsList) -> {
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails productDetail : productDetailsList) {
                                Timber.e("DETAILS: %s", productDetail.getProductId());
                            }
                            // The cached details are replaced as a whole on each successful query;
                            // a failed query keeps the previous contents.
                            JSBMUserTypeManager.this.productDetailsList.clear();
                            JSBMUserTypeManager.this.productDetailsList.addAll(productDetailsList);
                        }
                    };
                    mBillingClient.queryProductDetailsAsync(params, productDetailsResponseListener);

                    requestUpdatedPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asynchronous: the cached purchases change only when the callback reports OK, and a failed
     * query leaves them untouched.
     */
    public void requestUpdatedPurchases() {
        Timber.e("requestUpdatedPurchases()");
        String productType;
        productType = BillingClient.ProductType.SUBS;
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        updatePurchases(list); // lists of active purchases and subs
                    }
                }
        );
    }

    /**
     * Replaces the cache with the given list (null becomes empty) and notifies delegates with the
     * new premium state. Only then does it acknowledge each purchase that is not yet acknowledged.
     */
    private void updatePurchases(List<Purchase> list) {
        purchases.clear();
        if (list != null) {
            purchases.addAll(list);
        }
        notifyPremium();

        for (Purchase purchase : purchases) {
            Timber.e("JSON %s", purchase.getOriginalJson());
            Timber.e("PURCHASE OF: %s at %d + ", purchase.getSkus().toString(), purchase.getPurchaseTime());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                });
            }

        }
    }

    /**
     * Linear search by product id over the cached details; returns null when the details have not
     * loaded or the id is absent.
     */
    public ProductDetails getProductDetails(String productId) {
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }

    /**
     * Matches offer id and base plan id together; Objects.equals lets a null offer id match
     * entries that have no offer id.
     */
    public SubscriptionOfferDetails getSubscriptionOfferDetails(ProductDetails productDetails, String offerId, String basePlanId) {
        if (productDetails == null) {
            return null;
        }

        List<SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList == null) {
            return null;
        }

        for (SubscriptionOfferDetails subscriptionOfferDetails : offerDetailsList) {
            if (Objects.equals(subscriptionOfferDetails.getOfferId(), offerId) && Objects.equals(subscriptionOfferDetails.getBasePlanId(), basePlanId)) {
                return subscriptionOfferDetails;
            }
        }

        return null;
    }

    /**
     * Returns the first entry, in the library's list order, whose base plan id matches, whatever
     * its offer id is.
     */
    public SubscriptionOfferDetails getSubscriptionBasePlanDetails(
            ProductDetails productDetails,
            String basePlanId) {

        if (productDetails == null) {
            return null;
        }

        List<SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList == null) {
            return null;
        }

        for (SubscriptionOfferDetails subscriptionOfferDetails : offerDetailsList) {
            if (Objects.equals(subscriptionOfferDetails.getBasePlanId(), basePlanId)) {
                return subscriptionOfferDetails;
            }
        }

        return null;
    }

    /**
     * The refresh started here completes later, so the ownership check below reads the purchases
     * cached before this call. With a premium purchase cached, the store's subscription page for
     * this package and product opens; otherwise the plan choice dialog is shown.
     */
    public void openSubscriptionsManagerOrRequestPurchase(Activity activity) {
        requestUpdatedPurchases();

        Purchase purchaseDetails = getPurchaseDetails(SUBSCRIPTION_PREMIUM);
        if (purchaseDetails != null) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?package=" + packageName + "&sku=" + SUBSCRIPTION_PREMIUM));
            activity.startActivity(myIntent);

            return;
        }

        showPlanChoiceDialog(activity);
    }

    /**
     * Builds one row per plan found: yearly first, then quarterly, so with both present the yearly
     * plan is row 0 and the quarterly plan is row 1. With no details loaded both lookups return
     * null, and the dialog shows only its texts and the back button.
     */
    protected void showPlanChoiceDialog(Activity activity) {
        ProductDetails productDetails = getProductDetails(SUBSCRIPTION_PREMIUM);
        SubscriptionOfferDetails y1 = getSubscriptionBasePlanDetails(productDetails, SUBSCRIPTION_PREMIUM_BASE_PLAN);
        SubscriptionOfferDetails m3 = getSubscriptionBasePlanDetails(productDetails, SUBSCRIPTION_PREMIUM_QUARTER_PLAN);

        ArrayList<SubscriptionArrayAdapter.ProductOffer> productOffers = new ArrayList<>();


        if (y1 != null && productDetailsList != null) {

            productOffers.add(
                    new SubscriptionArrayAdapter.ProductOffer(
                            L("subscription_offer_p1y"),
                            L("subscription_moreCostEffective"),
                            productDetails,
                            y1));
        }

        if (m3 != null && productDetailsList != null) {

            productOffers.add(
                    new SubscriptionArrayAdapter.ProductOffer(
                            L("subscription_offer_p3m"),
                            null,
                            productDetails,
                            m3));
        }

        SubscriptionArrayAdapter adapter = new SubscriptionArrayAdapter(activity, 0, productOffers);

        DialogSubOffersBinding binding = DialogSubOffersBinding.inflate(activity.getLayoutInflater());
        binding.subTitle.setText(L("subscription_planChoice_title"));
        binding.subDescription.setText(L("subscription_planChoice_description"));

        // Rows are built directly from the adapter and added to the container, so each row gets
        // its own click listener instead of a list selection handler.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, binding.offersList);
            int finalI = i;
            view.setOnClickListener(v -> {
                String basePlan = SUBSCRIPTION_PREMIUM_BASE_PLAN;
                // Row index 1 requests the quarterly plan; any other index requests the yearly
                // plan.
                if (finalI == 1) {
                    basePlan = SUBSCRIPTION_PREMIUM_QUARTER_PLAN;
                }
                requestPremiumPurchase(activity, basePlan);
            });

            binding.offersList.addView(view);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
        .setView(binding.getRoot())
        .setNegativeButton(L("subscription_planChoice_back"), (dialog, which) -> dialog.cancel())
        .create();
        alertDialog.show();
    }

    /**
     * Prefers the trial offer on the chosen base plan. For example, basePlan p3m first looks for
     * offer freetrial on p3m, then falls back to the first entry on p3m. Nothing is launched when
     * neither exists, which includes the case where details are not yet loaded.
     */
    public void requestPremiumPurchase(Activity activity, String basePlan) {
        ProductDetails productDetails = getProductDetails(SUBSCRIPTION_PREMIUM);
        SubscriptionOfferDetails offerDetails = getSubscriptionOfferDetails(productDetails, SUBSCRIPTION_PREMIUM_OFFER_TRIAL, basePlan);
        if (offerDetails == null) {
            // If no ongoing or not-yet-obtained offers are relevant for the product's baseplan,
            // try to get an offer token from the baseplan's details.
            offerDetails = getSubscriptionBasePlanDetails(productDetails, basePlan);
            if (offerDetails == null) {
                // neither the offer nor the base plan details were found
                return;
            }
        }

        String offerToken = offerDetails.getOfferToken();
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).setOfferToken(offerToken)
                        .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(productDetailsParams))
                .build();
        mBillingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Returns the first cached purchase that lists the product id among its products, or null.
     */
    public Purchase getPurchaseDetails(String productId) {
        for (Purchase purchase : purchases) {
            for (String pId : purchase.getProducts()) {
                if (pId.equals(productId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * The || chain stops at the first true source. The forced and Dpd checks can flip their cached
     * flags and notify delegates, and they run only when the earlier sources are false.
     */
    public boolean isPremium() {
        return isPremiumForAll() || isPremiumPurchased() || isPremiumForced() || isDpd();
    }
    
    public boolean isPremiumPurchased() {
        return getPurchaseDetails(SUBSCRIPTION_PREMIUM) != null;
    }

    public boolean isPremiumForced() {
        return checkForcePremiumExpiresDate();
    }
    public boolean isDpd() {
        return checkDpdSessionExpiresDate();
    }

    public boolean isPremiumForAll() {
        return JSBMResourceManager.sharedInstance().getSettings().premiumForAll;
    }

    /**
     * The Calendar time zone does not affect getTime().getTime(), which is epoch milliseconds. The
     * flag is updated before notifyPremium, so when delegates call isPremium() again this check
     * sees the new flag and does not notify a second time.
     */
    private boolean checkForcePremiumExpiresDate() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long currentDate = cal.getTime().getTime();
   
        if (forcePremiumExpiresDate > currentDate) {
            if (!forcePremium) {
                forcePremium = true;
                notifyPremium();
            }
            return true;
        } else {
            if (forcePremium) {
                forcePremium = false;
                notifyPremium();
            }
            return false;
        }
    }

    /**
     * The expiry is exclusive: a stored time equal to the current millisecond already counts as
     * expired.
     */
    private boolean checkDpdSessionExpiresDate() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long currentDate = cal.getTime().getTime();
   
        if (dpdSessionExpiresDate > currentDate) {
            if (!isDpdUser) {
                isDpdUser = true;
                notifyPremium();
            }
            return true;
        } else {
            if (isDpdUser) {
                isDpdUser = false;
                notifyPremium();
            }
            return false;
        }
    }

    /**
     * Delegates are notified at least once here: the check notifies if the flag flips, and the
     * unconditional call notifies again.
     */
    public void setForcePremiumExpiresDate(long date) {
        this.forcePremiumExpiresDate = date;
        checkForcePremiumExpiresDate();
        notifyPremium();
    }

    /**
     * Reads purchaseDate from the purchase's raw JSON. Returns 0 when no premium purchase is
     * cached, the JSON does not parse, or the field is missing.
     */
    public long getPremiumPurchaseDate() {
        Purchase purchaseDetails = getPurchaseDetails(SUBSCRIPTION_PREMIUM);
        if (purchaseDetails == null) {
            return 0;
        }
        Timber.e(purchaseDetails.getOriginalJson());
        JsonObject purchaseJson = JsonUtils.stringToJsonObject(purchaseDetails.getOriginalJson());
        if (purchaseJson == null) {
            return 0;
        }
        if (purchaseJson.has("purchaseDate")) {
            return purchaseJson.get("purchaseDate").getAsLong();
        }
        return 0;
    }

    public long getForcePremiumExpiresDate() {
        return this.forcePremiumExpiresDate;
    }

    /**
     * Calls the delegate with the current state before adding it, so it starts in sync; null is
     * ignored. Adding the same delegate twice registers it twice.
     */
    public void addPremiumDelegate(OnPremiumChangedDelegate premiumDelegate) {
        if (premiumDelegate == null) {
            return;
        }
        premiumDelegate.onPremiumChanged(isPremium());
        onPremiumChangedDelegates.add(premiumDelegate);
    }

    public void removePremiumDelegate(OnPremiumChangedDelegate premiumDelegate) {
        onPremiumChangedDelegates.remove(premiumDelegate);
    }

    public void removePremiumDelegates() {
        onPremiumChangedDelegates.clear();
    }

    /**
     * isPremium() is evaluated once per delegate, so each call can run the expiry checks again.
     */
    public void notifyPremium() {
        for (OnPremiumChangedDelegate delegate : onPremiumChangedDelegates) {
            delegate.onPremiumChanged(isPremium());
        }
    }

    /**
     * Maps a visible position to an index in the full menu by adding one for each hidden entry at
     * or before it; the loop bound grows as position grows. Example: position 0 becomes 1 because
     * entry 0 is hidden; position 5 becomes 6 at i=0, then 7 at i=6. Without an active session the
     * position is returned unchanged.
     */
    public int adjustMenuPositionForVisibility(int position) {
      if (!isDpd()) return position;

      // skip menu entries that are hidden for DPD users
      for (int i = 0; i <= position; i++) {
        if (MENU_VISIBILITY_DPD[i] == 0) {
          position++;
        }
      }
      return position;
    }

    /**
     * Acts only when the intent's client extra equals DPD, and sends the id extra and the device's
     * ANDROID_ID to the login request. A response code of 400 or above, or access not granted,
     * shows a failure dialog; otherwise setDpdUser starts the session.
     */
    public void checkUserTypeIntent(Intent data, Context context) {
        String client = data.getStringExtra("client");
        String id = data.getStringExtra("id");
        Timber.d("INTENT: " + client);
        if (client != null && client.equals("DPD")) {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            new JSAPIDpdLogin().request(id, android_id, new JSAPIDelegate()
            {
                @Override
                public void onResponse(JSJsonItem item)
                {
                    JSAPIDpdLoginItem dpdLoginItem = (JSAPIDpdLoginItem)item;
                    Timber.e("RESPONSE: %s", dpdLoginItem.getJsonObject().toString());
                    if (dpdLoginItem.response_code >= 400 || !dpdLoginItem.access_granted) {
                        // The dialog is posted to the context's main executor, so it is built on
                        // the main thread whichever thread delivers the response.
                        ContextCompat.getMainExecutor(context).execute(() -> {
                            new android.app.AlertDialog.Builder(context)
                                .setTitle(L("authentication_dpd_failed_title"))
                                .setMessage(L("authentication_dpd_failed"))
                                .setNegativeButton(L("close"), null)
                                .show();    
                        });
                        Timber.d("Failed to authenticate DPD user because access was denied.");
                    } else {
                        setDpdUser(id);
                    }
                }
        
                @Override
                public void onFailure() {
                    ContextCompat.getMainExecutor(context).execute(() -> {
                        new android.app.AlertDialog.Builder(context)
                            .setTitle(L("authentication_dpd_failed_title"))
                            .setMessage(L("authentication_dpd_failed"))
                            .setNegativeButton(L("close"), null)
                            .show(); 
                    });
                    Timber.e("Failed to authenticate DPD user because of a connection problem.");
                }
            });
        }
    }

    /**
     * The session lasts 24 hours from now. isDpdUser is not set here; the next isDpd() call sees
     * the new expiry, flips the flag and notifies delegates. Expiry and id are persisted, then
     * updates, settings and API config are reloaded and Mapbox is switched to offline.
     */
    private void setDpdUser(String dpdId) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.add(Calendar.HOUR_OF_DAY, 24);
        this.dpdSessionExpiresDate = cal.getTime().getTime();
        this.dpdUserId = dpdId;
        
        setDpdExpiresDate(this.dpdSessionExpiresDate);
        setDpdUserId(dpdUserId);

        JSBMResourceManager.sharedInstance().getUpdateManager().addDpd();
        JSBMResourceManager.sharedInstance().getUpdateManager().update();
        JSBMResourceManager.sharedInstance().setSettings(new JSBMSettings(JSBMResourceManager.SETTINGS_FILE_NAME));
        JSBMResourceManager.sharedInstance().loadApiConfig();
        Mapbox.setConnected(false);
    }

    /**
     * Returns early when a session is already active. Restores the in-memory session from the
     * stored expiry and id only when the stored expiry is still in the future. It then reloads
     * updates, settings and API config as setDpdUser does, but leaves Mapbox's connection state
     * alone.
     */
    public void tryRestoreDpdUser(Context context) {
        if (isDpd()) {
            return;
        }    
        long date = getDpdExpiresDate();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (date > cal.getTime().getTime()) {
            dpdSessionExpiresDate = getDpdExpiresDate();
            dpdUserId = getDpdUserId();

            JSBMResourceManager.sharedInstance().getUpdateManager().addDpd();
            JSBMResourceManager.sharedInstance().getUpdateManager().update();
            JSBMResourceManager.sharedInstance().setSettings(new JSBMSettings(JSBMResourceManager.SETTINGS_FILE_NAME));
            JSBMResourceManager.sharedInstance().loadApiConfig();
        }    
        Timber.d("Try to restore DPD session. \nSaved time: " + getDpdExpiresDate() + ",\n current time: " + Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime() + "\n" + " dpdUserId: " + dpdUserId);
    }

    /**
     * Clears both memory and storage, but isDpdUser keeps its value until the next isDpd() call,
     * which then flips it and notifies delegates.
     */
    public void logoutDpd() {
        dpdUserId = "";
        dpdSessionExpiresDate = 0;
        setDpdExpiresDate(0);
        setDpdUserId(dpdUserId);
    }
    
}
