/*
 * Sorts the filters of chosen facets by value, as strings, numbers, dates or generic objects. The
 * kind of sort comes from the "type" setting. When that setting resolves to GENERIC, the class of
 * the first filter's actual value in each facet decides instead. Strings are compared through a
 * collator built in the constructor, which adds rules for accented vowels to the default locale's
 * rules. The "direction" setting is read again on every comparison, and only the exact string
 * "descending" reverses the order.
 */
package renretia.search.processors.response;

import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.processor.ResponseProcessor;

/**
 * Sorts facet filters by their value
 */
public class FacetFilterSortByValue extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(FacetFilterSortByValue.class);

    /**
     * Tolerance for treating two doubles as equal in the number comparator.
     */
    private final static double DELTA = 1e-8;

    public final static String PARAMETER_FACET_NAMES = "facetNames";
    public final static String PARAMETER_TYPE = "type";
    public final static String PARAMETER_DIRECTION = "direction";
    public final static String SEPARATOR = ",";
    /**
     * When this setting equals "actual", strings are sorted by the actual value; any other value
     * sorts them by the display value.
     */
    public final static String SORT = "sort";

    private List<String> facetsToProcess;

    protected static enum Type {
        NUMBER, STRING, DATE, GENERIC;

        /**
         * Matches names without regard to case; null or an unrecognised name gives GENERIC.
         */
        public final static Type getType(String value) {
            if (value == null) {
                return GENERIC;
            }
            if (value.equalsIgnoreCase("number")) {
                return NUMBER;
            }
            if (value.equalsIgnoreCase("string")) {
                return STRING;
            }
            if (value.equalsIgnoreCase("date")) {
                return DATE;
            }
            return GENERIC;
        }
    }

    /**
     * Stays GENERIC unless init finds a non-empty "type" setting.
     */
    private Type type = Type.GENERIC;

    private RuleBasedCollator collator;

    public FacetFilterSortByValue() {
        setParameter(new Parameter<Object>(PARAMETER_FACET_NAMES));
        setParameter(new Parameter<Object>(PARAMETER_DIRECTION, "ascending"));

        RuleBasedCollator defaultCollator = (RuleBasedCollator) RuleBasedCollator.getInstance();
        // Accented vowels sort right after their unaccented base letter
        String rules = "&a,A < \u00C0,\u00C1,\u00C2,\u00C3,\u00C4,\u00C5,\u00E0,\u00E1,\u00E2,\u00E3,\u00E4,\u00E5"
                + "& e,E < \u00C8,\u00C9,\u00CA,\u00CB,\u00E8,\u00E9,\u00EA,\u00EB"
                + "& o,O < \u00D2,\u00D3,\u00D4,\u00D5,\u00F2,\u00F3,\u00F4,\u00F5"
                + "& u,U < \u00D9,\u00DA,\u00DB,\u00DC,\u00F9,\u00FA,\u00FB,\u00FC"
                + "& i,I < \u00CC,\u00CD,\u00CE,\u00CF,\u00EC,\u00ED,\u00EE,\u00EF";

        try {
            // The extra rules are appended after the default rules, so they refine the default
            // ordering rather than replace it. If the combined rules fail to parse, the exception
            // is printed and construction carries on.
            this.collator = new RuleBasedCollator(defaultCollator.getRules() + rules);
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void init() {
        super.init();
        facetsToProcess = new ArrayList<String>();
        // A missing or empty type leaves the current type in place.
        if (getParameterStringValue(PARAMETER_TYPE) != null && getParameterStringValue(PARAMETER_TYPE).length() > 0) {
            type = Type.getType(getParameterStringValue(PARAMETER_TYPE));
        }
    }

    @Override
    public void process(Response response) {
        // An empty, missing or "*" facetNames setting means every facet. Otherwise it is a
        // comma-separated list of ids, trimmed.
        if (getParameterStringValue(PARAMETER_FACET_NAMES) == null || getParameterStringValue(PARAMETER_FACET_NAMES).length() <= 0 || getParameterStringValue(PARAMETER_FACET_NAMES).equals("*")) {
            facetsToProcess = new ArrayList<String>(response.getFacets().keySet());
        } else {
            facetsToProcess = Arrays.asList(getParameterStringValue(PARAMETER_FACET_NAMES).trim().split("\\s*" + SEPARATOR + "\\s*"));
        }

        for (String facetId : facetsToProcess) {
            Facet facet = response.getFacets().get(facetId);
            if (facet != null && facet.getFilters() != null && facet.getFilters().size() > 1) {

                // GENERIC looks only at the first filter. If its actual value is a String, the
                // whole facet is sorted as strings, even if later values are numbers.
                if (type == Type.STRING || (type == Type.GENERIC && facet.getFilters().get(0).getValue().getActual() instanceof String)) {
                    logger.debug("Sorting {} filters in facet {} as strings", facet.getFilters().size(), facet.getId());
                    // Each wrapper holds a CollationKey computed once per filter, so a comparison
                    // compares two prepared keys instead of collating the raw strings every time.
                    List<FacetFilterWrapper> wrappers = new ArrayList<FacetFilterWrapper>(facet.getFilters().size());
                    for (FacetFilter filter : facet.getFilters()) {
                        wrappers.add(new FacetFilterWrapper(collator, filter, getParameterStringValue(SORT).equals("actual")));
                    }
                    Collections.sort(wrappers, new Comparator<FacetFilterWrapper>() {
                        public int compare(FacetFilterWrapper f1, FacetFilterWrapper f2) {
                            int i = f1.getCollationKey().compareTo(f2.getCollationKey());
                            if (getParameterStringValue(PARAMETER_DIRECTION).equals("descending")) {
                                i *= -1;
                            }
                            return i;
                        }
                    });
                    // The wrapper list has the same size as the filter list, so writing back by
                    // index replaces every slot with the sorted filter.
                    for (int i = 0; i < wrappers.size(); i++) {
                        facet.getFilters().set(i, wrappers.get(i).getFilter());
                    }
                } else if (type == Type.NUMBER || (type == Type.GENERIC && facet.getFilters().get(0).getValue().getActual() instanceof Number)) {
                    logger.debug("Sorting {} filters in facet {} as numbers", facet.getFilters().size(), facet.getId());
                    Collections.sort(facet.getFilters(), new Comparator<FacetFilter>() {
                        public int compare(FacetFilter f1, FacetFilter f2) {
                            double n1 = getNumericValue(f1.getValue().getActual());
                            double n2 = getNumericValue(f2.getValue().getActual());
                            // For values 2 and 10 this gives -1, so 2 comes first in ascending
                            // order; "descending" multiplies the result by -1 and puts 10 first.
                            int i = (n1 < n2 ? -1 : (Math.abs(n1 - n2) < DELTA ? 0 : 1));
                            if (getParameterStringValue(PARAMETER_DIRECTION).equals("descending")) {
                                i *= -1;
                            }
                            logger.trace("Comparing {} and {}", f1.getValue().getActualAsString(), f2.getValue().getActualAsString());
                            return i;
                        }
                    });
                } else if (type == Type.DATE || (type == Type.GENERIC && facet.getFilters().get(0).getValue().getActual() instanceof Date)) {
                    logger.debug("Sorting {} filters in facet {} as dates", facet.getFilters().size(), facet.getId());
                    Collections.sort(facet.getFilters(), new Comparator<FacetFilter>() {
                        public int compare(FacetFilter f1, FacetFilter f2) {
                            Date date1 = getDateValue(f1.getValue().getActual());
                            Date date2 = getDateValue(f2.getValue().getActual());
                            int i = date1.compareTo(date2);
                            if (getParameterStringValue(PARAMETER_DIRECTION).equals("descending")) {
                                i *= -1;
                            }
                            logger.trace("Comparing {} and {}", f1.getValue().getActualAsString(), f2.getValue().getActualAsString());
                            return i;
                        }
                    });
                } else {
                    logger.debug("Sorting {} filters in facet {} as generic objects", facet.getFilters().size(), facet.getId());
                    Collections.sort(facet.getFilters(), new Comparator<FacetFilter>() {

                        public int compare(FacetFilter f1, FacetFilter f2) {
                            int i;
                            Object o1 = f1.getValue().getActual();
                            Object o2 = f2.getValue().getActual();
                            // Values that are both Comparable use their natural order; otherwise
                            // the collator compares them.
                            if (o1 instanceof Comparable && o2 instanceof Comparable) {
                                i = ((Comparable) o1).compareTo(o2);
                            } else {
                                i = collator.compare(f1.getValue().getActual(), f2.getValue().getActual());
                            }
                            if (getParameterStringValue(PARAMETER_DIRECTION).equals("descending")) {
                                i *= -1;
                            }
                            logger.trace("Comparing {} and {}", f1.getValue().getActualAsString(), f2.getValue().getActualAsString());
                            return i;
                        }

                    });
                }

            }
        }
    }

    /**
     * Unboxes Double, Float, Long and Integer directly and parses any other value from its string
     * form, so "3.5" gives 3.5. A null or unparseable value gives 0, and such filters sort
     * alongside real zeros.
     */
    private double getNumericValue(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Float) {
            return (Float) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else {
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (NumberFormatException nfe) {
                return 0;
            }
        }
    }

    /**
     * Any value that is not a Date becomes the epoch, so those filters come first in ascending
     * order and last in descending order.
     */
    private Date getDateValue(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        } else {
            return new Date(0);
        }
    }

    /**
     * Pairs a string filter with its precomputed collation key, so the sorted order can be mapped
     * back to the filters.
     */
    static class FacetFilterWrapper {

        private CollationKey collationKey;
        private FacetFilter<String> filter;

        public FacetFilterWrapper(Collator collator, FacetFilter<String> filter, boolean sortActual) {
            this.filter = filter;
            // The key is built from the actual value when sortActual is true, otherwise from the
            // display value.
            this.collationKey = collator.getCollationKey(sortActual ? filter.getValue().getActual() : filter.getValue().getDisplay());
        }

        CollationKey getCollationKey() {
            return this.collationKey;
        }

        FacetFilter<String> getFilter() {
            return this.filter;
        }

    }
}
