/*
 * Renders one facet filter value as an li (when part of a list) or a div, holding a label link or
 * checkbox, optional count metadata, exclude and include links, and a nested ol of its related
 * filters. CSS classes are collected in the services' aggregator before the container opens,
 * because the container reads the aggregated string. Each shown related filter is rendered by a
 * new FacetFilterPattern built from cloned services, model and parameters. That pattern writes
 * into the same writer inside the open ol, so html() recurses once per nesting level.
 */
package renretia.ui.jsp.tag.html.filter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.html.ContainerTag;
import renretia.html.attr.Attribute;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.search.rewrite.QueryRewriting;
import renretia.ui.jsp.tag.FacetFilterTag;
import renretia.ui.jsp.tag.FilterFormBuilder;
import renretia.ui.jsp.tag.FilterListTag;
import renretia.ui.jsp.tag.html.AbstractPattern;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.util.ESAPIEncoder;
import renretia.util.html.HTMLCleaner;
import renretia.util.query.QueryUtils;

/**
 * Facet filter pattern.
 */
public class FacetFilterPattern extends AbstractPattern {

    private static final Logger logger = LoggerFactory.getLogger(FacetFilterPattern.class);

    /**
     * Passed on unchanged to each related-filter pattern so nested output lands inside this
     * element.
     */
    private final Writer writer;
    private final FacetFilterPatternServices services;
    private final FacetFilterPatternModel model;
    private final FacetFilterPatternParameters parameters;

    public FacetFilterPattern(Writer writer,
                              FacetFilterPatternServices facetFilterPatternServices,
                              FacetFilterPatternModel facetFilterPatternModel,
                              FacetFilterPatternParameters facetFilterPatternParameters) {
        super(writer, FacetFilterPattern.class);
        this.writer = writer;
        services = facetFilterPatternServices;
        model = facetFilterPatternModel;
        parameters = facetFilterPatternParameters;
    }

    public void html() throws JspException, IOException {

        // Must run before the container below is opened, since its class attribute is taken from
        // the aggregator at that moment.
        addFirstOrLastCss();
        addFacetFilterCss();

        ContainerTag html = custom((parameters.isPartOfList() ? "li" : "div"), cls(services.getCssClassAggregator().getAggregated()));

        // Same condition as in addRelatedFilters, so the expand marker appears only when a related
        // list will be built.
        if (parameters.getShow() != 0 && model.getFacetFilter().hasRelatedFilters()) {
            html.append(span(cls("expand")).with(text(" ")));
        }

        // Null when the model has neither an include query nor a base query; then the label is
        // plain text and no include link is written.
        Query fq = buildFilterQuery();

        addFilterDisplay(fq);
        addCountsAsMetadata();

        // Built at most once per model from a copy marked exclude, so the model's own facet filter
        // keeps its flag; storing it lets the check below reuse it.
        if (parameters.isEnableExclude() && model.getExcludeQuery() == null && model.getQuery() != null) {
            Filter excludeFilter = model.getFacetFilter().copy();
            excludeFilter.setExclude(true);
            model.setExcludeQuery(QueryRewriting.addFilterAndReset(model.getQuery(), excludeFilter));
        }

        if (parameters.isEnableExclude() && model.getExcludeQuery() != null) {
            a(href(services.getUriResolver().resolveHref(model.getExcludeQuery())),
                    cls("exclude"), title(parameters.getExcludeLabel())).with(text("&#8722;"));
        }

        if (parameters.isEnableInclude() && fq != null) {
            a(href(services.getUriResolver().resolveHref(fq)),
                    cls("include"), title(parameters.getIncludeLabel())).with(text("&#43;"));
        }

        // Written last, while the container is still open, so the related ol nests inside this
        // filter's element.
        addRelatedFilters();

        html.close().validate();

    }

    private void addFilterDisplay(Query fq) throws IOException {

        if (parameters.getFormat() != null) {
            services.getFormatter().format(model.getFacetFilter().getValue(), parameters.getFormat());
        }

        String display = services.getLocalizer().getLocalized(model.getFacetFilter().getValue().getDisplay());

        // The title is taken before truncation, so the tooltip keeps the full cleaned text while
        // the visible label may be shortened.
        Attribute.Title title = title(HTMLCleaner.clean(display));

        if (parameters.getMaxCharacters() > 0) {
            display = services.getFormatter().limitLength(display, parameters.getMaxCharacters());
        }

        // Link or text
        if (fq != null) {
            // In checkbox mode the serialized filter is submitted as parameter "f", and the base
            // query is read directly; without one the filter is in no query and stays unchecked.
            if (parameters.getSelectType() == FilterFormBuilder.SelectType.CHECKBOX) {
                // Looks up the filter already in the query by field and actual value, to carry
                // over its optional flag and group.
                Filter filterFromQuery = model.getQuery() == null ? null : QueryUtils.getFilter(model.getQuery().getFilters(),
                        model.getFacetFilter().getField(),
                        model.getFacetFilter().getValue().getActual());
                Filter multiSelectFilter = model.getFacetFilter().copy();
                // Only a filter already in the query with optional NONE stays required; a new or
                // already-optional one becomes an optional VALUE filter so several checked values
                // combine.
                if (filterFromQuery == null || (filterFromQuery != null && filterFromQuery.getOptional() != Filter.Optional.NONE)) {
                    multiSelectFilter.setOptional(Filter.Optional.VALUE);
                }

                // Grouping queries don't pass on the group and never mark the box checked.
                if (filterFromQuery != null && !model.getQuery().isGrouping()) {
                    multiSelectFilter.setGroup(filterFromQuery.getGroup());
                }
                // Checked only when the query holds this filter with the same exclude and hidden
                // flags; the submitted value is the HTML-encoded string form of the filter.
                custom("label", cls("label"), title)
                        .with(
                                checkbox(
                                        cls("checkbox"),
                                        attr("name", "f"),
                                        attr("value", new ESAPIEncoder().encodeForHTML(multiSelectFilter.toString())),
                                        ((model.getQuery() != null && model.getQuery().hasFilter(model.getFacetFilter(), model.getFacetFilter().isExclude(), model.getFacetFilter().isHidden()) && !model.getQuery().isGrouping()) ? attr("checked", "") : null)
                                ),
                                text(display)
                        );
            } else {
                String hrefValue = services.getUriResolver().resolveHref(fq);
                a(href(hrefValue), cls("label"), title).with(text(display));
                logger.trace("FacetFilterPattern built facet filter link with HREF value: {}", hrefValue);
            }
        } else {
            text(display);
        }
    }

    private void addRelatedFilters() throws IOException, JspException {

        // If it has related filters
        if (parameters.getShow() != 0 && model.getFacetFilter().hasRelatedFilters()) {

            // All related-filter patterns and the more-link write inside this ol until it closes.
            ContainerTag rel = ol(cls("filter-list"));

            // The query used for generating the links for related filters; optionally
            // includes this facet filter.
            Query relatedQuery = model.getQuery();
            // Related links then keep this filter applied as well as the current query. Without a
            // base query there is none to add it to, and the related filters are plain text.
            if (parameters.isRelatedInheritFilter() && model.getQuery() != null) {
                // Related links then keep this filter applied as well as the current query.
                relatedQuery = QueryRewriting.addFilter(model.getQuery(), model.getFacetFilter());
            }

            // Counts only filters actually rendered, so skipped empty ones don't shift the even,
            // first and last flags.
            int position = 0;

            List<FacetFilter> relatedFilters = model.getFacetFilter().getRelatedFilters();

            // Sort the related tags
            FilterListTag.sortFilters(relatedFilters, parameters.getOrder(), parameters.isWeight());

            // How many related to show
            int calculatedShow = parameters.getShow();
            // Example: show 3, showMore 2 and 10 related filters give 5 rendered; with 4 related
            // filters the cap gives 4.
            if (parameters.getShowMore() > 0) {
                calculatedShow += parameters.getShowMore();
            }

            if (calculatedShow > relatedFilters.size()) {
                calculatedShow = relatedFilters.size();
            }

            boolean hasMore = false;

            for (int i = 0; i < calculatedShow; i++) {

                FacetFilter related = relatedFilters.get(i);
                logger.trace("FacetFilterPattern processing related filter: {}", related.getValue());

                // Once set it stays true, so every filter from index show onward gets the "more"
                // class and the more-link is written.
                if (i >= parameters.getShow()) {
                    hasMore = true;
                }

                // Add related if count is non-zero and value is not empty, or if empty filters are shown
                if (related.getCount() > 0 && !related.getValue().getActualAsString().equals("") || parameters.isShowEmpty()) {

                    // Because && binds tighter than ||, showEmpty admits every filter, even ones
                    // with a zero count or empty value.
                    position++;

                    CssClassAggregator cssAggregator = new CssClassAggregator("filter", (hasMore ? "more" : ""), "");

                    FacetFilterPatternServices relatedServices = services.clone(cssAggregator);

                    // The related filter becomes the model's facet filter and its links are built
                    // from relatedQuery; the two remaining slots are passed as null.
                    FacetFilterPatternModel relatedModel = model.clone(relatedQuery,
                            related,
                            null,
                            null);

                    // Flags passed are true, even position, first rendered, and position equal to
                    // the full related-list size, so "last" needs every related filter to be
                    // rendered.
                    FacetFilterPatternParameters relatedParameters = parameters.clone(true,
                            (position % 2 == 0),
                            (position == 1),
                            (position == model.getFacetFilter().getRelatedFilters().size()));

                    FacetFilterPattern relatedPattern = new FacetFilterPattern(writer,
                            relatedServices,
                            relatedModel,
                            relatedParameters
                    );

                    relatedPattern.html();
                }

            }

            // The link carries both labels as data attributes so client-side code can toggle its
            // text.
            if (hasMore) {
                li(cls("more-link", "last")).with(
                        a(href("#"), cls("label"), data("show-more-text", parameters.getShowMoreLabel()), data("show-less-text", parameters.getShowLessLabel()))
                                .with(
                                        text(parameters.getShowMoreLabel())
                                )
                );
            }

            rel.close().validate();

        }
    }

    private void addCountsAsMetadata() throws IOException {
        if (parameters.isEnableMetadata()) {
            ContainerTag metadataSpan = span(cls("metadata"));
            // ROUNDED and FORMATTED go through the formatter, NONE writes an empty metadata span,
            // and any other value writes the raw count; each adds "+" when the facet's
            // count-minimum parameter is true.
            if (parameters.getCountNumber() == FacetFilterTag.CountNumber.ROUNDED) {
                metadataSpan.append(
                        span(cls("count")).with(text(services.getFormatter().toRoundedString(model.getFacetFilter().getCount())),
                                when(model.getFacet().getParameters().getParameterBooleanValue("count-minimum")).use(text("+")).otherwise()));
            } else if (parameters.getCountNumber() == FacetFilterTag.CountNumber.FORMATTED) {
                metadataSpan.append(
                        span(cls("count")).with(text(services.getFormatter().formatNumber(model.getFacetFilter().getCount(), "integer")),
                                when(model.getFacet().getParameters().getParameterBooleanValue("count-minimum")).use(text("+")).otherwise()));
            } else if (parameters.getCountNumber() != FacetFilterTag.CountNumber.NONE) {
                metadataSpan.append(
                        span(cls("count")).with(text(Long.toString(model.getFacetFilter().getCount())),
                                when(model.getFacet().getParameters().getParameterBooleanValue("count-minimum")).use(text("+")).otherwise()));
            }
            metadataSpan.close().validate();
        }
    }

    /**
     * An include query from the model wins over one derived from the base query; with neither the
     * result is null.
     */
    private Query buildFilterQuery() {
        Query fq = null;
        // If there is an include query, use it
        if (model.getIncludeQuery() != null) {
            fq = model.getIncludeQuery();

        } else {
            // Otherwise build the query using the facet filter
            if (model.getQuery() != null) {
                logger.trace("building filter query with facet filter: {}", model.getFacetFilter());
                fq = QueryRewriting.addFilterAndReset(model.getQuery(), model.getFacetFilter());
            }
        }
        return fq;
    }


    /**
     * Returns without adding classes when the model has no facet filter or no facet.
     */
    private void addFacetFilterCss() {
        // Add facet filter specific styles and has related filter style
        if (model.getFacetFilter() != null && model.getFacet() != null) {
            if (model.getFacetFilter().hasMoreRelatedFilters()) {
                services.getCssClassAggregator().addDynamicCssClass("has-rel");
            }
            // Adding 0.5 before the int cast rounds the scaled share to the nearest step for
            // non-negative values, e.g. a share of 0.42 gives 4.7, cast to "f-4"; a zero count
            // gives "f-0".
            services.getCssClassAggregator().addDynamicCssClass(
                    "f-"
                            + (int) ((model.getFacetFilter().getCount() > 0)
                            ? ((model.getFacetFilter().getCount() / model.getFacet().getMaxCount()) * 10.0 + 0.5)
                            : 0.0)
            );
        }
    }

    private void addFirstOrLastCss() {
        // Add first or last style
        if (parameters.isPartOfList()) {
            // First and last classes are added only for list items.
            if (parameters.isFirst()) {
                services.getCssClassAggregator().addCssClass("first");
            }
            if (parameters.isLast()) {
                services.getCssClassAggregator().addCssClass("last");
            }
        }
    }

}
