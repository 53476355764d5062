// Stand-in for the map SDK's style Expression: an operator with arguments, evaluated against a feature.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the SDK's Expression, this stub does not override equals or hashCode, so two expressions
 * built alike are unequal unless they are the same object.
 */
public class Expression {
    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Number value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(String value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(boolean value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Object[] value) {
        return new ExpressionLiteral(value);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression get(Expression key) {
        return new Expression("get", key);
    }

    public static Expression geometryType() {
        return new Expression("geometry-type");
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression eq(Expression left, Expression right) {
        return new Expression("==", left, right);
    }

    public static Expression eq(Expression left, String right) {
        return eq(left, literal(right));
    }

    public static Expression eq(Expression left, Number right) {
        return eq(left, literal(right));
    }

    public static Expression eq(Expression left, boolean right) {
        return eq(left, literal(right));
    }

    public static Expression any(Expression... input) {
        return new Expression("any", input);
    }

    public static Expression product(Expression... input) {
        return new Expression("*", input);
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator("exponential", literal(base));
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Expression> args = new ArrayList<>();
        args.add(interpolation);
        args.add(number);
        for (Stop stop : stops) {
            args.add(toExpression(stop.input));
            args.add(toExpression(stop.output));
        }
        return new Expression("interpolate", args.toArray(new Expression[0]));
    }

    private static Expression toExpression(Object value) {
        return value instanceof Expression ? (Expression) value : literal(value);
    }

    /**
     * Evaluates this expression for a feature at a zoom level, as the renderer would for a layer
     * property or filter. Returns null for a missing property.
     */
    public Object evaluate(Feature feature, double zoom) {
        // The SDK's Expression has no such method, since its native renderer evaluates
        // expressions; this stub handles only get, geometry-type, zoom, ==, any, * and
        // interpolate, and gives null for any other operator.
        switch (operator) {
            case "get": {
                Object key = arguments[0].evaluate(feature, zoom);
                JsonObject properties = feature == null ? null : feature.properties();
                if (properties == null || key == null || !properties.has(key.toString())) return null;
                return fromJson(properties.get(key.toString()));
            }
            case "geometry-type": {
                if (feature == null || feature.geometry() == null) return null;
                return feature.geometry().type().replace("Multi", "");
            }
            case "zoom":
                return zoom;
            case "==":
                return equal(arguments[0].evaluate(feature, zoom), arguments[1].evaluate(feature, zoom));
            case "any":
                for (Expression argument : arguments) {
                    if (Boolean.TRUE.equals(argument.evaluate(feature, zoom))) return true;
                }
                return false;
            case "*": {
                double product = 1;
                for (Expression argument : arguments) {
                    Object value = argument.evaluate(feature, zoom);
                    if (!(value instanceof Number)) return null;
                    product *= ((Number) value).doubleValue();
                }
                return product;
            }
            case "interpolate":
                return interpolate(feature, zoom);
            default:
                return null;
        }
    }

    private Object interpolate(Feature feature, double zoom) {
        Object inputValue = arguments[1].evaluate(feature, zoom);
        if (!(inputValue instanceof Number)) return null;
        double input = ((Number) inputValue).doubleValue();
        double base = 1;
        Expression interpolator = arguments[0];
        if (interpolator.operator.equals("exponential")) {
            base = ((Number) interpolator.arguments[0].evaluate(feature, zoom)).doubleValue();
        }
        double previousStop = 0;
        Object previousValue = null;
        for (int i = 2; i + 1 < arguments.length; i += 2) {
            double stop = ((Number) arguments[i].evaluate(feature, zoom)).doubleValue();
            Object value = arguments[i + 1].evaluate(feature, zoom);
            if (input <= stop) {
                // The renderer blends non-numeric outputs such as colours, but this stub does not:
                // it keeps the lower stop's output until the input reaches the upper stop. For
                // example, stops 0 → "a" and 10 → "b" give "a" at 5 and "b" at 10.
                if (previousValue == null || !(value instanceof Number) || !(previousValue instanceof Number)) {
                    return previousValue == null ? value : (input < stop ? previousValue : value);
                }
                double range = stop - previousStop;
                double progress = input - previousStop;
                double t = base == 1 ? progress / range : (Math.pow(base, progress) - 1) / (Math.pow(base, range) - 1);
                double from = ((Number) previousValue).doubleValue();
                return from + (((Number) value).doubleValue() - from) * t;
            }
            previousStop = stop;
            previousValue = value;
        }
        return previousValue;
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) return primitive.getAsDouble();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            return primitive.getAsString();
        }
        return element;
    }

    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Expression argument : arguments) {
            array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).value : argument.toArray());
        }
        return array.toArray();
    }

    @Override
    public String toString() {
        return new Gson().toJson(toArray());
    }

    public static class ExpressionLiteral extends Expression {
        private final Object value;

        public ExpressionLiteral(Object value) {
            super("literal");
            this.value = value;
        }

        @Override
        public Object evaluate(Feature feature, double zoom) {
            return value instanceof Float || value instanceof Integer || value instanceof Long
                    ? ((Number) value).doubleValue() : value;
        }

        @Override
        public Object[] toArray() {
            return new Object[]{"literal", value};
        }

        @Override
        public String toString() {
            // A string literal prints here without the double quotes that the SDK's literal puts
            // around it.
            return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        }
    }

    public static class Interpolator extends Expression {
        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
