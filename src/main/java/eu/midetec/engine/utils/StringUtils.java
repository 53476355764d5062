/*
 * Static string helpers: they convert format placeholders, test whether text parses as a double,
 * count substring matches, and replace matches past an index. They share no state.
 */
package eu.midetec.engine.utils;

public class StringUtils {
    // Parses iOS string to Android string format (%@, %li and %i)
    public static String parseiOSStringToAndroid(String string) {
        // replaceAll treats its pattern as a regex, but % and @ are not special there, so each
        // placeholder is matched literally.
        string = string.replaceAll("%@", "%s");
        string = string.replaceAll("%li", "%d");
        string = string.replaceAll("%i", "%d");
        return string;
    }

    public static boolean isNumeric(String str) {
        try {
            // Anything Double.parseDouble accepts counts as numeric, including "1e3", "NaN" and
            // text with surrounding spaces.
            Double.parseDouble(str);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static int count(String string, String what) {
        int c = 0;
        // The search restarts one past each match, so overlapping matches count: count("aaa",
        // "aa") is 2.
        for (int i = 0; ( i = string.indexOf(what, i)) != -1; ++i)
            ++c;
        return c;
    }

    // Replaces the character at each occurrence found after the given index
    public static String replaceAfter(String string, String toReplace, String replacement, int index) {
        int i = 0;
        while ((i = string.indexOf(toReplace, i)) != -1) {
            if (i > index) {
                String rest = "";
                if (i+1 < string.length())
                    rest = string.substring(i+1);
                // Only the one character at i is removed per match. Example: replaceAfter("a.b.c",
                // ".", ",", 1) skips the match at index 1 and gives "a.b,c".
                string = string.substring(0, i) + replacement + rest;
            }
            i++;
        }
        return string;
    }
}
