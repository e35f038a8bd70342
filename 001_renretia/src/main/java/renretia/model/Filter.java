/*
 * Represents one query filter and its text form. The field, value, match and exclude settings
 * drive matches. equals and hashCode use only field, value and exclude. toString writes the
 * escaped text whose grammar the class comment gives. copy and copyTo duplicate a filter with a
 * fresh Value, so the copy's value can change without touching the original.
 */
package renretia.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import renretia.model.values.Range;

/**
 * Restricts a query to the results whose field has the filter's value.
 * <p/>
 * Two filters are equal when they have the same field, value and exclude flag. Display, match,
 * optional, group and hidden take no part, so a filter read back from a URL still finds the
 * facet filter it was made from.
 * <p/>
 * {@link #toString()} gives the text that {@link renretia.search.FilterParser} reads back, and
 * that travels as the URL parameter "f":
 * <pre>
 *   [-]field:value[;display=text][;match=partial|left_partial|right_partial][;optional=value][;hidden][;group=n]
 * </pre>
 * A leading "-" excludes. A value is text, a date such as 2011-12-23T00:00:00.000Z (UTC), or a
 * range such as [2011-01-01T00:00:00.000Z TO *] where a brace marks an excluded end and "*" an
 * open one. A backslash escapes the next character, so "\;" is a literal ';', and "\p" stands for
 * '|', which the text never contains (facet query keys use '|' as their separator). Text that
 * would read as a date or a range starts with a backslash.
 */
public class Filter<T> implements Serializable {

    /**
     * Dates in the filter text, always in UTC.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Text of exactly this shape is prefixed with a backslash in toString, so it is read back as
     * text rather than as a date.
     */
    public static final String DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z";

    /**
     * EXACT matches the whole value, PARTIAL any part of it, LEFT_PARTIAL its end (a wildcard on
     * the left) and RIGHT_PARTIAL its start (a wildcard on the right).
     */
    public enum Match {
        EXACT, PARTIAL, LEFT_PARTIAL, RIGHT_PARTIAL
    }

    /**
     * VALUE makes the filter one of several alternatives on its field, joined with OR.
     */
    public enum Optional {
        NONE, VALUE
    }

    private String field;
    /**
     * A filter built with the no-argument constructor starts with an empty Value, not null.
     */
    private Value<T> value = new Value<T>();
    private boolean exclude;
    private boolean hidden;
    private Match match = Match.EXACT;
    private Optional optional = Optional.NONE;
    /**
     * -1 marks no group and keeps ";group" out of the text.
     */
    private int group = -1;

    public Filter() {
    }

    public Filter(String field, T actual) {
        this(field, new Value<T>(actual));
    }

    public Filter(String field, Value<T> value) {
        this.field = field;
        this.value = value;
    }

    public Filter(String field, T actual, String display) {
        this(field, new Value<T>(actual, display));
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Value<T> getValue() {
        return value;
    }

    public void setValue(Value<T> value) {
        this.value = value;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    /**
     * Hidden filters restrict the search but are not shown, nor written into URLs.
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    public Optional getOptional() {
        return optional;
    }

    public void setOptional(Optional optional) {
        this.optional = optional;
    }

    /**
     * @return the refinement group, or -1 for none
     */
    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * Compares the texts of the result's values for this field with the filter's value, using
     * the filter's match, and inverts the outcome for an exclude filter. A result without the
     * field matches only an exclude filter.
     */
    public boolean matches(Result result) {
        boolean found = false;
        // A null result, or one without this field, leaves found false.
        Field resultField = result != null ? result.getFields().get(field) : null;
        if (resultField != null) {
            // A null filter value compares as the empty string, as do null entries in the result's
            // value list.
            String expected = value != null ? value.getActualAsString() : "";
            for (Object v : resultField.getValues()) {
                String text = v != null ? ((Value) v).getActualAsString() : "";
                // Take expected "cat": PARTIAL matches "concatenate", LEFT_PARTIAL matches
                // "bobcat", RIGHT_PARTIAL matches "catalog", and EXACT matches only "cat".
                if (match == Match.PARTIAL ? text.contains(expected)
                        : match == Match.LEFT_PARTIAL ? text.endsWith(expected)
                        : match == Match.RIGHT_PARTIAL ? text.startsWith(expected)
                        : text.equals(expected)) {
                    found = true;
                    break;
                }
            }
        }
        // This inverts the outcome for exclude filters. Found and not excluded gives true, and not
        // found but excluded also gives true.
        return exclude != found;
    }

    /**
     * @return a filter with the same settings and its own copy of the value
     */
    public Filter<T> copy() {
        Filter<T> copy = new Filter<T>();
        // copyTo is shared with FacetFilter.copy, which sets its own state after it.
        copyTo(copy);
        return copy;
    }

    protected void copyTo(Filter<T> copy) {
        copy.field = field;
        if (value != null) {
            // The new Value takes the same actual object, so only the wrapper is new. The display
            // is copied only when set, so an unset display stays unset.
            copy.value = new Value<T>(value.getActual());
            if (value.hasDisplay()) {
                copy.value.setDisplay(value.getDisplay());
            }
        } else {
            copy.value = null;
        }
        copy.exclude = exclude;
        copy.hidden = hidden;
        copy.match = match;
        copy.optional = optional;
        copy.group = group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Filter)) {
            return false;
        }
        Filter that = (Filter) o;
        // Any Filter subclass passes the instanceof test, so a FacetFilter and a plain Filter with
        // the same field, value and exclude flag are equal.
        return exclude == that.exclude
                && (field != null ? field.equals(that.field) : that.field == null)
                && (value != null ? value.equals(that.value) : that.value == null);
    }

    @Override
    public int hashCode() {
        // Built from the same three properties as equals, so equal filters hash alike.
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return 31 * result + (exclude ? 1 : 0);
    }

    /**
     * @return the filter text described above
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (exclude) {
            buf.append('-');
        }
        // Colons and semicolons in the field are escaped, so they are not taken as the end of the
        // field or the start of an option.
        String fieldText = escape(field != null ? field : "", ":;");
        // A field starting with "-" gets a backslash so the leading "-" is not read as exclude;
        // for example, field "-x" writes "\-x:".
        buf.append(fieldText.startsWith("-") ? "\\" + fieldText : fieldText);
        buf.append(':');

        Object actual = value != null ? value.getActual() : null;
        if (actual instanceof Range) {
            Range range = (Range) actual;
            // For example, a range from 1 with an open end and an included start writes "[1 TO
            // *]"; an excluded start writes "{" instead.
            buf.append(range.isFromExcluded() ? '{' : '[');
            buf.append(range.isFromEmpty() ? "*" : boundToString(range.getFrom()));
            buf.append(" TO ");
            buf.append(range.isToEmpty() ? "*" : boundToString(range.getTo()));
            buf.append(range.isToExcluded() ? '}' : ']');
        } else if (actual instanceof Date) {
            buf.append(formatDate((Date) actual));
        } else if (actual != null) {
            // Only ';' is special in plain values, so "a;b" writes "a\;b" and "x|y" writes "x\py".
            String text = escape(actual.toString(), ";");
            // Text that would be read back as a range or a date is marked as text.
            if (text.startsWith("[") || text.startsWith("{") || text.matches(DATE_PATTERN)) {
                // For example, the text "[draft]" writes "\[draft]", so it is read as text, not as
                // a range.
                buf.append('\\');
            }
            buf.append(text);
        }

        // The display is written only when it differs from the actual value's text; for example,
        // actual "en" with display "English" adds ";display=English".
        if (value != null && value.hasDisplay() && !value.getDisplay().equals(value.getActualAsString())) {
            buf.append(";display=").append(escape(value.getDisplay(), ";"));
        }
        if (match != null && match != Match.EXACT) {
            // Enum names are written in lower case, for example LEFT_PARTIAL as "left_partial".
            buf.append(";match=").append(match.name().toLowerCase());
        }
        if (optional != null && optional != Optional.NONE) {
            buf.append(";optional=").append(optional.name().toLowerCase());
        }
        if (hidden) {
            buf.append(";hidden");
        }
        if (group != -1) {
            buf.append(";group=").append(group);
        }
        return buf.toString();
    }

    private static String boundToString(Object bound) {
        if (bound instanceof Date) {
            return formatDate((Date) bound);
        }
        // Bounds also escape the space, ']' and '}', which would otherwise end the bound or the
        // range early.
        String text = escape(bound.toString(), "; ]}");
        // A literal "*" bound becomes "\*", so it is not read as an open end.
        return text.equals("*") ? "\\*" : text;
    }

    private static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call, because one instance must not be shared
        // between threads. Setting UTC keeps the trailing 'Z' true.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Puts a backslash before each backslash and each of the special characters, and writes '|'
     * as "\p".
     */
    private static String escape(String text, String specials) {
        StringBuilder buf = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // For example, "a|b\c" with no specials writes "a\pb\\c".
            if (c == '|') {
                buf.append("\\p");
            } else {
                // Backslashes are always doubled, so a written "\p" can only come from '|'.
                if (c == '\\' || specials.indexOf(c) >= 0) {
                    buf.append('\\');
                }
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
