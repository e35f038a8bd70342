/*
 * Extends Message with a name, a title and an ordered list of values with its own Facts, so one
 * message can carry many values of type T besides the single value it inherits.
 */
package renretia.model.messages;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Facts;

/**
 * A message holding a named list of values, e.g. a group of suggestions or of statistics.
 */
public class Group<T> extends Message<T> {

    private String name;
    private String title = "";
    /**
     * Returned live by getValues; addValue appends, so insertion order is kept.
     */
    private List<T> values = new ArrayList<T>();
    /**
     * Each group makes its own Facts, so groups never share one.
     */
    private Facts facts = new Facts();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the title, "" until one is set
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<T> getValues() {
        return values;
    }

    public void addValue(T value) {
        values.add(value);
    }

    public Facts getFacts() {
        return facts;
    }
}
