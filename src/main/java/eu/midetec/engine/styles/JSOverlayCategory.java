/*
 * Holds a named group of type strings read from JSON, with a visibility flag that starts true.
 */
package eu.midetec.engine.styles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class JSOverlayCategory {
    private String name;
    public List<String> types;
    public boolean visible;

    public JSOverlayCategory(JsonObject obj) {
        this.name = obj.get("name").getAsString();

        this.types = new ArrayList<>();
        // A missing types key leaves arr null and fails on size(); a value that is not an array
        // fails the cast.
        JsonArray arr = (JsonArray) obj.get("types");
        for (int i=0; i<arr.size(); i++) {
            this.types.add(arr.get(i).getAsString());
        }

        this.visible = true;
    }

    public String getName() {
        return name;
    }
}
