/*
 * Carries one typed value with a type key, a label and a count. Until set, type, label and value
 * are null and count is 0.
 */
package renretia.model.messages;

import java.io.Serializable;

/**
 * A message that comes with a response, e.g. a spelling suggestion ("spelling"), facet queries
 * ("FACET_QUERIES"), statistics ("stats") or a warning ("WARN"). Responses select messages by
 * type.
 */
public class Message<T> implements Serializable {

    /**
     * Free text; nothing here limits it to the known types, so readers must match it exactly.
     */
    private String type;
    private String label;
    private T value;
    /**
     * A long, so counts beyond the int range fit.
     */
    private long count;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
