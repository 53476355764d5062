/*
 * Describes a selectable overlay style read from JSON: name, style string, attribution, paid and
 * DPD flags, and an optional list of subcategories, each turned into a JSOverlayCategory.
 * Selection state lives here. The two-argument setSelected refuses to select a paid style when the
 * paid edition is unavailable, while the one-argument form sets the flag directly.
 */
package eu.midetec.engine.styles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

import java.util.ArrayList;

public class JSOverlayStyle extends JSJsonItem {

    public final String KEY_NAME = "name";
    public final String KEY_STYLE = "style";
    public final String KEY_PAID_VERSION = "paidVersion";
    public final String KEY_DPD_VERSION = "dpdVersion";
    public final String KEY_ATTRIBUTION = "attribution";
    public final String KEY_SUBCATEGORY = "subcategories";

    private boolean paidVersion;
    private boolean dpdVersion;

    private boolean isSelected = false;

    private JsonArray subcategories;

    public String name;
    public String style;
    public String attribution;

    private ArrayList<JSOverlayCategory> subcategoryList;

    public JSOverlayStyle(JsonObject jsonObject) {
        super(jsonObject);

        // Set attributes
        name = JsonUtils.getString(jsonObject, KEY_NAME);
        style = JsonUtils.getString(jsonObject, KEY_STYLE);
        paidVersion = JsonUtils.getBoolean(jsonObject, KEY_PAID_VERSION);
        dpdVersion = JsonUtils.getBoolean(jsonObject, KEY_DPD_VERSION);
        attribution = JsonUtils.getString(jsonObject, KEY_ATTRIBUTION);

        // An absent subcategories entry is replaced by an empty array, so hasSubcategories returns
        // false rather than failing on a null list.
        subcategories = JsonUtils.getJsonArray(jsonObject, KEY_SUBCATEGORY);
        if (subcategories == null) {
            subcategories = new JsonArray();
        }

        this.subcategoryList = JSOverlayStyle.buildSubcategoryList(subcategories);
    }

    /**
     * Checks if the style is Paid Version
     * @return <code>true</code> if is paid, otherwise <code>false</code>
     */
    public boolean isPaidVersion() {
        return paidVersion;
    }

    /**
     * Checks if the style is DPD version
     * @return <code>true</code> if is DPD, otherwise <code>false</code>
     */
    public boolean isDpdVersion() {
        return dpdVersion;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected, boolean isPaidVersionAvailable) {
        // A free style follows selected; a paid one is selected only if isPaidVersionAvailable is
        // true. For example, paidVersion true, selected true and available false gives false.
        this.isSelected = (selected && (!paidVersion || isPaidVersionAvailable));
    }

    public void setSelected(boolean selected) {
        // Skips the paid check, so a caller using this form can select a paid style regardless of
        // the edition.
        this.isSelected = selected;
    }


    public String getAttribution() {
        return attribution;
    }

    /**
     * Copies the <code>jsonArray's</code> content and creates an <code>ArrayList</code>
     *
     * @param jsonArray a <code>JsonArray</code> of <code>JSOverlayCategory</code> objects
     * @return the <code>JsonArray's</code> content inside an <code>ArrayList</code>
     */
    private static ArrayList<JSOverlayCategory> buildSubcategoryList(JsonArray jsonArray) {
        // Every element must be a JSON object; getAsJsonObject throws otherwise, which aborts the
        // whole constructor.
        ArrayList<JSOverlayCategory> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            list.add(new JSOverlayCategory(jsonArray.get(i).getAsJsonObject()));
        }
        return list;
    }

    public boolean hasSubcategories() {
        return subcategoryList.size() > 0;
    }

    public ArrayList<JSOverlayCategory> getSubcategories() {
        // Returns the live list, so changing a category's visible flag through it changes this
        // style's state.
        return subcategoryList;
    }
}
