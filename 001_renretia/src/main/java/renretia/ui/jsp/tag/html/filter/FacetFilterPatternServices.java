/*
 * Bundle of the helpers a FacetFilterPattern renders with: a query factory, the localizer and
 * formatter, the resolver of the request URI, and the CSS class aggregator. clone keeps every
 * helper but the aggregator, because an aggregator collects classes as rendering adds them and
 * each filter needs its own set.
 */
package renretia.ui.jsp.tag.html.filter;

import renretia.search.QueryFactory;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.util.html.Formatter;
import renretia.util.html.Localizer;

/**
 * The helpers a {@link FacetFilterPattern} renders with.
 */
public class FacetFilterPatternServices {

    private final QueryFactory queryFactory;
    private final Localizer localizer;
    private final Formatter formatter;
    private final RequestURIResolver uriResolver;
    /**
     * This is the one helper that differs between clones; the others are shared by reference.
     */
    private final CssClassAggregator cssClassAggregator;

    public FacetFilterPatternServices(QueryFactory queryFactory,
                                      Localizer localizer,
                                      Formatter formatter,
                                      RequestURIResolver uriResolver,
                                      CssClassAggregator cssClassAggregator) {
        this.queryFactory = queryFactory;
        this.localizer = localizer;
        this.formatter = formatter;
        this.uriResolver = uriResolver;
        this.cssClassAggregator = cssClassAggregator;
    }

    /**
     * @return the same helpers with another class aggregator, e.g. for a related filter
     */
    public FacetFilterPatternServices clone(CssClassAggregator cssClassAggregator) {
        // Example: cloning with a new aggregator for a related filter leaves this instance's
        // aggregator, and the classes already added to it, untouched.
        return new FacetFilterPatternServices(queryFactory, localizer, formatter, uriResolver, cssClassAggregator);
    }

    public Localizer getLocalizer() {
        return localizer;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public RequestURIResolver getUriResolver() {
        return uriResolver;
    }

    public CssClassAggregator getCssClassAggregator() {
        return cssClassAggregator;
    }
}
