/*
 * Carries everything a search needs from request to platform: the text as a Value, filters,
 * paging, facet and field selections, sorts and mode switches, plus two Parameters holders for
 * engine and request extras. Most getters hand out the live objects, so changing a returned list
 * or Parameters changes the query, and with it its equality and hash. The filter helpers search
 * the list by field and value. equals and hashCode share filterKeys so that filter settings beyond
 * Filter.equals count in both.
 */
package renretia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

import renretia.model.auth.User;

/**
 * A search: the query text, filters, paging, facets, fields and sorts, plus engine-specific
 * custom parameters and other (request) parameters that processors read.
 * <p/>
 * Two queries are equal when everything that can change their results is equal: text, filters
 * (with their match, optional, group and hidden settings, which Filter.equals leaves out), paging,
 * facets, fields, sorts, type, collection, view, grouping, custom and other parameters, and user.
 * Displays, the auto-corrected and default-query flags and the transient parameter names take no
 * part. Platforms cache responses by the hash code.
 */
public class Query implements Serializable {

    /**
     * How the words of the query text combine. DEFAULT leaves it to the platform.
     */
    public enum Type {
        DEFAULT, ALL_WORDS_MUST_MATCH, ANY_WORD_CAN_MATCH
    }

    /**
     * The names of the URL parameters a query is written to and read from. Custom parameters
     * travel as "c.&lt;name&gt;", and any other request parameter becomes an other parameter.
     */
    public enum QueryParameter {
        /**
         * Each constant carries its URL name and toString returns it, e.g. "rpp", while name()
         * still gives the constant name such as RESULTS_PER_PAGE.
         */
        QUERY("q"), FILTER("f"), PAGE("page"), RESULTS_PER_PAGE("rpp"), MAX_RESULTS("max"),
        FACETS("facets"), FACETS_ENABLED("facets-enabled"), FIELDS("fields"), SORT("sort"),
        TYPE("query-type"), COLLECTION("collection"), VIEW("view"), GROUPING("grouping");

        private final String name;

        QueryParameter(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The prefix of custom parameters in URLs.
     */
    public static final String CUSTOM_PARAMETER_PREFIX = "c.";

    /**
     * Starts as the empty text, so hasValue is false and toString prints no text until a value is
     * set.
     */
    private Value value = new Value<String>("");
    private boolean defaultQuery;
    private List<Filter> filters = new ArrayList<Filter>();
    /**
     * Pages count from 1; with page 1 and 10 results per page the offset is 0.
     */
    private long page = 1;
    private long resultsPerPage = 10;
    private long maxResults;
    private String facets = "";
    private boolean facetsEnabled = true;
    private String fields = "";
    private List<Sort> sorts = new ArrayList<Sort>();
    private Type type = Type.DEFAULT;
    private String collection;
    private String view;
    private boolean grouping;
    private boolean autoCorrected;
    private User user;
    /**
     * Both holders start empty rather than null, so the add methods can append straight away.
     */
    private Parameters customParameters = new Parameters();
    private Parameters otherParameters = new Parameters();
    /**
     * A LinkedHashSet, so each name is kept once, in the order added.
     */
    private Collection<String> transientParameters = new LinkedHashSet<String>();

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public void setValue(String text) {
        // Wraps the text in a new Value with no display, so the display falls back to the text.
        this.value = new Value<String>(text);
    }

    /**
     * @return true when the query text is not empty
     */
    public boolean hasValue() {
        // A null value and a value whose actual is null both count as having no text.
        return value != null && value.getActualAsString().length() > 0;
    }

    /**
     * True when the text is the platform's default query rather than the user's, so it is neither
     * shown nor written into URLs.
     */
    public boolean isDefaultQuery() {
        return defaultQuery;
    }

    public void setDefaultQuery(boolean defaultQuery) {
        this.defaultQuery = defaultQuery;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * @param includeHidden false leaves out hidden filters
     * @return the filters in order; without hidden ones, a new list of the same filter objects
     */
    public List<Filter> getFilters(boolean includeHidden) {
        if (includeHidden) {
            // Returns the live list, so changes made through it change the query.
            return filters;
        }
        List<Filter> visible = new ArrayList<Filter>();
        for (Filter filter : filters) {
            if (!filter.isHidden()) {
                visible.add(filter);
            }
        }
        return visible;
    }

    public void setFilters(List<Filter> filters) {
        // Keeps the given list itself, not a copy, so later changes to that list show in the
        // query.
        this.filters = filters;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    /**
     * Removes the first equal filter.
     */
    public void removeFilter(Filter filter) {
        filters.remove(filter);
    }

    public void removeFiltersForField(String field) {
        // Goes through the iterator so that removing inside the loop does not throw
        // ConcurrentModificationException; every filter on the field is removed, including hidden
        // ones.
        for (Iterator<Filter> it = filters.iterator(); it.hasNext(); ) {
            // Objects.equals lets a null field match filters whose field is null.
            if (Objects.equals(it.next().getField(), field)) {
                it.remove();
            }
        }
    }

    public boolean hasFiltersForField(String field) {
        for (Filter filter : filters) {
            if (Objects.equals(filter.getField(), field)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFilter(Filter filter) {
        // Uses Filter.equals, so a filter that differs only in match, optional, group or hidden
        // still counts as present.
        return filters.contains(filter);
    }

    /**
     * @return true when a filter has the given filter's field and value and the given exclude and
     * hidden flags
     */
    public boolean hasFilter(Filter filter, boolean exclude, boolean hidden) {
        for (Filter f : filters) {
            // Matches on field, value and both flags; Value.equals compares text, and match,
            // optional and group are not checked.
            if (Objects.equals(f.getField(), filter.getField()) && Objects.equals(f.getValue(), filter.getValue())
                    && f.isExclude() == exclude && f.isHidden() == hidden) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when a filter on the field has the value, whether it includes or excludes it
     */
    public boolean hasFilter(String field, Value value) {
        for (Filter f : filters) {
            // Value.equals compares texts, so a Value holding the String "5" finds a filter whose
            // value holds the Long 5.
            if (Objects.equals(f.getField(), field) && Objects.equals(f.getValue(), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the page, counted from 1
     */
    public long getPage() {
        return page;
    }

    public void setPage(long page) {
        this.page = page;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public void setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    /**
     * @return the number of results to fetch when more than one page is wanted at once, e.g. for
     * an export; 0 means one page
     */
    public long getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * @return the index of the first result of the page: (page - 1) x results per page
     */
    @JsonIgnore
    @XmlTransient
    public long getOffset() {
        // E.g. page 3 with 10 results per page gives 20, the index of the first result on the
        // third page.
        return (page - 1) * resultsPerPage;
    }

    /**
     * @return the facets to compute, comma-separated; "" for the platform's defaults
     */
    public String getFacets() {
        return facets;
    }

    public void setFacets(String facets) {
        this.facets = facets;
    }

    public boolean isFacetsEnabled() {
        return facetsEnabled;
    }

    public void setFacetsEnabled(boolean facetsEnabled) {
        this.facetsEnabled = facetsEnabled;
    }

    /**
     * @return the fields to return, comma-separated; "" or "*" for all
     */
    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    /**
     * @return the engine view (e.g. Solr request handler) to use instead of the platform's, or null
     */
    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    /**
     * True when filters are combined by their refinement groups.
     */
    public boolean isGrouping() {
        return grouping;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    /**
     * True when the text was replaced by a spelling suggestion, so it is not corrected again.
     */
    public boolean isAutoCorrected() {
        return autoCorrected;
    }

    public void setAutoCorrected(boolean autoCorrected) {
        this.autoCorrected = autoCorrected;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return parameters passed to the engine as they are, e.g. "facet.query"
     */
    public Parameters getCustomParameters() {
        return customParameters;
    }

    public void setCustomParameters(Parameters customParameters) {
        this.customParameters = customParameters;
    }

    /**
     * Appends a value to the custom parameter.
     */
    public void addCustomParameter(String name, String value) {
        // Appends rather than replaces, so calling it twice with the same name keeps both values
        // in order.
        customParameters.addParameterValue(name, value);
    }

    /**
     * @return further request parameters, read by processors and adapters
     */
    public Parameters getOtherParameters() {
        return otherParameters;
    }

    public void setOtherParameters(Parameters otherParameters) {
        this.otherParameters = otherParameters;
    }

    public void addOtherParameter(String name, Object value) {
        // Also appends; a null value adds nothing, but it still creates the parameter if the
        // parameter was absent.
        otherParameters.addParameterValue(name, value);
    }

    /**
     * @return URL parameter names, such as "c.facet.query", that are never written into URLs
     */
    @JsonIgnore
    @XmlTransient
    public Collection<String> getTransientParameters() {
        return transientParameters;
    }

    /**
     * Each filter with the settings that Filter.equals leaves out but that change the search.
     */
    private List<List<Object>> filterKeys() {
        // One entry per filter, in the same order, so equal filters in a different order make
        // unequal queries.
        List<List<Object>> keys = new ArrayList<List<Object>>(filters.size());
        for (Filter filter : filters) {
            // A null filter becomes a null entry and matches only a null filter at the same
            // position. Arrays.asList lists compare element by element, so a filter equal under
            // Filter.equals but with another group still gives a different key.
            keys.add(filter == null ? null
                    : Arrays.<Object>asList(filter, filter.getMatch(), filter.getOptional(), filter.getGroup(), filter.isHidden()));
        }
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Query)) {
            return false;
        }
        Query that = (Query) o;
        // Parameters compare as maps, so the same custom or other parameters set in a different
        // order are still equal, and a parameter's values compare by text.
        return page == that.page
                && resultsPerPage == that.resultsPerPage
                && maxResults == that.maxResults
                && facetsEnabled == that.facetsEnabled
                && grouping == that.grouping
                && Objects.equals(value, that.value)
                && filterKeys().equals(that.filterKeys())
                && Objects.equals(facets, that.facets)
                && Objects.equals(fields, that.fields)
                && Objects.equals(sorts, that.sorts)
                && type == that.type
                && Objects.equals(collection, that.collection)
                && Objects.equals(view, that.view)
                && Objects.equals(customParameters, that.customParameters)
                && Objects.equals(otherParameters, that.otherParameters)
                && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, including filterKeys, so a field added to one
        // must be added to the other or equal queries can hash apart.
        return Objects.hash(page, resultsPerPage, maxResults, facetsEnabled, grouping, value, filterKeys(), facets,
                fields, sorts, type, collection, view, customParameters, otherParameters, user);
    }

    @Override
    public String toString() {
        // Prints only the text, filters and page, so different queries can print alike.
        return "Query[" + (value != null ? value.getActualAsString() : "") + ", filters=" + filters + ", page=" + page + "]";
    }
}
