package renretia.ui.jsp.tag.html.tabs;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import renretia.html.ContainerTag;
import renretia.html.attr.Attribute;
import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Value;
import renretia.search.QueryFactory;
import renretia.ui.jsp.tag.FacetFilterTag;
import renretia.ui.jsp.tag.html.AbstractPattern;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.util.html.Formatter;

public class FilterTabsPattern extends AbstractPattern {

    private final RequestURIResolver uriResolver;
    private final Query queryForLinks;
    private final QueryFactory queryFactory;
    private final Formatter formatter;
    private final String allLabel;
    private final String filters;
    private final String fieldName;
    private final FacetFilterTag.CountNumber countNumber;
    private final boolean facetIsApplied;
    private final long allResultCount;
    private Filter appliedFilter;
    private final List<FacetFilter> facetFilters;
    private final Facet facet;
    private final List<String> alwaysEnabledFilters;
    private final boolean clickToRemove;
    private final boolean validate;

    public FilterTabsPattern(Writer writer,
                             Query queryForLinks,
                             QueryFactory queryFactory,
                             Formatter formatter,
                             FacetFilterTag.CountNumber countNumber,
                             String allLabel,
                             String fieldName,
                             String filters,
                             boolean facetIsApplied,
                             long allResultCount,
                             Filter appliedFilter,
                             List<FacetFilter> facetFilters,
                             Facet facet,
                             boolean clickToRemove,
                             List<String> alwaysEnabledFilters,
                             boolean validate,
                             RequestURIResolver uriResolver) {
        super(writer, FilterTabsPattern.class);
        this.queryForLinks = queryForLinks;
        this.queryFactory = queryFactory;
        this.formatter = formatter;
        this.allLabel = allLabel;
        this.countNumber = countNumber;
        this.filters = filters;
        this.fieldName = fieldName;
        this.facetIsApplied = facetIsApplied;
        this.allResultCount = allResultCount;
        this.appliedFilter = appliedFilter;
        this.facetFilters = facetFilters;
        this.facet = facet;
        this.alwaysEnabledFilters = alwaysEnabledFilters;
        this.clickToRemove = clickToRemove;
        this.validate = validate;
        this.uriResolver = uriResolver;
    }

    /**
     * Writes an optional "All" tab, then one li per comma-separated entry of filters. The "All"
     * tab is active and unlinked while the facet is not applied.
     */
    public void html() throws IOException {

        String urlWithAppliedFilterRemoved = uriResolver.resolveHref(queryForLinks);

        if (allLabel != null && allLabel.length() > 0) {

            Attribute.Class aClass = cls("filter", "all");
            if (!facetIsApplied) {
                aClass.add("active");
            }

            ContainerTag li = li(aClass);
            if (facetIsApplied) {
                li.append(span(cls("label")).with(
                        a(href(urlWithAppliedFilterRemoved)).with(
                                text(allLabel)
                        )
                ));
            } else {
                li.append(span(cls("label")).with(text(allLabel)));
            }
            li.append(span(cls("metadata")).with(text(getCount(allResultCount))));

            li.close().validate();
        }

        // split the filter param by commas, for optional specification of a label
        // on each value, separate the filter value combinations from their labels
        // by an equals sign e.g. "UK=United Kingdom"
        for (String fieldCombination : filters.split(",")) {
            // Example: "UK|US=United Kingdom and United States" gives the values UK and US and
            // that label. Anything after a second "=" is dropped.
            String[] valueCombinationArray = fieldCombination.split("=");

            // split the value combination by pipes, just in case
            // there are multiple values e.g. "UK|US=United Kingdom and United States"
            String[] actualValues = valueCombinationArray[0].split("\\|");
            String actualValue = "";
            String displayValue = "";

            // if no label specified for the value combination, join the values with slashes e.g. "UK/US"
            if (valueCombinationArray.length > 1) {
                displayValue = valueCombinationArray[1];
            } else {
                for (String v : actualValues) {
                    if (actualValue.length() > 0) {
                        actualValue += "/";
                        displayValue += "/";
                    }
                    actualValue += v;
                    displayValue += v;
                }

            }

            // create list of FacetFilter objects
            List<FacetFilter> tabFilters = new ArrayList<FacetFilter>();

            // used to know if at least one of the tab's filter values is available in the current result set
            // (based on whether there is a matching facet filter or not)
            boolean hasFilters = false;

            // find the matching facet filter for this value combination
            // otherwise create a new FacetFilter for query building purposes
            for (String actual : actualValues) {
                boolean foundMatchingFilterForValue = false;
                if (facetFilters != null && facet != null) {
                    for (FacetFilter fi : facetFilters) {
                        // Matches on the facet value's display text, ignoring case, not on its
                        // actual value.
                        if (fi.getValue().getDisplay().equalsIgnoreCase(actual)) {
                            // add a copy of the facet filter (with its count from the current result set)
                            tabFilters.add(fi.copy());
                            foundMatchingFilterForValue = true;
                            hasFilters = true;
                            break;
                        }
                    }
                }
                if (!foundMatchingFilterForValue) {
                    // create a new filter on the configured field name, or the facet's field
                    FacetFilter unrepresentedFilter = new FacetFilter();
                    // Field falls back to the facet's field, then to the empty string.
                    unrepresentedFilter.setField((fieldName != null ? fieldName : (facet != null ? facet.getField() : "")));
                    unrepresentedFilter.setValue(new Value(actual, displayValue));
                    // Always-enabled values count as available even when absent from the results.
                    if (alwaysEnabledFilters != null &&
                            alwaysEnabledFilters.contains(actual)) {
                        hasFilters = true;
                    }
                    tabFilters.add(unrepresentedFilter);
                }
            }

            // can only tell if a facet filter is 'active' if there's a value selected at all and it matches the display value for this tab
            boolean isActiveFilter = false;

            if (tabFilters != null && appliedFilter != null) {
                // Depends on the tab label being set as each filter's display below, so the
                // applied filter carries this tab's label.
                isActiveFilter = appliedFilter.getValue().getDisplay().equals(displayValue);
            }

            String url = null;

            long totalCount = 0;

            String metadata = "0";

            // With validation on, a tab links only if at least one value is in the results or
            // always enabled.
            if (tabFilters != null &&
                    tabFilters.size() > 0 &&
                    queryForLinks != null &&
                    (hasFilters || !validate)) {

                Query fq = queryFactory.cloneAndReset(queryForLinks);

                // use value filter if there are multiple values for this filter
                boolean optional = tabFilters.size() > 1;

                // These are copies, so the response's own facet filters keep their optional flag
                // and display text for any later reader.
                for (FacetFilter f : tabFilters) {

                    if (optional) {
                        f.setOptional(Filter.Optional.VALUE);
                    }
                    // override the display value with the tab's label
                    f.getValue().setDisplay(displayValue);
                    fq.addFilter(f);

                    // add to the total counts for all filters
                    totalCount += f.getCount();
                }

                // The active tab gets no link unless clickToRemove supplies the removal URL.
                if (isActiveFilter || fq == null) {
                    url = null;
                } else {
                    url = uriResolver.resolveHref(fq);
                }
                metadata = getCount(totalCount);

            }

            Attribute.Class aClass = cls("filter", formatter.formatAsCssName(displayValue));
            if (isActiveFilter) {
                aClass.add("active");
            } else if (tabFilters == null || tabFilters.size() == 0 || totalCount < 1) {
                aClass.add("inactive");
            }

            ContainerTag li = li(aClass);

            if (url == null && !(isActiveFilter && clickToRemove)) {
                li.append(span(cls("label")).with(text(displayValue)));
            } else {
                li.append(span(cls("label")).with(
                        a(href(isActiveFilter && clickToRemove ? urlWithAppliedFilterRemoved : url)).with(
                                text(displayValue)
                        ))
                );
            }
            if (countNumber != FacetFilterTag.CountNumber.NONE) {
                li.append(span(cls("metadata")).with(text(metadata)));
            }

            li.close().validate();
        }
    }


    /**
     * NONE and any other mode fall back to the plain number.
     */
    private String getCount(long count) {
        if (countNumber == FacetFilterTag.CountNumber.ROUNDED) {
            return formatter.toRoundedString(count);
        } else if (countNumber == FacetFilterTag.CountNumber.FORMATTED) {
            return formatter.formatNumber(count, "integer");
        } else {
            return Long.toString(count);
        }
    }

}
