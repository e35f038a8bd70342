package renretia.model.values;

import java.io.Serializable;

/**
 * A range between two values. A null or empty end is open, and either end may be excluded.
 */
public class Range<T> implements Serializable {

    private T from;
    private T to;
    private boolean fromExcluded;
    private boolean toExcluded;

    /**
     * Leaves both ends null and both included, so the range is open at both sides.
     */
    public Range() {
    }

    public Range(T from, T to) {
        this.from = from;
        this.to = to;
    }

    public T getFrom() {
        return from;
    }

    public void setFrom(T from) {
        this.from = from;
    }

    public T getTo() {
        return to;
    }

    public void setTo(T to) {
        this.to = to;
    }

    public boolean isFromExcluded() {
        return fromExcluded;
    }

    public void setFromExcluded(boolean fromExcluded) {
        this.fromExcluded = fromExcluded;
    }

    public boolean isToExcluded() {
        return toExcluded;
    }

    public void setToExcluded(boolean toExcluded) {
        this.toExcluded = toExcluded;
    }

    /**
     * @return true when the lower end is null or has empty text
     */
    public boolean isFromEmpty() {
        return from == null || from.toString().isEmpty();
    }

    public boolean isToEmpty() {
        // Same rule as isFromEmpty, applied to the upper end.
        return to == null || to.toString().isEmpty();
    }

    /**
     * @return "from a to b", "from a" or "to b", and "" when both ends are open
     */
    public String getDisplay() {
        StringBuilder buf = new StringBuilder();
        if (!isFromEmpty()) {
            buf.append("from ").append(from);
        }
        if (!isToEmpty()) {
            // A space goes in only after a lower end, e.g. ends 1 and 5 give "from 1 to 5", and an
            // upper end 5 alone gives "to 5".
            if (buf.length() > 0) {
                buf.append(" ");
            }
            buf.append("to ").append(to);
        }
        return buf.toString();
    }

    /**
     * Empty ends are equal whether null or "".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Range)) {
            return false;
        }
        Range that = (Range) o;
        // Empty ends match by emptiness alone, so new Range("", null) equals new Range(null, "");
        // non-empty ends use their own equals, so Integer 5 and String "5" differ.
        return fromExcluded == that.fromExcluded && toExcluded == that.toExcluded
                && (isFromEmpty() ? that.isFromEmpty() : from.equals(that.from))
                && (isToEmpty() ? that.isToEmpty() : to.equals(that.to));
    }

    @Override
    public int hashCode() {
        // Empty ends hash as 0 whether null or "", which keeps hashCode consistent with equals.
        int result = isFromEmpty() ? 0 : from.hashCode();
        result = 31 * result + (isToEmpty() ? 0 : to.hashCode());
        result = 31 * result + (fromExcluded ? 1 : 0);
        return 31 * result + (toExcluded ? 1 : 0);
    }

    /**
     * Written like a Solr range, e.g. "[a TO *]" or "{1 TO 5]", where a brace marks an excluded
     * end and "*" an open one.
     */
    @Override
    public String toString() {
        // Exclusion flags apply to open ends too, e.g. an excluded empty lower end and an upper
        // end 5 give "{* TO 5]".
        return (fromExcluded ? "{" : "[") + (isFromEmpty() ? "*" : from.toString()) + " TO "
                + (isToEmpty() ? "*" : to.toString()) + (toExcluded ? "}" : "]");
    }
}
