/*
 * Stand-in for the MapLibre renderer: a style expression kept as plain data, an operator and its
 * arguments; toArray gives it in the style-document form, e.g. ["get", "id"].
 */
package com.mapbox.mapboxsdk.style.expressions;

import android.graphics.Color;

import com.google.gson.Gson;

/**
 * Builds trees whose arguments are Expressions or raw values; toArray flattens them recursively
 * into nested Object arrays, and toString writes that with Gson. match and step lay their stops
 * out flat, e.g. match(get("k"), literal(0), stop(1, 2)) gives ["match", ["get", ["literal",
 * "k"]], 1, 2, ["literal", 0]].
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Expression... arguments) {
        this(operator, (Object[]) arguments);
    }

    private Expression(String operator, Object[] arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) {
        return new Expression("literal", new Object[] {value});
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression color(int color) {
        return new Expression("rgba", literal(Color.red(color)), literal(Color.green(color)),
            literal(Color.blue(color)), literal(Color.alpha(color) / 255f));
    }

    public static Expression division(Expression numerator, Expression denominator) {
        return new Expression("/", numerator, denominator);
    }

    public static Expression floor(Expression number) {
        return new Expression("floor", number);
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    /** ["match", input, label, output, ..., fallback] */
    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        Object[] arguments = new Object[2 + 2 * stops.length];
        arguments[0] = input;
        for (int i = 0; i < stops.length; i++) {
            arguments[1 + 2 * i] = stops[i].input;
            arguments[2 + 2 * i] = stops[i].output;
        }
        arguments[arguments.length - 1] = defaultOutput;
        return new Expression("match", arguments);
    }

    /** ["step", input, output below the first stop, stop, output, ...] */
    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        Object[] arguments = new Object[2 + 2 * stops.length];
        arguments[0] = input;
        arguments[1] = defaultOutput;
        for (int i = 0; i < stops.length; i++) {
            arguments[2 + 2 * i] = stops[i].input;
            arguments[3 + 2 * i] = stops[i].output;
        }
        return new Expression("step", arguments);
    }

    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            array[i + 1] = arguments[i] instanceof Expression ? ((Expression) arguments[i]).toArray() : arguments[i];
        }
        return array;
    }

    @Override
    public String toString() {
        return new Gson().toJson(toArray());
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
