// Stand-in for the map SDK's style Layer: keeps id, source, type, properties (in order) and filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;

public class Layer {
    private final String id;
    private final String sourceId;
    private final String type;
    private final LinkedHashMap<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private Expression filter;

    public Layer(String type, String id, String sourceId) {
        this.type = type;
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getType() {
        return type;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    /** The value set for a property, or null when it was never set. */
    public PropertyValue<?> getProperty(String name) {
        return properties.get(name);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> visibility = properties.get("visibility");
        return visibility != null ? (PropertyValue<String>) visibility : new PropertyValue<>("visibility", Property.VISIBLE);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }
}
