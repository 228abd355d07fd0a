/*
 * Holds one product listing parsed from JSON: the constructor keeps the raw text and the caller's
 * item type, reads five named fields, and toString echoes the raw JSON.
 */
package com.belnevo.launcher.detection;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String skuJson;
    public SkuDetails(String type, String json) throws JSONException {
        itemType = type;
        skuJson = json;
        // Throws JSONException when the text is not a JSON object; optString turns any missing
        // field into an empty string rather than null.
        JSONObject o = new JSONObject(skuJson);
        productId = o.optString("productId");
        this.type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + skuJson;
    }

}
