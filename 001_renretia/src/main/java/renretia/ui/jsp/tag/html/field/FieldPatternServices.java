/*
 * Bundle of the helpers a FieldPattern needs, built fresh by FieldTag.html for each render and
 * read through getters. It carries the class aggregator that collects CSS classes, the localizer
 * and formatter, the URL decorator built with the tag's click-tracking flag, and the resolver of
 * the request URI. It holds references only, and each helper keeps its own state.
 */
package renretia.ui.jsp.tag.html.field;

import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.ui.jsp.util.URLDecorator;
import renretia.util.html.Formatter;
import renretia.util.html.Localizer;

/**
 * The helpers a {@link FieldPattern} renders with.
 */
public class FieldPatternServices {

    private final CssClassAggregator cssClassAggregator;
    private final Localizer localizer;
    private final Formatter formatter;
    private final URLDecorator urlDecorator;
    private final RequestURIResolver uriResolver;

    public FieldPatternServices(CssClassAggregator cssClassAggregator,
                                Localizer localizer,
                                Formatter formatter,
                                URLDecorator urlDecorator,
                                RequestURIResolver uriResolver) {
        this.cssClassAggregator = cssClassAggregator;
        this.localizer = localizer;
        this.formatter = formatter;
        this.urlDecorator = urlDecorator;
        this.uriResolver = uriResolver;
    }

    public CssClassAggregator getCssClassAggregator() {
        return cssClassAggregator;
    }

    public Localizer getLocalizer() {
        return localizer;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public URLDecorator getUrlDecorator() {
        return urlDecorator;
    }

    public RequestURIResolver getUriResolver() {
        return uriResolver;
    }
}
