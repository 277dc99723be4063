package com.facebook.secure.html;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.RequiresApi;

import com.facebook.annotations.DoNotOptimize;
import com.facebook.infer.annotation.Nullsafe;

import java.util.Date;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Wrapper for Html with the most secure APIs we can provide.  All methods require you to give
 * some indication of the security level of the input you are converting to HTML.
 */
@SuppressLint("BadMethodUse-android.text.Html.fromHtml")
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SecureHtml {

    //
    // Converting Static Strings to HTML
    //

    /**
     * Converts a static HTML string to Android's styled text syntax. Assumed to be secure.
     *
     * Note: You MUST never convert a user-inputted string to HTML.
     *
     * @param s HTML string
     * @return Android Spanned object
     */
    public static Spanned fromStaticStringNotFromUserInputHtml(final @Nullable String s) {
        // No arguments are passed, and the builder returns s without escaping it. A null s becomes
        // an empty string in fromCustomStringHtml.
        return fromCustomStringHtml(new HtmlStringBuilder() {
            @Override
            public @Nullable String buildString(String ...args) {
                return s;
            }
        });
    }

    /**
     * @see android.text.Html#fromHtml(String, int)
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static Spanned fromStaticStringNotFromUserInputHtml(String source, int flags) {
        return Html.fromHtml(source, flags);
    }

    /**
     * Converts a string with both styles and images using Html parsing. Assumed to be secure.
     *
     * @see SecureHtml#fromStaticStringNotFromUserInputHtml(String, int, Html.ImageGetter, Html.TagHandler)
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static Spanned fromStaticStringNotFromUserInputHtml(
            final @Nullable String s,
            final @Nullable Html.ImageGetter imageGetter,
            Html.TagHandler tagHandler) {
        // Flags 0 selects the legacy parsing mode.
        return fromStaticStringNotFromUserInputHtml(s, 0, imageGetter, tagHandler);
    }

    /**
     *  Same as html but with an Html.ImageGetter and Html.TagHandler.
     *  see {@link #fromStaticStringNotFromUserInputHtml(java.lang.String)}
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static Spanned fromStaticStringNotFromUserInputHtml(
            @Nullable String s,
            int flags,
            @Nullable Html.ImageGetter imageGetter,
            Html.TagHandler tagHandler) {
        // A null input is replaced by an empty string before parsing.
        String htmlString = s == null ? "" : s;
        return Html.fromHtml(htmlString, flags, imageGetter, tagHandler);
    }

    /**
     * Converts a resource string resource to Android's styled text syntax. Assumed to be secure.
     * Note: Don't embed user inputted values (or values taken from external sources) into the
     * string resources. Use a passthrough method like the ones below instead.
     *
     * @param resources
     * @param resourceId
     * @return Android Spanned object
     */
    public static Spanned fromResourceStringHtml(Resources resources, int resourceId) {
        // The resource text is parsed as-is, with nothing escaped.
        return Html.fromHtml(resources.getString(resourceId));
    }

    /**
     * Converts a resource string resource to Android's styled text syntax. Assumed to be secure.
     * An unlimited number of inputs can be supplied using varargs.
     *
     * Note: Don't embed user inputted values in the string resources.
     *
     * @param resources
     * @param resourceId
     * @param args arguments
     * @return Android Spanned object
     */
    public static Spanned fromResourceStringWithArgsHtml(
            final Resources resources, final int resourceId, String ...args) {

        // The builder's own args parameter shadows the outer one. It receives the escaped copy
        // made in fromCustomStringHtml, never the raw strings.
        return fromCustomStringHtml(new HtmlStringBuilder() {
            @Override
            public @Nullable String buildString(String ...args) {
                return resources.getString(resourceId, args);
            }
        }, args);
    }

    /**
     * Converts a resource string resource to Android's styled text syntax. Assumed to be secure.
     * An unlimited number of inputs can be supplied using varargs. These inputs can be of any
     * primitive type - they will NOT be HTML escaped - or may be strings that will be escaped
     * before being embedded in the input string.
     *
     * Note: Don't embed user inputted values in the string resources.
     *
     * @param resources
     * @param resourceId
     * @param args arguments
     * @return Android Spanned object
     */
    public static Spanned fromResourceStringWithArgsAnyHtml(
            final Resources resources, final int resourceId, Object... args) {

        // Strings are escaped before formatting and other listed types pass through. A null
        // argument throws IllegalArgumentException.
        return Html.fromHtml(resources.getString(resourceId, escapeVarArgsAny(args)));
    }

    /**
     * @see android.content.res.Resources#getQuantityString(int, int)
     */
    public static Spanned fromResourceQuantityStringHtml(
            Resources resources, int id, int quantity) {
        return Html.fromHtml(resources.getQuantityString(id, quantity));
    }

    /**
     * @see android.content.res.Resources#getQuantityString(int, int, Object...)
     */
    public static Spanned fromResourceQuantityStringWithArgsHtml(
            final Resources resources, final int id, final int quantity, String ...args) {
        return fromCustomStringHtml(
            new HtmlStringBuilder() {
                @Override
                public @Nullable String buildString(String... args) {
                    // As above, args here are the escaped values, not the caller's raw strings.
                    return resources.getQuantityString(id, quantity, args);
                }
            },
            args);
    }

    /**
     * @see android.content.res.Resources#getQuantityString(int, int, Object...)
     */
    public static Spanned fromResourceQuantityStringWithArgsAnyHtml(
            final Resources resources, final int id, final int quantity, Object... args) {
        return Html.fromHtml(
                resources.getQuantityString(
                        id, quantity, escapeVarArgsAny(args)));
    }

    /**
     * Remove HTML from a string. Assumed to be secure.
     * If the input string was NOT provided by the user, then this is basically just a NO-OP.
     * If the input string was provided by a user, then it will grab the text content of the string.
     *
     * @param s input string
     * @return string without HTML
     */
    public static String removeHtmlTags(String s) {
        // Entities are decoded during parsing, e.g. "&lt;b&gt;" comes back as "<b>", so the result
        // is plain text and not escaped HTML.
        return Html.fromHtml(s).toString();
    }

    //
    // Interfaces implemented by varargs-style HTML Builder clients
    //

    /**
     * Implemented by clients who want to create HTML-compatible strings in their own way i.e
     * to other formatting methods. For example, this is used by Resources.getQuantityString().
     */
    @ThreadSafe
    public interface HtmlStringBuilder {
        /**
         * May return null; fromCustomStringHtml treats that as an empty string. The args passed in
         * are already HTML-escaped.
         */
        public @Nullable String buildString(String... args);
    }

    //
    // Automated HTML Escaping
    //

    public static String[] escapeVarArgs(String ...rawStringArgs) {
        // The result keeps the same length and order, and each element is escaped on its own.
        String[] htmlString = new String[rawStringArgs.length];
        for (int i = 0; i < rawStringArgs.length; i++) {
            htmlString[i] = escapeHtmlAllApiLevel(rawStringArgs[i]);
        }
        return htmlString;
    }

    public static Spanned fromCustomStringHtml(
            HtmlStringBuilder htmlStringBuilder, String ...rawStringArgs) {
        // Important: we have to HTML escape each parameter independently before feeding it into
        // the static string. Otherwise, a malicious user could insert a portion of an
        // HTML string that would make it through the HTML sanitizers. For example:
        //
        // param1: <u>
        // paramN: </u>
        //
        // This could make it through the Html.fromHtml sanitizers because they don't normally
        // mix HTML tags and text.

        String s = htmlStringBuilder.buildString(escapeVarArgs(rawStringArgs));
        // The builder may return null; treat it as an empty string.
        String htmlString = s == null ? "" : s;
        return Html.fromHtml(htmlString);
    }

    static Object[] escapeVarArgsAny(Object... args) {
        Object[] htmlArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object currentArg = args[i];

            // A null argument is rejected, naming its index, instead of being formatted as text.
            if (currentArg == null) {
                throw new IllegalArgumentException(
                        "Null argument at index "
                                + i
                                + " cannot be escaped as HTML");
            }

            // Numbers, booleans, Dates and characters are passed through unescaped;
            // everything else is escaped via its string form.
            if (currentArg instanceof Number
                    || currentArg instanceof java.lang.Boolean
                    || currentArg instanceof Date
                    || currentArg instanceof Character) {
                // These go to the formatter unchanged so specifiers like %d still match. An
                // escaped value would be a String and fail a numeric specifier.
                htmlArgs[i] = currentArg;
            } else {
                // Every other type reaches the formatter as an escaped String, so its placeholder
                // must be %s.
                htmlArgs[i] = escapeHtmlAllApiLevel(currentArg.toString());
            }
        }
        return htmlArgs;
    }

    /**
     * Escape the HTML in a string in a way that works on all API levels.  APIs for escaping HTML
     * don't exist before Jelly Bean (API level 16) so a dedicated version is needed for older
     * APIs.
     * @param str The string to escape
     * @return a string containing no potentially unsafe html
     */
    public static String escapeHtmlAllApiLevel(String str) {
        // Html.escapeHtml is reached only through Api16Utils, so this class does not reference it
        // directly on older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Api16Utils.escapeHtml(str);
        } else {
            return escapeHtmlImpl(str);
        }
    }

    /**
     * Escapes a CharSequence as HTML, for API levels that lack Html.escapeHtml.
     */
    private static String escapeHtmlImpl(CharSequence sequence) {
        final StringBuilder out = new StringBuilder();
        withinStyle(out, sequence, 0, sequence.length());
        return out.toString();
    }

    private static void withinStyle(
            StringBuilder out, CharSequence text,
            int start, int end) {

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                // A high surrogate followed by a low surrogate becomes one numeric entity, e.g.
                // D83D DE00 gives 0x10000 | (0x3D << 10) | 0x200 = 128512, written "&#128512;". A
                // lone surrogate is dropped with no output.
                if (c < 0xDC00 && i + 1 < end) {
                    char d = text.charAt(i + 1);

                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        // Subtraction binds before the shift and the shift before '|', so this is
                        // 0x10000 | ((c - 0xD800) << 10) | (d - 0xDC00).
                        int codepoint = 0x010000 | (int) c - 0xD800 << 10 | (int) d - 0xDC00;
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                // Control characters and everything above '~' become decimal entities, e.g. 'é'
                // (0xE9) becomes "&#233;", so the output is plain ASCII.
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                // Every space in a run except the last becomes &nbsp; so HTML does not collapse
                // the run, e.g. "a   b" becomes "a&nbsp;&nbsp; b".
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Without this class the code in escapeHtmlAllApiLevel will fail to load on API < 16
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    @DoNotOptimize
    private static class Api16Utils {
        static String escapeHtml(String str) {
            return Html.escapeHtml(str);
        }
    }
}
