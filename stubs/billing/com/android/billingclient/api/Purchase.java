// Stand-in for Play Billing: a purchase held by the store account, read from its JSON.
package com.android.billingclient.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JsonObject json;
    private boolean acknowledged;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        // Parsing uses Gson, so malformed JSON throws an unchecked Gson exception instead of Play
        // Billing's JSONException, and the signature is dropped.
        this.json = JsonParser.parseString(originalJson).getAsJsonObject();
        this.acknowledged = json.has("acknowledged") && json.get("acknowledged").getAsBoolean();
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        if (json.has("productIds")) {
            JsonArray ids = json.getAsJsonArray("productIds");
            for (int i = 0; i < ids.size(); i++) {
                products.add(ids.get(i).getAsString());
            }
        } else if (json.has("productId")) {
            products.add(json.get("productId").getAsString());
        }
        return products;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(getProducts());
    }

    public long getPurchaseTime() {
        return json.has("purchaseTime") ? json.get("purchaseTime").getAsLong() : 0;
    }

    public String getPurchaseToken() {
        return json.has("purchaseToken") ? json.get("purchaseToken").getAsString() : null;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }
}
