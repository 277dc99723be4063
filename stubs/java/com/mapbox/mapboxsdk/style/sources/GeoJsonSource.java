/*
 * Stand-in for the MapLibre renderer: a source that holds GeoJSON features. querySourceFeatures
 * answers from them, applying a filter that uses the expressions the app writes (literal, get, ==,
 * in, match, floor, /).
 */
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * setGeoJson replaces the whole feature list. querySourceFeatures evaluates the filter's toArray
 * tree once per feature and keeps only the features that give Boolean.TRUE. Numbers read by get
 * become doubles and are compared by value in same, e.g. ["==", ["get", ["literal", "id"]],
 * ["literal", 3]] matches id 3.0. A non-number passed to floor or / gives NaN.
 */
public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        features = Collections.singletonList(feature);
    }

    public GeoJsonSource(String id, FeatureCollection featureCollection) {
        super(id);
        setGeoJson(featureCollection);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection.features();
        features = list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** The features that pass the filter; all of them when it is null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> found = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) found.add(feature);
        }
        return found;
    }

    private static Object evaluate(Object node, Feature feature) {
        if (!(node instanceof Object[])) return node;
        Object[] e = (Object[]) node;
        switch ((String) e[0]) {
            case "literal":
                return e[1];
            case "get":
                JsonElement value = feature.properties() == null ? null : feature.properties().get((String) evaluate(e[1], feature));
                if (value == null || value.isJsonNull()) return null;
                if (!value.isJsonPrimitive()) return value;
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                return primitive.isNumber() ? primitive.getAsDouble() : primitive.isBoolean() ? primitive.getAsBoolean() : primitive.getAsString();
            case "==":
                return same(evaluate(e[1], feature), evaluate(e[2], feature));
            case "in":
                Object needle = evaluate(e[1], feature);
                Object haystack = evaluate(e[2], feature);
                if (haystack instanceof String) return needle != null && ((String) haystack).contains(needle.toString());
                for (Object item : haystack instanceof Object[] ? Arrays.asList((Object[]) haystack) : Collections.emptyList()) {
                    if (same(needle, item)) return true;
                }
                return false;
            case "match":
                Object input = evaluate(e[1], feature);
                for (int i = 2; i < e.length - 1; i += 2) {
                    if (same(input, evaluate(e[i], feature))) return evaluate(e[i + 1], feature);
                }
                return evaluate(e[e.length - 1], feature);
            case "floor":
                return Math.floor(number(evaluate(e[1], feature)));
            case "/":
                return number(evaluate(e[1], feature)) / number(evaluate(e[2], feature));
            default:
                throw new UnsupportedOperationException("The expression " + e[0] + " is not evaluated here");
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }
}
