/*
 * Declaration order carries meaning: ordinals rise as the units get finer.
 */
package renretia.util;

/**
 * Units of time, from the coarsest to the finest (see DateRangeUtils.smallestDateUnit).
 */
public enum DateUnit {

    YEAR,
    MONTH,
    WEEK,
    DAY,
    HOUR,
    MINUTE,
    SECOND

}
