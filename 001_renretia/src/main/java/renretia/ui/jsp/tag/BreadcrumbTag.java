package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.html.Code;
import renretia.html.ContainerTag;
import renretia.html.attr.Attribute;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.model.values.Path;
import renretia.model.values.Range;
import renretia.ui.jsp.util.Functions;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.util.AttributeUtils;
import renretia.util.StringUtils;
import renretia.util.html.HTMLCleaner;
import renretia.util.query.QueryExpressionBuilder;
import renretia.util.query.RefinementGroup;

/**
 * Renders a listing of the query value and the currently applied filters on the supplied
 * {@link renretia.model.Query}
 * <p/>
 * When filters are grouped, the field name can be shown on the group remover by setting
 * <code>showFieldName</code> to <code>true</code>.
 * <p/>
 * Each filter breadcrumb gets the CSS-formatted field name as a class name. Exclude filters
 * get the class name <code>exclude</code> and are prefixed with <code>excludeLabel</code>;
 * optional filters get the class name <code>optional</code> and are followed by
 * <code>optionalLabel</code>.
 * <p/>
 * The first and last breadcrumbs also get the class names <code>first</code> and <code>last</code>.
 *
 * @see AbstractTag#getLocalizer()
 */
public class BreadcrumbTag extends AbstractListTag<BreadcrumbTag.ItemDTO> {

    public static class ItemDTO {
        public enum Type {
            QUERY,
            FILTER
        }
        private Type type;
        private Filter filter;
        @BodyVariable public Query query;
        @BodyVariable public String label;
        @BodyVariable public boolean first;
        @BodyVariable public boolean last;

        public ItemDTO(Type type, Query query, String label, boolean isFirst, boolean isLast) {
            this(type, query, label, null, isFirst, isLast);
        }

        public ItemDTO(Type type, Query query, String label, Filter filter, boolean isFirst, boolean isLast) {
            this.type = type;
            this.query = query;
            this.label = label;
            this.filter = filter;
            this.first = isFirst;
            this.last = isLast;
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(BreadcrumbTag.class);

    private Response response;
    protected Query query;

    /**
     * The list of breadcrumbs to show
     */
    private String fieldNames;
    private String excludeLabel = "not ";
    private String optionalLabel = "";
    private boolean showFieldName = false;
    private int maxCharacters;
    protected String action = null;
    private boolean showQuery = true;
    private String dateFormat;
    private boolean isFirst = true;
    private boolean isLast;
    protected boolean groupByField = false;
    private QueryExpressionBuilder queryExpressionBuilder;

    /**
     * Creates a new BreadcrumbTag
     */
    public BreadcrumbTag() {
        super("breadcrumb-list",  BreadcrumbTag.class, true);
        setBodyVariableName("breadcrumb");
        setStyle("breadcrumb-capsules");
    }

    public BreadcrumbTag(Class context) {
        super("breadcrumb-list",  context, true);
        setBodyVariableName("breadcrumb");
        setStyle("breadcrumb-capsules");
    }

    @Override
    public void init() {

        if (query == null && response != null) query = response.getQuery();

        // if we are grouping filters by field:
        // if the query is not already grouping, enable grouping temporarily so we can set the groups on the filters
        // else if the query is already grouping, don't group based on field
        if (groupByField && query != null && !query.isGrouping()) {
            groupByField = true;
            query.setGrouping(true);
            List<String> fieldToGroupList = new ArrayList<String>();
            for (Filter filter : getFilters()) {
                if (!fieldToGroupList.contains(filter.getField())) {
                    fieldToGroupList.add(filter.getField());
                }
                // The group index is the position at which the field was first seen. For example,
                // filters on fields a, b, a get groups 0, 1, 0, so each field becomes one group.
                filter.setGroup(fieldToGroupList.indexOf(filter.getField()));
            }
        } else {
            // From here on, groupByField is true only when this tag switched grouping on itself. A
            // query that already groups keeps its own groups and ignores the field grouping.
            groupByField = false;
        }

        // renderFilterBreadcrumbs and the group reset below read queryExpressionBuilder, so it is
        // ready whenever a query and a filter list are present.
        if (query != null && getFilters() != null) {
            queryExpressionBuilder = new QueryExpressionBuilder(getFilters());
        }

        // set the grouping on the query back to false
        if (groupByField) {
            query.setGrouping(false);
            for (RefinementGroup group : queryExpressionBuilder.getRefinementGroups()) {
                for (Filter filter : group.getFilters()) {
                    filter.setGroup(-1);
                }
            }
        }
    }

    @Override
    public boolean shouldRender() {
        // The && binds tighter than ||, so this renders when there is at least one filter or a
        // non-default query value.
        return response != null && query != null && (getFilters() != null && getFilters().size() > 0 || (query.hasValue() && !query.isDefaultQuery()));
    }

    @Override
    public void open() throws JspException, IOException {

        // Grouped output nests each group in its own list item, so the outer list gets a different
        // class.
        if (query.isGrouping() || groupByField) {
            setCssClass("breadcrumb-group-list");
        }
        container = ol(cls(getCssClassAggregator().getAggregated()));
    }

    @Override
    public void prepare(final Writer writer) throws JspException, IOException {

        final List<Filter> filters = getFilters();

        // The query breadcrumb goes first so that it takes the "first" class ahead of any filter.
        renderQueryBreadcrumb(writer, filters);

        renderFilterBreadcrumbs(writer);

    }

    private void renderQueryBreadcrumb(Writer writer, List<Filter> filters) throws IOException {

        if (showQuery && query != null && query.hasValue() && !query.isDefaultQuery()) {

            // When grouping, the query breadcrumb sits in a group of its own. The Code block
            // defers writing until it runs inside the nested list.
            if (query.isGrouping() || groupByField) {
                li(cls("breadcrumb-group")).with(ol(cls("breadcrumb-list")).with(exec(new Code() {

                    @Override
                    public void run() throws IOException {
                        addQueryBreadcrumb(writer, filters);
                    }
                })));
            } else {
                addQueryBreadcrumb(writer, filters);
            }
        }
    }

    private List<Filter> getFilters() {
        List<Filter> filtersFromQuery = query.getFilters(false);

        // Without fieldNames, every filter on the query becomes a breadcrumb.
        if (fieldNames == null) return filtersFromQuery;

        // Collects the filters per field, keeping their order within each field, so that only the
        // fields named in fieldNames are picked out.
        Map<String, Collection<Filter>> fieldsWithFiltersApplied = new HashMap<String, Collection<Filter>>();

        for (Filter filter : filtersFromQuery) {
            if (fieldsWithFiltersApplied.get(filter.getField()) != null) {
                fieldsWithFiltersApplied.get(filter.getField()).add(filter);
            } else {
                List<Filter> filtersForField = new ArrayList<Filter>();
                filtersForField.add(filter);
                fieldsWithFiltersApplied.put(filter.getField(), filtersForField);
            }
        }

        logger.trace("Field names specified for BreadcrumbTag: " + fieldNames);

        return new AttributeUtils<Filter>().namedFromMap(fieldNames, fieldsWithFiltersApplied);
    }

    private void renderFilterBreadcrumbs(Writer writer) throws JspException, IOException {

        for (RefinementGroup group : queryExpressionBuilder.getRefinementGroups()) {

            ContainerTag innerOl = null;
            ContainerTag innerLi = null;

            // This condition must stay identical to the one guarding the close calls below.
            // innerOl and innerLi are only created here, so any mismatch would leave them null.
            if ((query.isGrouping() && queryExpressionBuilder.getRefinementGroups().size() > 1) || groupByField) {
                // The group takes the CSS name of its first filter's field, so every refinement
                // group must hold at least one filter.
                innerLi = li(cls("breadcrumb-group", Functions.formatAsCssName((group.getFilters().get(0)).getField())));
                innerOl = ol(cls("breadcrumb-list"));

                // Also resets isFirst and isLast, so the first and last classes apply within each
                // group rather than across the whole list.
                renderBreadcrumbGroup(group);

                logger.trace("Rendering a breadcrumb group");
            }

            // Group filters by value and field so we don't repeat values
            Map<String, List<Filter>> combinations = extractFilterCombinations(group);

            logger.trace("Number of filters to output as breadcrumbs for this group: " + combinations.size());

            Iterator<List<Filter>> filterIterator = combinations.values().iterator();
            // Now we have the unique groups so we can render the filter breadcrumbs
            while (filterIterator.hasNext()) {

                List<Filter> f = filterIterator.next();
                Query breadcrumbActionQuery = getBreadcrumbActionQuery(f);

                String displayValue = formatBreadcrumbDisplayValue(f.get(0));

                // isLast marks the last combination of the current group only.
                isLast = !filterIterator.hasNext();

                render(writer, new ItemDTO(ItemDTO.Type.FILTER, breadcrumbActionQuery, getLocalizer().getLocalized(displayValue.toString()), f.get(0), isFirst, isLast));

                isFirst = false;

            }

            if ((query.isGrouping() && queryExpressionBuilder.getRefinementGroups().size() > 1) || groupByField) {
                innerOl.close();
                innerLi.close();
            }

        }
    }

    /**
     * Create a new <code>Query</code> to use after selecting a breadcrumb.
     *
     * @param filters the filters acting as breadcrumbs for this action
     * @return the <code>Query</code>
     */
    private Query getBreadcrumbActionQuery(List<Filter> filters) {

        // Each breadcrumb gets its own copy, so removing filters never changes the query being
        // rendered.
        Query breadcrumbQuery = queryFactory.cloneAndReset(query);

        for (Filter filter : filters) {

            breadcrumbQuery = modifyQueryForBreadcrumbAction(breadcrumbQuery, filter);

        }

        return breadcrumbQuery;
    }

    /**
     * This handles the dropping (in most cases) of the filter(s) relevant to the breadcrumb
     * that has been selected.  In most cases the request filter will simply be removed from the
     * list of filters.
     * <p/>
     * If the filter value is a hierarchical path then all subsequent filters
     * will be removed.  In this way, you should end up with the filters all the way up to and
     * including the path but not those after it.
     *
     * @param originalQuery the original Query
     * @param filter        the filter we are creating a breadcrumb for
     * @return the new Query for use
     */
    private Query modifyQueryForBreadcrumbAction(Query originalQuery, Filter filter) {
        // Remove the sort if we're trying to go back to the default source list.
        if (filter.getField().equals("federation_platform_source")) {
            // Sorts are cleared only for this field; for every other field they are carried over.
            originalQuery.getSorts().clear();
        }

        // Path values are truncated along the hierarchy instead of removed, so the breadcrumb
        // links back to that level.
        if (filter.getValue().getActual() instanceof Path) {
            return modifyQueryForHierarchicalBreadcrumbAction(originalQuery, filter.getField(), filter.getValue());
        }

        // List.remove relies on Filter equality and removes only the first equal entry.
        originalQuery.getFilters().remove(filter);

        return originalQuery;
    }

    /**
     * Mutates the <code>Query</code> by removing, from the end of its filter list, every
     * <code>Filter</code> that follows the last filter with the given field and value.
     * The matching filter itself is kept.
     *
     * @param originalQuery the original Query
     * @param field         the <code>Field</code> name of the <code>Filter</code>
     * @param filterValue   the <code>Filter</code> value at the same level as the filter we're trying to remove
     * @return the new Query for use
     */
    protected Query modifyQueryForHierarchicalBreadcrumbAction(Query originalQuery, String field, Value<Path> filterValue) {
        // Walks backwards from the end and removes filters until the last filter with this field
        // and value is reached. Filters of other fields that come after it are removed too. For
        // example, [a, p=/x, p=/x/y, b] with p=/x becomes [a, p=/x]. If nothing matches, every
        // filter is removed.
        ListIterator<Filter> breadcrumbQueryFilters = originalQuery.getFilters().listIterator(originalQuery.getFilters().size());
        while (breadcrumbQueryFilters.hasPrevious()) {
            Filter nextFilter = breadcrumbQueryFilters.previous();
            if (nextFilter.getField().equals(field) && nextFilter.getValue().equals(filterValue)) {
                break;
            }

            breadcrumbQueryFilters.remove();
        }

        return originalQuery;
    }

    /**
     * Formats the filter display value.
     * <p/>
     * If the filter is exclude-only then prefix the value by the <code>excludeLabel</code>.
     * <p/>
     * If the filter is of <code>Range&lt;Date&gt;</code> then change the display
     * value based on the <code>dateFormat</code> set.
     *
     * @param filter the filter to format as a breadcrumb
     * @return the formatted display value
     * @see {@link #formatRangeDisplayValue(renretia.model.Value)}
     */
    protected String formatBreadcrumbDisplayValue(Filter filter) {
        String displayValue = "";

        if (filter.isExclude()) {
            // Gives, for example, "not red" with the default exclude label.
            displayValue += excludeLabel;
        }

        if (filter.getValue().getActual() instanceof Range) {
            displayValue += formatRangeDisplayValue(filter.getValue());
        } else {
            displayValue += filter.getValue().getDisplay();
        }

        return displayValue;
    }

    /**
     * <p>
     *  If the <code>Filter</code>'s <code>Value</code>'s actual value is a <code>Range</code>
     *  with no display name and the attribute <code>dateFormat</code> has been set and either the
     *  <code>from</code> or <code>to</code> value is of type <code>Date</code> then it formats the
     *  display of the <code>Range</code> by using <code>dateFormat</code> as the <code>SimpleDateFormat</code> format.
     * </p>
     * <p>
     * So if, for example, <code>dateFormat</code> is "yyyy-MM-dd" and the <code>Range</code> starts
     * on December 23rd, 2011 with no end, the display form of the <code>Range</code> will be "from 2011-12-23"
     * </p>
     *
     * @param value the <code>Filter</code>'s <code>Value</code>
     * @return the formatted <code>Range</code> in display form
     */
    protected String formatRangeDisplayValue(Value<Range> value) {
        StringBuffer displayValue = new StringBuffer();
        // The value's own display wins. Dates are only formatted for a Range when a dateFormat is
        // set.
        if (value.hasDisplay() || !(value.getActual() instanceof Range) || dateFormat == null) {
            displayValue.append(value.getDisplay());
        } else {
            Range range = value.getActual();
            // One Date end is enough to format the range. Each end that is present is formatted on
            // its own.
            if ((range.getFrom() != null && range.getFrom() instanceof Date) || (range.getTo() != null && range.getTo() instanceof Date)) {
                StringBuilder buf = new StringBuilder();

                if (!range.isFromEmpty()) {
                    buf.append("from ");
                    // A new SimpleDateFormat is created per use, since instances of that class are
                    // not safe to share between threads.
                    buf.append(new SimpleDateFormat(dateFormat).format(range.getFrom()));
                    if (!range.isToEmpty()) {
                        // With both ends this gives, for example, "from 2011-12-23 to 2011-12-31".
                        buf.append(" ");
                    }
                }

                if (!range.isToEmpty()) {
                    buf.append("to ");
                    buf.append(new SimpleDateFormat(dateFormat).format(range.getTo()));
                }

                displayValue.append(buf.toString());
            } else {
                displayValue.append(value.getDisplay());
            }
        }
        return displayValue.toString();
    }

    /**
     * Render the breadcrumb remover that the user can use to remove the current
     * set of filters from the query.
     *
     * @param group the RefinementGroup we are operating on
     */
    private void renderBreadcrumbGroup(RefinementGroup group) throws JspException, IOException {
        Query removeRefinementGroupQuery = queryFactory.cloneAndReset(query);

        String fieldName = null;
        // The field name shown on the remover is the one field shared by all visible filters,
        // compared case-insensitively. If the filters mix fields it becomes "", which hides it.
        for (Filter filter : group.getVisibleFilters()) {
            if (fieldName == null) {
                fieldName = filter.getField();
            } else {
                if (!filter.getField().equalsIgnoreCase(fieldName)) {
                    fieldName = "";
                    break;
                }
            }
        }

        // The remover links to the query without any of this group's visible filters.
        for (Filter filterToRemove : group.getVisibleFilters()) {
            removeRefinementGroupQuery.getFilters().remove(filterToRemove);
        }

        li(cls("breadcrumb remove-group"))
                .with(renderBreadcrumbGroupAction(removeRefinementGroupQuery),
                when(showFieldName && !fieldName.equals("")).use(span(cls("name")).with(
                        text(getLocalizer().getLocalized(fieldName)))).otherwise());

        // The next breadcrumb starts the group, so it gets the "first" class again.
        isFirst = true;
        isLast = false;
    }

    private RequestURIResolver getRequestURIResolver() {
        return new RequestURIResolver(getRequest(), action);
    }

    private Map<String, List<Filter>> extractFilterCombinations(RefinementGroup group) {
        Map<String, List<Filter>> combinations = new LinkedHashMap<String, List<Filter>>();
        for (Filter f : group.getVisibleFilters()) {
            // The key joins the field and the display value. A LinkedHashMap keeps breadcrumbs in
            // the order their filters first appear.
            String combination = f.getField() + "-" + f.getValue().getDisplay();
            if (combinations.containsKey(combination)) {
                combinations.get(combination).add(f);
            } else {
                combinations.put(combination, new ArrayList<Filter>(Arrays.asList(f)));
            }
        }
        return combinations;
    }

    @Override
    public void html(Writer writer, ItemDTO item) throws JspException, IOException {

        Attribute.Class aClass = cls("breadcrumb");

        if (item.type.equals(ItemDTO.Type.QUERY)) {
            aClass.add("query");
            // The auto-corrected class needs a response, even though it reads the flag from the
            // query.
            if ((response != null) && query.isAutoCorrected()) {
                aClass.add("auto-corrected");
            }
        } else if (item.type.equals(ItemDTO.Type.FILTER)) {
            aClass.add(Functions.formatAsCssName(item.filter.getField()));
            if (item.filter.getOptional() != Filter.Optional.NONE) {
                aClass.add("optional");
            }
            if (item.filter.isExclude()) {
                aClass.add("exclude");
            }
        }

        if (item.first) aClass.add("first");
        if (item.last) aClass.add("last");

        container.append(
                li(aClass).with(
                        span(cls("l")).close(),
                        renderPreBreadcrumbAction(item.filter),
                        renderBreadcrumbAction(item.query, item.filter, HTMLCleaner.clean(trim(item.label)), item.last),
                        when(item.type.equals(ItemDTO.Type.FILTER) && item.filter.getOptional() != Filter.Optional.NONE).use(
                                span(cls("optional")).with(text(optionalLabel))).otherwise(),
                        span(cls("r")).close()
                )
        );

    }

    protected ContainerTag renderBreadcrumbGroupAction(Query breadcrumbActionQuery) throws IOException {
        // The remover is never treated as last and has no filter, so it always renders as a link.
        return renderBreadcrumbAction(breadcrumbActionQuery, null, "&#215;", false);
    }

    protected ContainerTag renderPreBreadcrumbAction(Filter filter) throws IOException {
        return custom("label").with(text("&#215;"));
    }

    /**
     * Create breadcrumb action link based on query and filter(s) it represents
     *
     * @param breadcrumbActionQuery is the modified query after filtering
     * @param label                 is the display value for breadcrumb
     * @return breadcrumb anchor link
     */
    protected ContainerTag renderBreadcrumbAction(Query breadcrumbActionQuery, Filter filter, String label, boolean last) throws IOException {
        // path filters that are last in the list should not have a link (e.g. "everything" fully-specialized)
        if (filter != null && filter.getValue().getActual() instanceof Path && last) {
            return span().with(label);
        } else {
            return a(href(getRequestURIResolver().resolveHref(breadcrumbActionQuery))).with(label);
        }
    }

    private void addQueryBreadcrumb(Writer writer, List<Filter> filters) throws IOException {

        Query breadcrumbQuery = queryFactory.cloneAndReset(query);

        // Clearing the value makes the query breadcrumb link to the same filters without the
        // search text.
        breadcrumbQuery.setValue("");

        // the query breadcrumb is last when no filters follow it or when it sits in its own group
        isLast = filters == null || filters.size() == 0 || query.isGrouping() || groupByField;

        try {
            render(writer, new ItemDTO(ItemDTO.Type.QUERY, breadcrumbQuery, query.getValue().getDisplay(), isFirst, isLast));
        } catch (JspException e) {
            logger.error("Failed to render", e);
        }

        isFirst = false;

    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    private String trim(String s) {
        // A maxCharacters of zero or less means no limit.
        return maxCharacters > 0? StringUtils.limitLength(s, maxCharacters) : s;
    }

    /**
     * @param response the <code>response</code> object associated with this search result listing
     */
    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Set the <code>Query</code> object to use
     *
     * @param query the <code>Query</code> object to use
     */
    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Set the breadcrumbs to show.  If not set then all breadcrumbs are shown.
     *
     * @param fieldNames the list of fields in the form {field1},{field2}
     */
    public void setFieldNames(String fieldNames) {
        this.fieldNames = fieldNames;
    }

    /**
     * The maximum number of characters
     * to show for any particular breadcrumb value.
     * <p/>
     * By default (<code>0</code>) then the full length of the string contents is displayed
     *
     * @param maxCharacters the maximum length a breadcrumb can be
     */
    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    /**
     * The label to prefix a breadcrumb with to denote
     * that it is an "exclude" filter
     *
     * @param excludeLabel the exclude label to prefix when
     *                     outputting a filter that is an exclude
     */
    public void setExcludeLabel(String excludeLabel) {
        this.excludeLabel = excludeLabel;
    }

    /**
     * Set the action used when resolving the breadcrumb links
     *
     * @param action the action to use
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Names the label to use when you render an optional filter
     *
     * @param optionalLabel the label to suffix after an optional filter
     */
    public void setOptionalLabel(String optionalLabel) {
        this.optionalLabel = optionalLabel;
    }

    /**
     * Set whether or not we want to show the field name
     * as part of the breadcrumb
     *
     * @param showFieldName set to <code>true</code> to render the field name
     *                      as part of the breadcrumb
     */
    public void setShowFieldName(boolean showFieldName) {
        this.showFieldName = showFieldName;
    }

    /**
     * If we want to render an breadcrumb item for the query
     *
     * @param showQuery <code>true</code> to render a breadcrumb item for the query
     */
    public void setShowQuery(boolean showQuery) {
        this.showQuery = showQuery;
    }

    /**
     * If a <code>Range</code> breadcrumb is rendered then format
     * a date using the following <code>SimpleDateFormat</code> format
     *
     * @param dateFormat the format to use when handling <code>Range</code> objects
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setGroupByField(boolean groupByField) {
        this.groupByField = groupByField;
    }
}
