/*
 * Turns a tag's style attribute into a CSS class name. Only from creates instances.
 */
package renretia.ui.jsp.util.style;

/**
 * A named look of a tag, e.g. "breadcrumb-capsules" or "pagination-arrows", given as the tag's
 * style attribute. It is rendered as a CSS class of the same name, which the style sheet defines.
 */
public class Style {

    private final String name;

    private Style(String name) {
        this.name = name;
    }

    /**
     * @param name the style name; null or blank means no style
     * @return the style, or null when there is none
     */
    public static Style from(String name) {
        // The name is trimmed, so " pagination-arrows " gives the class "pagination-arrows". An
        // instance never holds a blank name.
        return name == null || name.trim().isEmpty() ? null : new Style(name.trim());
    }

    public String getCssClass() {
        return name;
    }
}
