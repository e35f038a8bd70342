package renretia.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {

    private static final Logger logger = LoggerFactory.getLogger(StringUtils.class);

    /**
     * The reluctant group makes "{{a}} and {{b}}" give two matches, "a" and "b", rather than one
     * spanning both.
     */
    private static final Pattern curlyPattern = Pattern.compile("\\{\\{(.*?)\\}\\}");

    public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final SimpleDateFormat defaultDateFormat() {
        // A new instance per call, because SimpleDateFormat keeps mutable parse state and is not
        // thread-safe.
        return new SimpleDateFormat(DEFAULT_DATETIME_FORMAT);
    }

    /**
     * Concatenates a collection of strings using a given separator
     *
     * @param c A collection of strings
     * @param sep A separator
     * @return A concatenated string
     */
    public static String concatenate(Collection<String> c, String sep) {

        StringBuffer buf = new StringBuffer();

        // A null collection or separator gives an empty string, not null.
        if(c != null && sep != null) {

            for(String s : c) {

                // The separator depends on the buffer being non-empty, so leading empty strings
                // add none: ["", "b"] joined with "," gives "b".
                if(buf.length() > 0) {

                    buf.append(sep);
                }

                buf.append(s);
            }
        }

        return buf.toString();
    }

    /**
     * Concatenates an array of strings using a given separator
     *
     * @param c An array of strings
     * @param sep A separator
     * @return A concatenated string
     */
    public static String concatenate(String[] c, String sep) {

        return concatenate(Arrays.asList(c), sep);
    }

    public static String encode(String stringToEncode) {

        if(stringToEncode != null) {

            try {

                stringToEncode = URLEncoder.encode(stringToEncode, "UTF-8");

            }catch (UnsupportedEncodingException e) {

                // On failure the input comes back unencoded.
                logger.warn("Failed to encode String", e);
            }
        }

        return stringToEncode;
    }

    public static String decode(String stringToDecode) {

        if(stringToDecode != null) {

            try {

                stringToDecode = URLDecoder.decode(stringToDecode, "UTF-8");

            }catch (UnsupportedEncodingException e) {

                logger.warn("Failed to decode String", e);
            }
        }

        return stringToDecode;
    }

    public static String capitalize(String stringToCapitalize) {

        StringBuffer buf = new StringBuffer();

        buf.append(stringToCapitalize.substring(0, 1).toUpperCase());
        buf.append(stringToCapitalize.substring(1).toLowerCase());

        return buf.toString();
    }

    public static String quote(String text) {

        // Wraps the text only when it does not both start and end with a double quote.
        if(!StringUtils.hasQuotes(text)) {

            StringBuffer buf = new StringBuffer();

            buf.append("\"");
            buf.append(text);
            buf.append("\"");

            return buf.toString();
        }

        return text;
    }

    public static String unQuote(String text) {

        // Each end is stripped on its own, so text with a quote at one end only loses that one.
        if(text.startsWith("\"")) {

            text = text.substring(1);
        }

        if(text.endsWith("\"")) {

            text = text.substring(0, text.length() - 1);
        }

        return text;
    }

    public static boolean hasQuotes(String text) {

        return text.startsWith("\"") && text.endsWith("\"");
    }

    public static String limitLength(String stringToLimit, int length) {

        if(stringToLimit.length() > length) {

            // Three characters are reserved for the ellipsis: "abcdefghij" with length 8 becomes
            // "abcde" plus "...", eight characters, or fewer if trim removes trailing spaces.
            return stringToLimit.substring(0, length - 3).trim() + "...";
        }

        return stringToLimit;
    }

    public static Object parse(Object value) {

        return parse(value, defaultDateFormat());
    }

    public static Object parse(Object value, SimpleDateFormat format) {

        if(value == null) {

            return null;

        }else if(value instanceof Boolean || value instanceof Float || value instanceof Double
                || value instanceof Integer || value instanceof Long) {

            return value;

        } else if(value instanceof String) {

            String stringValue = (String)value;

            // Only the exact lowercase words count as booleans, so "TRUE" goes on to the number
            // and date checks.
            if(stringValue.equals("true") || stringValue.equals("false")) {

                Boolean booleanValue = toBoolean(stringValue);

                if(booleanValue != null) return booleanValue;

            }else {

                // A dot picks the numeric type: "3.5" becomes Double 3.5 and "42" becomes Long 42.
                if(hasDot(stringValue)) {

                    Double doubleValue = toDouble(stringValue);

                    if(doubleValue != null) return doubleValue;

                }else {

                    Long longValue = toLong(stringValue);

                    if(longValue != null) return longValue;
                }
            }

            // Reached when no boolean or number was returned; "abc" fails every parse and comes
            // back as the same String.
            Date dateValue = toDate(stringValue, format);

            if(dateValue != null) return dateValue;
        }

        return value;
    }

    public static Long toLong(String value) {

        if(value == null) {

            return null;
        }

        try {

            return Long.parseLong(value);

        } catch (final NumberFormatException nfe) {

            return null;
        }
    }

    public static Boolean toBoolean(String value) {

        if(value == null) {

            return false;
        }

        try {

            return Boolean.parseBoolean(value);

        } catch (final NumberFormatException nfe) {

            return false;
        }
    }

    public static boolean hasDot(String value) {

        return value.indexOf('.') != -1;
    }

    public static Double toDouble(String value) {

        if(value == null) {

            return null;
        }

        try {

            return Double.parseDouble(value);

        } catch (final NumberFormatException nfe) {

            return null;
        }
    }

    public static Date toDate(String value) {

        return toDate(value, defaultDateFormat());
    }

    public static Date toDate(String value, SimpleDateFormat format) {

        if(value == null) {

            return null;
        }

        try {

            Date date = format.parse(value);

            // The default zone's offset at the parsed instant is added to the time, so under a
            // zone one hour ahead of UTC the result is one hour later than what the format parsed.
            int offset =  TimeZone.getDefault().getOffset(date.getTime());

            if(offset != 0) {

                date = org.apache.commons.lang3.time.DateUtils.addMilliseconds(date, offset);
            }

            return date;

        } catch (ParseException pe) {

            return null;
        }
    }

    /**
     * Replaces each {{key}} in the expression with the value of the matching pair.
     * Returns null if the braces are unbalanced or the result is empty.
     */
    public static String compileCurlyExpressionWithKeyValuePairs(String expression, Pair<String, String> ... keyValuePairs) {

        if(org.apache.commons.lang3.StringUtils.isNotBlank(expression) && keyValuePairs != null) {

            // Both counts must be even; "{{a}}" has two of each and passes, while "{{a}" has an
            // odd number of closing braces and gives null.
            if (!occursEvenNumberOfTimes(expression, "{") || !occursEvenNumberOfTimes(expression, "}")) {

                return null;
            }

            Matcher matcher = curlyPattern.matcher(expression);

            StringBuffer stringBuffer = new StringBuffer();

            while (matcher.find()) {

                String fieldName = matcher.group(1);

                String fieldValue = null;

                // The loop does not stop at the first match, so when several pairs share a key the
                // last one wins.
                for(Pair<String, String> keyValue : keyValuePairs) {

                    if(keyValue.getKey().equals(fieldName)) {

                        fieldValue = keyValue.getValue();
                    }
                }

                // A missing or blank value removes the placeholder: "Hi {{name}}" with the pair
                // ("name", "World") gives "Hi World", and without it gives "Hi ".
                if (org.apache.commons.lang3.StringUtils.isNotBlank(fieldValue)) {

                    // quoteReplacement keeps any dollar signs or backslashes in the value as
                    // literal text.
                    matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(fieldValue));

                } else {

                    matcher.appendReplacement(stringBuffer, "");
                }
            }

            // Copies the text after the last placeholder; if the whole expression was one
            // placeholder with no value, the buffer stays empty and null is returned.
            matcher.appendTail(stringBuffer);

            if(stringBuffer.length() > 0) {

                return stringBuffer.toString();
            }
        }

        return null;
    }

    /**
     * Replaces each {{field}} in the expression with the value of the object's declared field of that name.
     */
    public static String compileCurlyExpression(String expression, Object object) {

        if(org.apache.commons.lang3.StringUtils.isNotBlank(expression) && object != null) {

            if (!occursEvenNumberOfTimes(expression, "{") || !occursEvenNumberOfTimes(expression, "}")) {

                return null;
            }

            Matcher matcher = curlyPattern.matcher(expression);

            StringBuffer stringBuffer = new StringBuffer();

            while (matcher.find()) {

                final String fieldName = matcher.group(1);

                try {

                    // Only fields declared on the object's own class are found, not inherited
                    // ones.
                    Field field = object.getClass().getDeclaredField(fieldName);

                    field.setAccessible(true);

                    // A null field value or an empty toString result removes the placeholder.
                    if (field != null && field.get(object) != null && !field.get(object).toString().isEmpty()) {

                        matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(field.get(object).toString()));

                    } else {

                        matcher.appendReplacement(stringBuffer, "");
                    }

                } catch (NoSuchFieldException e) {

                    // No replacement is appended here, so the next appendReplacement or appendTail
                    // copies the unknown placeholder through verbatim.
                    logger.trace("Field {} not found when evaluating curly expression: {}, on object: {}", fieldName, expression, object);

                } catch (IllegalAccessException e) {

                    logger.error("Illegal access when evaluating curly expression", e);
                }
            }

            matcher.appendTail(stringBuffer);

            if(stringBuffer.length() > 0) {

                return stringBuffer.toString();
            }
        }

        return null;
    }

    public static boolean occursEvenNumberOfTimes(String string, String subString) {

        // Counts non-overlapping occurrences, so "{{{" counts three braces and fails.
        return org.apache.commons.lang3.StringUtils.countMatches(string, subString) % 2 == 0;
    }
}
