/*
 * Static helper for putting tracking values into a response's Facts; the private constructor keeps
 * it from being instantiated.
 */
package renretia.activity.utils;

import renretia.model.Facts;

/**
 * Helpers for the tracking information a search platform hands back with a response, e.g. the id
 * Fusion gives a query, which a click on one of its results can then refer to.
 */
public class TrackingUtils {

    private TrackingUtils() {
    }

    /**
     * Adds the value to the facts under the key; a null value adds nothing.
     */
    public static void addTrackingInformation(Facts facts, String key, Object value) {
        // A null Facts is skipped, just as a null value is.
        if (facts != null && value != null) {
            facts.addValue(key, value);
        }
    }
}
