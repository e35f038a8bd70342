/*
 * Gathers what one facet filter needs and hands the rendering to FacetFilterPattern, in three
 * parts: services (query factory, localizer, formatter, link resolver, CSS), the model (facet,
 * filter and queries) and display parameters. The state comes either from attributes set by the
 * page or, inside a FilterListTag, from that list's current item, copied in setParent.
 * shouldRender reports whether both a facet and a filter are present, which html needs because it
 * reads the facet's parameters.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.ui.jsp.tag.html.filter.FacetFilterPattern;
import renretia.ui.jsp.tag.html.filter.FacetFilterPatternModel;
import renretia.ui.jsp.tag.html.filter.FacetFilterPatternParameters;
import renretia.ui.jsp.tag.html.filter.FacetFilterPatternServices;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.RequestURIResolver;

/**
 * Renders one filter of a facet: its label as a link (or checkbox), its count, the exclude and
 * include links and its related filters. Inside a FilterListTag body it renders the list's
 * current item as a list item; elsewhere the facet, filter and query are given and it renders a
 * div.
 */
public class FacetFilterTag extends AbstractTag {

    /**
     * How a count is shown: not at all, rounded (e.g. 1.2k), formatted (e.g. 1,234) or plain
     * (1234).
     */
    public static enum CountNumber {
        NONE,
        ROUNDED,
        FORMATTED,
        PLAIN
    }

    private Facet facet;
    private FacetFilter filter;
    private Query query;
    /**
     * Null unless the page or a list item sets it, in which case the pattern gets no ready-made
     * link query.
     */
    private Query filterQuery;
    private Query excludeQuery;
    /**
     * The position flags even, first, last and more have no setters; only a list item sets them.
     */
    private boolean even;
    private boolean first;
    private boolean last;
    /**
     * True for a filter outside the first ones shown; it adds the "more" CSS class and cancels
     * last.
     */
    private boolean more;
    private boolean partOfList;
    /**
     * Null unless setSelect or a list item sets it.
     */
    private FilterFormBuilder.SelectType selectType;
    private String order;
    private boolean weight;

    /**
     * By default up to ten related filters are shown.
     */
    private int show = 10;
    private int showMore;
    private String showMoreLabel = FilterListTag.DEFAULT_SHOW_MORE_LABEL;
    private String showLessLabel = FilterListTag.DEFAULT_SHOW_LESS_LABEL;
    /**
     * Counts are formatted unless the page asks for another style.
     */
    private CountNumber countNumber = CountNumber.FORMATTED;
    private int maxCharacters;
    /**
     * Metadata is the only feature on by default; the exclude and include links stay off until
     * they are enabled.
     */
    private boolean enableMetadata = true;
    private boolean enableExclude;
    private boolean enableInclude;
    /**
     * The labels start empty rather than null.
     */
    private String excludeLabel = "";
    private String includeLabel = "";
    private boolean showEmpty;
    private String format;
    private String action;

    public FacetFilterTag() {
        super("filter", FacetFilterTag.class);
    }

    @Override
    public boolean shouldRender() {
        return facet != null && filter != null;
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {
        // The "more" class is added to the same aggregator that is passed to the pattern, so it
        // appears in the pattern's output.
        CssClassAggregator css = getCssClassAggregator();
        if (more) {
            css.addCssClass("more");
        }

        // The resolver is built on each render from the current request and the action attribute,
        // which stays null unless the page sets it.
        FacetFilterPatternServices services = new FacetFilterPatternServices(queryFactory,
                getLocalizer(),
                getFormatter(),
                new RequestURIResolver(getRequest(), action),
                css);

        FacetFilterPatternModel model = new FacetFilterPatternModel(facet, query, filter, filterQuery, excludeQuery);

        // The arguments are passed by position, so their order must match the constructor of
        // FacetFilterPatternParameters exactly; swapping two neighbouring booleans would still
        // compile but change their meaning. A filter in the hidden part is never treated as last,
        // e.g. more=true and last=true give false.
        FacetFilterPatternParameters parameters = new FacetFilterPatternParameters(showLessLabel,
                facet.getParameters().getParameterBooleanValue("recursive"),
                countNumber,
                selectType,
                maxCharacters,
                even,
                first,
                !more && last,
                partOfList,
                true,
                excludeLabel,
                includeLabel,
                enableMetadata,
                enableExclude,
                enableInclude,
                showEmpty,
                weight,
                order,
                format,
                show,
                showMore,
                showMoreLabel);

        new FacetFilterPattern(writer, services, model, parameters).html();
    }

    /**
     * Inside a FilterListTag (not necessarily the direct parent) the filter, facet, queries and
     * place come from the list's current item, replacing any set before.
     */
    @Override
    public void setParent(JspTag parent) {
        // The base parent is stored first so that findAncestorWithClass can walk up from this tag.
        super.setParent(parent);

        // A tag nested inside other tags within the list looks further up for the nearest
        // FilterListTag; parent becomes null if there is none.
        if (parent != null && !(parent instanceof FilterListTag)) {
            parent = findAncestorWithClass(this, FilterListTag.class);
        }

        // With no list or no current item, the values set by the page are kept.
        if (parent != null && ((FilterListTag) parent).getCurrentItem() != null) {
            FilterListTag.ItemDTO item = ((FilterListTag) parent).getCurrentItem();
            // In the JSP tag life cycle, attribute setters run after setParent, so an attribute
            // written on the tag still overrides the value taken from the item.
            facet = item.facet;
            filter = item.filter;
            query = item.query;
            filterQuery = item.includeQuery;
            excludeQuery = item.excludeQuery;
            even = item.isEven;
            first = item.isFirst;
            last = item.isLast;
            more = item.hasMore;
            selectType = item.selectType;
            order = item.order;
            weight = item.weight;
            // Set to true only here, marking the filter as rendered from a list item.
            partOfList = true;
        }
    }

    public void setFacet(Facet facet) {
        this.facet = facet;
    }

    public void setFilter(FacetFilter filter) {
        this.filter = filter;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * @param filterQuery the query the filter links to; by default the query with the filter added
     */
    public void setFilterQuery(Query filterQuery) {
        this.filterQuery = filterQuery;
    }

    /**
     * @param excludeQuery the query the exclude link goes to; by default the query with the filter
     *                     added as an exclude
     */
    public void setExcludeQuery(Query excludeQuery) {
        this.excludeQuery = excludeQuery;
    }

    /**
     * @param show how many related filters to show
     */
    public void setShow(int show) {
        this.show = show;
    }

    public void setShowMore(int showMore) {
        this.showMore = showMore;
    }

    public void setShowMoreLabel(String showMoreLabel) {
        this.showMoreLabel = showMoreLabel;
    }

    public void setShowLessLabel(String showLessLabel) {
        this.showLessLabel = showLessLabel;
    }

    public void setCountNumber(String countNumber) {
        // Case and surrounding spaces are ignored, e.g. " rounded " becomes ROUNDED. A name that
        // is not in the enum throws IllegalArgumentException, and null throws
        // NullPointerException.
        this.countNumber = CountNumber.valueOf(countNumber.trim().toUpperCase());
    }

    public void setSelect(String select) {
        // FilterListTag turns the text into a select type, so both tags accept the same values.
        this.selectType = FilterListTag.getSelectType(select);
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public void setEnableMetadata(boolean enableMetadata) {
        this.enableMetadata = enableMetadata;
    }

    public void setEnableExclude(boolean enableExclude) {
        this.enableExclude = enableExclude;
    }

    public void setEnableInclude(boolean enableInclude) {
        this.enableInclude = enableInclude;
    }

    public void setExcludeLabel(String excludeLabel) {
        this.excludeLabel = excludeLabel;
    }

    public void setIncludeLabel(String includeLabel) {
        this.includeLabel = includeLabel;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setWeight(boolean weight) {
        this.weight = weight;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
