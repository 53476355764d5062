/*
 * Two string helpers for JSON text. formatJson re-indents a compact string with one tab per
 * nesting level, putting a newline after each opening bracket and each comma and before each
 * closing bracket. decodeUnicode turns backslash escapes into the characters they denote. Both
 * read the input one character at a time and build a new string, keeping no state between calls.
 */
package eu.midetec.android.navigation.api;

public class JsonUtil
{
    /**
     * JSON string formatting
     * @param inputStr unformatted json
     * @return formatted json
     */
    public static String formatJson(String inputStr)
    {
        // Null and empty input both give the empty string instead of an exception.
        if(inputStr == null || "".equals(inputStr))
            return "";
        StringBuilder result = new StringBuilder();
        // Raised on each opener and lowered on each closer; unbalanced input can drive it
        // negative, and then addIndentBlank appends nothing.
        int indentLevel = 0;
        char prevChar = 0;
        for(int i = 0; i < inputStr.length(); i++)
        {
            char currentChar = inputStr.charAt(i);
            switch (currentChar)
            {
                case '{':
                case '[':
                    // Example: {"a":1} becomes {, newline, tab, "a":1, newline, } because the
                    // opener raises the level to 1 and the closer drops it back to 0.
                    result.append(currentChar).append('\n');
                    indentLevel++;
                    addIndentBlank(result, indentLevel);
                    break;
                case '}':
                case ']':
                    result.append('\n');
                    // The level drops before indenting, so the closer lines up with the line that
                    // held its opener.
                    indentLevel--;
                    addIndentBlank(result, indentLevel);
                    result.append(currentChar);
                    break;
                case ',':
                    result.append(currentChar);
                    // A comma right after a backslash is treated as escaped text and gets no line
                    // break.
                    if(prevChar != '\\')
                    {
                        result.append('\n');
                        addIndentBlank(result, indentLevel);
                    }
                    break;
                default:
                    result.append(currentChar);
                    break;
            }
            prevChar = currentChar;
        }
        return result.toString();
    }

    /**
     * Appends one tab per indent level.
     */
    private static void addIndentBlank(StringBuilder stringBuilder, int indentLevel)
    {
        for(int i = 0; i < indentLevel; i++)
            stringBuilder.append('\t');
    }

    /**
     * Resolves \\uXXXX sequences and the \\t, \\r, \\n, \\f escapes; any other
     * escaped character is kept without its backslash.
     */
    public static String decodeUnicode(String dataStr)
    {
        int length = dataStr.length();
        StringBuffer buffer = new StringBuffer(length);
        int i = 0;
        while(i < length)
        {
            char currentChar = dataStr.charAt(i++);
            if(currentChar == '\\')
            {
                char escapedChar = dataStr.charAt(i++);
                if(escapedChar == 'u')
                {
                    // read exactly four hex digits
                    int value = 0;
                    for(int digit = 0; digit < 4; digit++)
                    {
                        char hexChar = dataStr.charAt(i++);
                        if(hexChar >= '0' && hexChar <= '9')
                            value = (value << 4) + hexChar - '0';
                        else if(hexChar >= 'A' && hexChar <= 'F')
                            value = (value << 4) + 10 + hexChar - 'A';
                        else if(hexChar >= 'a' && hexChar <= 'f')
                            value = (value << 4) + 10 + hexChar - 'a';
                        else
                            throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                    }
                    // The four hex digits give at most 0xFFFF, so the cast to char loses nothing.
                    buffer.append((char)value);
                    continue;
                }
                if(escapedChar == 't')
                    escapedChar = '\t';
                else if(escapedChar == 'r')
                    escapedChar = '\r';
                else if(escapedChar == 'n')
                    escapedChar = '\n';
                else if(escapedChar == 'f')
                    escapedChar = '\f';
                // Letters other than t, r, n and f pass through unchanged, so an escaped quote
                // becomes a plain quote.
                buffer.append(escapedChar);
                continue;
            }
            buffer.append(currentChar);
        }
        return buffer.toString();
    }
}
