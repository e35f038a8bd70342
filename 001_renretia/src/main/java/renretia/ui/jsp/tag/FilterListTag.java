/*
 * Renders one facet's filters as an ordered list of entries. Each entry links to the query with
 * that filter added and, when exclusion is enabled, to the query with that filter excluded.
 * setParent takes the facet, the query and any enclosing filter form from the surrounding facet
 * tags. shouldRender drops empty filters, and prepare sorts and windows the rest into ItemDTO rows
 * passed to render; html hands each row to FacetFilterPattern. For checkbox selection, open and
 * close wrap the list in a GET form unless an enclosing FacetListFormTag collects the visible
 * checkbox filters instead; prepare relies on shouldRender having filled filterList.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.html.ContainerTag;
import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.search.rewrite.QueryRewriting;
import renretia.ui.jsp.tag.html.filter.FacetFilterPattern;
import renretia.ui.jsp.tag.html.filter.FacetFilterPatternModel;
import renretia.ui.jsp.tag.html.filter.FacetFilterPatternParameters;
import renretia.ui.jsp.tag.html.filter.FacetFilterPatternServices;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.ui.jsp.util.ServerWeightCalculatorImpl;

public class FilterListTag extends AbstractListTag<FilterListTag.ItemDTO> {

    private static final Logger logger = LoggerFactory.getLogger(FilterListTag.class);

    public static String DEFAULT_SHOW_MORE_LABEL = "Show more";
    public static String DEFAULT_SHOW_LESS_LABEL = "Show less";

    /**
     * Working copy of the facet's filters, filled by shouldRender and read by prepare; it stays
     * null until shouldRender finds filters.
     */
    private List<FacetFilter> filterList;
    /**
     * Filters shown as checkboxes in the latest prepare pass; close hands them to the form builder
     * or to the enclosing FacetListFormTag.
     */
    private Collection<Filter> visibleCheckboxFilters;
    private Query query;
    private Facet facet;
    private boolean weight = false;
    private String order;
    private boolean showEmpty = false;
    /**
     * Number of rows visible before the more link; a negative value shows every filter.
     */
    private int show = 10;
    /**
     * Extra rows rendered after the first show rows and flagged hasMore, so they sit behind the
     * more link; zero or less adds none.
     */
    private int showMore;
    private String showMoreLabel = DEFAULT_SHOW_MORE_LABEL;
    private String showLessLabel = DEFAULT_SHOW_LESS_LABEL;
    /**
     * 1-based position of the first filter to render; prepare turns it into a 0-based index, and 0
     * starts at the beginning.
     */
    private int first;
    private boolean enableExclude;
    private boolean enableInclude;
    private boolean enableMetadata = true;
    private int maxCharacters = 0;
    private FacetFilterTag.CountNumber countNumber = FacetFilterTag.CountNumber.FORMATTED;

    /**
     * Enclosing filter form, if any; when set, this tag builds no form of its own.
     */
    private FacetListFormTag facetListFormTag;
    private String platformName;
    private FilterFormBuilder.SelectType selectType;
    private String format;

    protected String buttonLabel = "Apply Filters";
    protected String action;

    /**
     * Form opened by open, or null when none was made; close checks it to decide whether to add
     * the query fields and submit button.
     */
    private ContainerTag form;

    public FilterListTag(Class context) {
        super("filter-list", context);
    }

    public FilterListTag() {
        this(FilterListTag.class);
    }

    /**
     * Maps the select attribute: "checkbox" in any letter case gives CHECKBOX and any other text
     * gives CLICK; a null argument throws.
     */
    public static FilterFormBuilder.SelectType getSelectType(String select) {
        if (select.equalsIgnoreCase("checkbox")) {
            return FilterFormBuilder.SelectType.CHECKBOX;
        }
        return FilterFormBuilder.SelectType.CLICK;
    }

    @Override
    public boolean shouldRender() {

        // The list is copied so the removals below leave the facet's own filter list untouched.
        if (facet != null && facet.getFilters() != null && facet.getFilters().size() > 0) {
            filterList = new ArrayList<FacetFilter>(facet.getFilters());
            // Filter some stuff the hide based on config
            if (!showEmpty) {
                Iterator<FacetFilter> filterIterator = filterList.iterator();
                while (filterIterator.hasNext()) {
                    FacetFilter f = filterIterator.next();
                    // A filter is dropped when its count is below 1 or its value reads as an empty
                    // string, so a count of 0 or a blank value both remove it.
                    if (!(f.getCount() >= 1 && !f.getValue().getActualAsString().equals(""))) {
                        filterIterator.remove();
                    }
                }
            }

            // With showEmpty the list renders even when empty; otherwise it renders only if a
            // filter survived. A facet whose filters were all dropped returns false without
            // writing the empty marker below.
            return showEmpty || filterList.size() != 0;
        } else {
            try {
                // A facet with no filters still gets an empty ol carrying the aggregated classes
                // plus "empty", so the page keeps a marker element.
                ol(cls(getCssClassAggregator().getAggregated(), "empty")).close();
            } catch (IOException e) {
               logger.error("Failed to write tag", e);
            }
        }

        return false;
    }

    @Override
    public void prepare(Writer writer) throws JspException, IOException {
        int originalShow = show;
        int calculatedShow = originalShow;

        // Hard to read code for ( if (show < 0) { show = filterList.size(); }
        // calculated show ensures that the original value does not get overwritten so that printing out shows the right value.
        if (originalShow < 0) {
           // Example: show=-1 with 12 filters gives both originalShow and calculatedShow a value
           // of 12.
           calculatedShow = filterList.size();
           originalShow = calculatedShow;
        }

        List<FacetFilter> filters = new ArrayList<FacetFilter>();

        if (weight) {
            // With weighting, the calculator gets the resolved show count and returns the list
            // used in place of filterList.
            filters = new ServerWeightCalculatorImpl(originalShow).addWeight(facet.getField(), filterList);
        } else {
            filters.addAll(filterList);
        }

        visibleCheckboxFilters = new HashSet<Filter>(filters.size());

        // Example: show=10 and showMore=5 give calculatedShow=15, so rows 11 to 15 are rendered
        // but flagged as more.
        if (showMore > 0) {
           calculatedShow += showMore;
        }

         // sort the filters
        FilterListTag.sortFilters(filters, order, weight);

        // secondly get rid of the first n values
        if (first > 0 && first <= filters.size()) {
            // Turns the 1-based first into a 0-based start index, changing the field itself. A
            // first beyond the list size is left as is, so the loop below renders nothing.
            first--;
        }
        // Clamps the end so the loop never reads past the list; with 8 filters and
        // calculatedShow=15, the end becomes 8.
        if (calculatedShow > filters.size()) {
           calculatedShow = filters.size();
        }

        int position = 0;
        boolean hasMore = false;
        // position counts rendered rows from 1 whatever first is, and drives the even, first and
        // last flags. position + first equals calculatedShow only on the final pass: with first=2
        // and end 6, i=5 gives position 4.
        for (int i = first; i < calculatedShow; i++) {
            position++;
            FacetFilter facetFilter = filters.get(i);
            if (selectType == FilterFormBuilder.SelectType.CHECKBOX) {
                visibleCheckboxFilters.add(facetFilter);
            }
            getLocalizer().getLocalized(facetFilter.getValue());
            Query includeQuery = null;
            if (query != null) {
                // The include link query is a reset clone of the current query with this filter
                // added; without a query, no link queries are built.
                includeQuery = queryFactory.cloneAndReset(query);
                includeQuery.addFilter(facetFilter);
            }
            Query excludeQuery = null;
            if (enableExclude && query != null) {
                // The exclude link uses a copy of the filter marked as an exclusion, so the filter
                // in the list keeps its own state.
                Filter excludeFilter = facetFilter.copy();
                excludeFilter.setExclude(true);

                excludeQuery = QueryRewriting.addFilterAndReset(query, excludeFilter);
            }
            // hasMore turns true at the first row past the resolved show count and stays true for
            // every later row.
            if (i >= originalShow) {
                hasMore = true;
            }
            render(writer, new FilterListTag.ItemDTO(facet, facetFilter, query, includeQuery, excludeQuery, position % 2 == 0, position == 1, position + first == calculatedShow, hasMore, order, weight, selectType));
        }

        if (hasMore) {
            // The toggle link carries both labels as data attributes and is marked last, because
            // rows behind it are not flagged last in html.
            li(cls("more-link", "last")).with(a(href("#"), cls("label"), data("show-more-text", showMoreLabel), data("show-less-text", showLessLabel)).with(text(showMoreLabel)));
        }
    }

    @Override
    public void open() throws JspException, IOException {
        CssClassAggregator cssClassAggregator = getCssClassAggregator();

        // The facet's "type" parameter value is added to the list as a CSS class, as given.
        if (facet.getParameters().hasParameter("type")) {
            cssClassAggregator.addCssClass(facet.getParameters().getParameterStringValue("type"));
        }

        if (facet.getParameters().hasParameter("shallow")) {
            cssClassAggregator.addCssClass("shallow-hierarchical");
        }

        // Create a form if not enclosed in a FacetListForm
        if (facetListFormTag == null) {
            // A checkbox list outside a FacetListFormTag gets its own GET form, kept in form so
            // close can finish it; the ol created next replaces it as container.
            if (selectType == FilterFormBuilder.SelectType.CHECKBOX) {
                form = container = form(cls("filter-list-form"), attr("method", "GET"));
            }
        }
        container = ol(cls(cssClassAggregator.getAggregated()));
    }

    protected RequestURIResolver getRequestURIResolver() {
        return new RequestURIResolver(getRequest(), action);
    }

    @Override
    public void html(Writer writer, FilterListTag.ItemDTO item) throws JspException, IOException {
        // list of filters
        CssClassAggregator cssAggregator = new CssClassAggregator("filter", item.hasMore ? "more" : "", "");
        FacetFilterPatternServices services = new FacetFilterPatternServices(queryFactory,
                getLocalizer(),
                getFormatter(),
                getRequestURIResolver(),
                cssAggregator);
        FacetFilterPatternModel model = new FacetFilterPatternModel(facet, item.query, item.filter, item.includeQuery, item.excludeQuery);

        // show and showMore are passed as configured, not as resolved in prepare. The last flag is
        // withheld from rows behind the more link, because the more link then ends the list.
        FacetFilterPatternParameters parameters = new FacetFilterPatternParameters(showLessLabel,
                facet.getParameters().getParameterBooleanValue("recursive"),
                countNumber,
                selectType,
                maxCharacters,
                item.isEven,
                item.isFirst,
                !item.hasMore && item.isLast,
                true,
                true,
                "",
                "",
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

    @Override
    public void close() throws JspException, IOException {
        // The list is closed before the form, so the query fields and submit button come after the
        // list but still inside the form.
        container.close();

        if (form != null) {

            // Add a submit button if the form was created
            if (buttonLabel != null && !buttonLabel.equals("")) {
                // The builder writes the current query and the visible checkbox filters into the
                // form, then the submit button; a null or empty label skips both.
                final FilterFormBuilder builder = new FilterFormBuilder(getJspContext().getOut(), getClass(), queryFactory);
                builder.addQueryToFilterListForm(query, facet, visibleCheckboxFilters);
                builder.addSubmitButton(buttonLabel);
            }

            form.close();

        } else if (facetListFormTag != null) {
            // Inside an enclosing form, that form collects this list's visible checkbox filters
            // instead.
            facetListFormTag.addVisibleCheckboxFilters(visibleCheckboxFilters);
        }
    }

    /**
     * Sorts in place: "alphabetical" sorts by value and "count" by count, and with weight a null
     * or empty order also sorts by count; any other order keeps the list as given.
     */
    public static void sortFilters(List<FacetFilter> filters, String order, boolean weight) {
        if (order != null && order.equalsIgnoreCase("alphabetical")) {
            Collections.sort(filters, FacetFilter.getAlphabeticalComparator());
        } else if ((order != null && order.equalsIgnoreCase("count")) ||
                  weight && order == null ||
                  weight && order != null && order.length() == 0) {
            Collections.sort(filters, FacetFilter.getCountComparator());
        }
    }

    @Override
    public void setParent(JspTag parent) {
        super.setParent(parent);

        boolean facetFound = false;
        // need to try to get the parent hierarchy fir facet and query
        // in the case of being a child of filter list parent could have either filter, facet  or nothing
        // assuming only two levels of nesting for now need to rethink if facet can nest arbitrarily deep,
        // and even if it should be allowed to
        if (parent != null && !(parent instanceof FacetTag) && !(parent instanceof FacetListTag)) {
            JspTag ancestor = findAncestorWithClass(this, FacetTag.class);
            if (ancestor != null) {
                parent = ancestor;
            }
        }
        // A FacetTag supplies the facet, the query and its filter form, overwriting whatever these
        // fields held before this call.
        if (parent != null && parent instanceof FacetTag) {
            FacetTag facetTag = ((FacetTag) parent);
            facet = facetTag.getFacet();
            query = facetTag.getQuery();
            facetFound = true;
            facetListFormTag = facetTag.getFacetListFormTag();
        }
        // not in the right place
        if (!facetFound) {
            // Otherwise the nearest FacetListTag ancestor is used, and its current item gives the
            // facet and the query.
            if (parent != null && !(parent instanceof FacetListTag)) {
                parent = findAncestorWithClass(this, FacetListTag.class);
            }
            if (parent != null && parent instanceof FacetListTag) {
                facet = ((FacetListTag) parent).getCurrentItem().facet;
                query = ((FacetListTag) parent).getCurrentItem().query;
            }
        }
        // If no FacetTag supplied a form, the nearest FacetListFormTag ancestor is used; the field
        // stays null when there is none.
        if (facetListFormTag == null) {
           facetListFormTag = (FacetListFormTag) findAncestorWithClass(this, FacetListFormTag.class);
        }
    }

    public void setFacet(Facet facet) {
        this.facet = facet;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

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

    public void setFirst(int first) {
        this.first = first;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setWeight(boolean weight) {
        this.weight = weight;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public void setEnableExclude(boolean enableExclude) {
        this.enableExclude = enableExclude;
    }

    public void setEnableInclude(boolean enableInclude) {
        this.enableInclude = enableInclude;
    }

    public void setEnableMetadata(boolean enableMetadata) {
        this.enableMetadata = enableMetadata;
    }

    /**
     * Accepts a CountNumber constant name in any letter case, trimmed of surrounding spaces; an
     * unknown name throws IllegalArgumentException from valueOf.
     */
    public void setCountNumber(String countNumber) {
        this.countNumber = FacetFilterTag.CountNumber.valueOf(countNumber.trim().toUpperCase());
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public void setSelect(String select) {
        setSelectType(getSelectType(select));
    }

    public FilterFormBuilder.SelectType getSelectType() {
        return selectType;
    }

    public void setSelectType(FilterFormBuilder.SelectType selectType) {
        this.selectType = selectType;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Per-row values built in prepare and read back in html. Fields marked BodyVariable use the
     * var name where one is given, such as filterQuery for includeQuery.
     */
    public static class ItemDTO {
        @BodyVariable
        protected Facet facet;

        @BodyVariable
        protected FacetFilter filter;

        protected Query query;

        @BodyVariable(var = "filterQuery")
        protected Query includeQuery;

        @BodyVariable
        protected Query excludeQuery;

        @BodyVariable(var = "even")
        protected boolean isEven;

        @BodyVariable(var = "first")
        protected boolean isFirst;

        @BodyVariable(var = "last")
        protected boolean isLast;

        protected boolean hasMore;

        protected String order;

        protected boolean weight;

        protected FilterFormBuilder.SelectType selectType;

        public ItemDTO(Facet facet,
                FacetFilter filter,
                Query query,
                Query includeQuery,
                Query excludeQuery,
                boolean even,
                boolean first,
                boolean last,
                boolean hasMore,
                String order,
                boolean weight,
                FilterFormBuilder.SelectType selectType) {
            this.facet = facet;
            this.filter = filter;
            this.query = query;
            this.includeQuery = includeQuery;
            this.excludeQuery = excludeQuery;
            this.isEven = even;
            this.isFirst = first;
            this.isLast = last;
            this.hasMore = hasMore;
            this.order = order;
            this.weight = weight;
            this.selectType = selectType;
        }
    }
}
