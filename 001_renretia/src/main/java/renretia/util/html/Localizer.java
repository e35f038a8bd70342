package renretia.util.html;

import renretia.model.Value;

/**
 * Looks up the text shown for keys and values in one locale.
 */
public interface Localizer {

    /**
     * @return the value, with its display replaced by the localized text if there is one
     */
    Value getLocalized(Value value);

    /**
     * @return the localized text, or the key itself if there is none
     */
    String getLocalized(String key);

}
