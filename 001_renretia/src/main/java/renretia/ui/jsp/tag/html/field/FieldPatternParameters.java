/*
 * Immutable bundle of the rendering options a FieldTag passes to a FieldPattern, one field per tag
 * attribute, set once in the constructor and read through getters. It keeps FieldPattern apart
 * from the tag, since anything that renders a field can build one of these instead of setting tag
 * attributes. No value is checked or defaulted here; defaults such as "span" elements, escape on
 * and show -1 come from the caller.
 */
package renretia.ui.jsp.tag.html.field;

/**
 * How a {@link FieldPattern} renders a field.
 */
public class FieldPatternParameters {

    /**
     * May be null when the tag had neither a field name nor a field.
     */
    private final String fieldName;
    private final boolean multivalued;
    private final String separator;
    private final String defaultValue;
    private final String label;
    private final String labelElement;
    private final boolean escape;
    private final String valueElement;
    private final String toolTip;
    private final int show;
    private final String target;
    /**
     * Prefix and suffix are passed through as given; FieldTag supplies empty strings when they are
     * unset.
     */
    private final String prefix;
    private final String suffix;
    private final String format;
    private final int maxCharacters;
    private final String urlField;
    private final String url;

    /**
     * @param separator    splits a value into several, or null
     * @param escape       true to clean the texts of markup other than em
     * @param show         how many values of a multivalued field to show; below 0 for all
     * @param urlField     the field of the result whose value the values link to, or null
     * @param url          the URL the values link to, or null
     */
    public FieldPatternParameters(String fieldName,
                                  boolean multivalued,
                                  String separator,
                                  String defaultValue,
                                  String label,
                                  String labelElement,
                                  boolean escape,
                                  String valueElement,
                                  String toolTip,
                                  int show,
                                  String target,
                                  String prefix,
                                  String suffix,
                                  String format,
                                  int maxCharacters,
                                  String urlField,
                                  String url) {
        this.fieldName = fieldName;
        this.multivalued = multivalued;
        this.separator = separator;
        this.defaultValue = defaultValue;
        this.label = label;
        this.labelElement = labelElement;
        this.escape = escape;
        this.valueElement = valueElement;
        this.toolTip = toolTip;
        this.show = show;
        this.target = target;
        this.prefix = prefix;
        this.suffix = suffix;
        this.format = format;
        this.maxCharacters = maxCharacters;
        this.urlField = urlField;
        this.url = url;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isMultivalued() {
        return multivalued;
    }

    public String getSeperator() {
        return separator;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelElement() {
        return labelElement;
    }

    public boolean isEscape() {
        return escape;
    }

    public String getValueElement() {
        return valueElement;
    }

    public String getToolTip() {
        return toolTip;
    }

    public int getShow() {
        return show;
    }

    public String getTarget() {
        return target;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getFormat() {
        return format;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public String getUrlField() {
        return urlField;
    }

    public String getUrl() {
        return url;
    }
}
