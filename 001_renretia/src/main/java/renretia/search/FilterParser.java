package renretia.search;

import renretia.model.Filter;

/**
 * Reads a filter from the text that {@link Filter#toString()} writes.
 */
public interface FilterParser {

    /**
     * @throws IllegalArgumentException when the text is not a filter
     */
    Filter parse(String text);

}
