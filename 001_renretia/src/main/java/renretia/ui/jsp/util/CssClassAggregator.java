/*
 * Builds the class attribute of an HTML element from the tag's own class, an optional style, and
 * classes added along the way. Added classes are trimmed and kept in a LinkedHashSet, so they come
 * out in the order first added and duplicates collapse. getAggregated merges everything into a new
 * set on each call and joins it with spaces.
 */
package renretia.ui.jsp.util;

import java.util.LinkedHashSet;
import java.util.Set;

import renretia.ui.jsp.util.style.Style;

/**
 * Collects the CSS classes of an element: the tag's own class, its style, the classes added by
 * the page (addCssClass, addDynamicCssClass) and those the tag adds while rendering (first,
 * last, ...). Null and empty classes are skipped, and a class given twice appears once.
 */
public class CssClassAggregator {

    private final String cssClass;

    private final Style style;

    /**
     * Insertion-ordered and free of duplicates; it holds only trimmed, non-blank classes.
     */
    private final Set<String> added = new LinkedHashSet<String>();

    public CssClassAggregator(String cssClass, String addCssClass, String addDynamicCssClass) {
        this(cssClass, addCssClass, addDynamicCssClass, null);
    }

    /**
     * @param cssClass           the tag's own class
     * @param addCssClass        classes added by the page
     * @param addDynamicCssClass a class added by the page from data, already formatted as a CSS
     *                           name
     * @param style              the style, or null
     */
    public CssClassAggregator(String cssClass, String addCssClass, String addDynamicCssClass, Style style) {
        this.cssClass = cssClass;
        this.style = style;
        addCssClass(addCssClass);
        addDynamicCssClass(addDynamicCssClass);
    }

    /**
     * @return the tag's own class
     */
    public String getCssClass() {
        return cssClass;
    }

    public void addCssClass(String cssClass) {
        // Blank and null classes are dropped. A string with spaces inside stays one entry, so "a
        // b" and "b a" are both kept.
        if (cssClass != null && cssClass.trim().length() > 0) {
            added.add(cssClass.trim());
        }
    }

    /**
     * Adds a class derived from the data shown, e.g. "f-4" for a filter's share of the counts.
     */
    public void addDynamicCssClass(String cssClass) {
        addCssClass(cssClass);
    }

    public boolean hasAddedCssClasses() {
        return !added.isEmpty();
    }

    /**
     * @return the classes added to the tag's own class and style, space separated
     */
    public String getAggregatedAddedCssClasses() {
        return String.join(" ", added);
    }

    /**
     * @return all classes, space separated: the own class, the style, then the added classes
     */
    public String getAggregated() {
        // Example: own class " result ", a style with class "compact", and added "first" and
        // "result" give "result compact first", the second "result" collapsing into the first.
        Set<String> all = new LinkedHashSet<String>();
        if (cssClass != null && cssClass.trim().length() > 0) {
            all.add(cssClass.trim());
        }
        if (style != null) {
            all.add(style.getCssClass());
        }
        all.addAll(added);
        return String.join(" ", all);
    }
}
