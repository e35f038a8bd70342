/*
 * A base Platform that is also its own parameter set: it registers default parameters at
 * construction and builds shared behaviour on top of the subclass's search. search, store, update
 * and delete throw an unsupported-operation PlatformException unless overridden. validate
 * post-processes a search response: it may rerun the search with a spelling suggestion, rerun it
 * with the page clamped to the last available page, and finally map fields through aliases. load,
 * hits and getFields each build a narrowed query and delegate to search, while identity rests on
 * the parameters plus the name.
 */
package renretia.platform;

import com.google.common.eventbus.EventBus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Content;
import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.messages.Message;
import renretia.model.messages.QuerySuggestion;
import renretia.search.QueryFactory;
import renretia.util.JavaEncoder;
import renretia.util.QueryFactoryImpl;
import renretia.util.alias.AliasMapper;
import renretia.util.alias.AliasParameterMapper;
import renretia.util.query.QueryUtils;

/**
 * An abstract implementation of a Platform providing support for common
 * state, event and operation methods.
 */
public abstract class AbstractPlatform extends Parameters implements Platform {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPlatform.class);

    protected String name;
    protected String host;

    protected EventBus eventBus;

    public AbstractPlatform(EventBus eventBus) {

        this.eventBus = eventBus;

        // Host starts as an empty string, while the default facets, default query, fields and both
        // collection parameters are registered without a value.
        setParameter(new Parameter<String>(HOST, ""));

        setParameter(new Parameter<String>(DEFAULT_FACETS));
        setParameter(new Parameter<String>(DEFAULT_QUERY));

        // Spell check, query expansion and auto-correct all default to on, so validate tries
        // auto-correction unless configured otherwise.
        setParameter(new Parameter<Boolean>(SPELL_CHECK, true));
        setParameter(new Parameter<Boolean>(EXPAND_QUERY, true));
        setParameter(new Parameter<Boolean>(AUTO_CORRECT, true));

        // A page limit of -1 means no limit, because validate applies only a limit above zero.
        setParameter(new Parameter<Long>(PAGE_LIMIT, -1L));

        // Platforms start read-only, so prepareForStoring throws until readOnly is set to false.
        setParameter(new Parameter<Boolean>(READ_ONLY, true));

        setParameter(new Parameter<Boolean>(WEB_SERVICE_ENABLED, true));

        setParameter(new Parameter<String>(FIELDS));

        setParameter(new Parameter<>(COLLECTION));
        setParameter(new Parameter<>(COLLECTIONS));
    }

    /**
     * validate, load, hits and getFields all call search, so they only work once a subclass
     * overrides it.
     */
    @Override
    public Response search(Query query) throws PlatformException {
        throw new PlatformException(PlatformException.Type.PLATFORM_OPERATION_NOT_SUPPORTED, this, null, "Platform does not support searching");
    }

    protected Response validate(Query query, Response response) {
        return validate(query, response, null);
    }

    protected Response validate(Query query, Response response, String suggestion) {

        // Attaching the query first lets the checks below read it from the response even when the
        // platform did not set one.
        if (response.getQuery() == null) {
            response.setQuery(query);
        }

        // Correction needs autoCorrect on, zero actual hits, and a query not already
        // auto-corrected; the suggested query is marked auto-corrected below, so a response for it
        // is not corrected again by this check.
        if (getParameterBooleanValue(AUTO_CORRECT) && !response.getQuery().isAutoCorrected() && response.getHits().getActual() == 0) {
            // A suggestion equal to the current query value would only repeat the same search, so
            // it is skipped; through the two-argument overload the suggestion is null and this
            // branch never runs.
            if (suggestion != null && !suggestion.equals(response.getQuery().getValue().getActualAsString())) {

                final QueryFactory queryFactory = new QueryFactoryImpl(new JavaEncoder());

                // Cloning leaves the caller's query untouched; the message keeps this clone while
                // a second clone is searched.
                Query suggestedQuery = queryFactory.clone(query);
                suggestedQuery.setValue(suggestion);
                suggestedQuery.setAutoCorrected(true);

                QuerySuggestion querySuggestion = new QuerySuggestion();
                querySuggestion.setType("spelling");
                querySuggestion.setLabel(suggestion);
                querySuggestion.setQuery(suggestedQuery);
                querySuggestion.setAutoCorrected(true);

                response = search(queryFactory.clone(suggestedQuery));
                // The new response keeps the user's original display text while its actual value
                // is the suggestion.
                response.getQuery().getValue().setDisplay(query.getValue().getDisplay());
                response.addMessage(querySuggestion);
            }
        }

        // Clamping applies only when there are hits and results are paged, since without both
        // there is no last page to compare against.
        if (response.getHits().getActual() > 0 && query.getResultsPerPage() > 0) {
            long pageLimit = response.getLastPage();
            // The configured limit replaces the last page only when it is positive and smaller,
            // e.g. last page 40 with pageLimit 10 gives 10, while pageLimit -1 keeps 40.
            if (getParameterLongValue(PAGE_LIMIT) > 0 && getParameterLongValue(PAGE_LIMIT) < pageLimit) {
                pageLimit = Math.min(pageLimit, getParameterLongValue(PAGE_LIMIT));
            }

            // E.g. requesting page 12 with a limit of 10 logs a warning, sets the caller's query
            // to page 10, searches again and attaches a WARN message naming both numbers.
            if (query.getPage() > pageLimit) {

                Message<String> message = new Message<String>();
                message.setLabel(String.format("Requested %d pages when only %d are available", query.getPage(), pageLimit));
                message.setType("WARN");

                logger.warn("Requested page > available hits, resubmitting...");

                query.setPage(pageLimit);
                // This rerun uses the original query, not any suggested one, and its response
                // replaces whichever response was reached above.
                response = search(query);
                response.addMessage(message);
            }
        }

        // Alias mapping runs last, on whichever response will be returned.
        if (hasParameter(ALIASES)) {
            AliasMapper aliasMapper = new AliasParameterMapper(this, AliasParameterMapper.Direction.TO_ALIASED);
            response = aliasMapper.map(response);
        }

        return response;
    }

    @Override
    public void store(Content... content) throws PlatformException {
        throw new PlatformException(PlatformException.Type.PLATFORM_OPERATION_NOT_SUPPORTED, this, null, "Platform does not support indexing");
    }

    @Override
    public void update(Content... content) throws PlatformException {
        throw new PlatformException(PlatformException.Type.PLATFORM_OPERATION_NOT_SUPPORTED, this, null, "Platform does not support partial index updates");
    }

    @Override
    public Content load(String uuid) throws PlatformException {
        Query query = new Query();
        // The filter matches the field named by the resultIDField parameter against the uuid, with
        // one result and no facets.
        query.addFilter(new Filter<String>(getParameterStringValue(RESULT_ID_FIELD), uuid));
        query.setResultsPerPage(1);
        query.setFacetsEnabled(false);
        Response response = search(query);

        // No match or a null response yields an empty Content rather than null.
        if (response != null && response.getResults() != null && !response.getResults().isEmpty()) {
            return new Content(response.getResults().get(0));
        } else {
            return new Content();
        }
    }

    @Override
    public void delete(Query query) throws PlatformException {
        throw new PlatformException(PlatformException.Type.PLATFORM_OPERATION_NOT_SUPPORTED, this, null, "Platform does not support deleting");
    }

    @Override
    public String getId() {
        // The id is the hash code, which combines the parameters' hash with the name, so it can
        // change when the name is set.
        return Integer.toString(hashCode());
    }

    @Override
    public String getName() {
        // E.g. an unnamed platform whose hash code is 42 reports the name "42".
        if (name == null) {
            return getId();
        } else {
            return name;
        }
    }

    @Override
    public void setName(String displayName) {
        this.name = displayName;
    }

    @Override
    public String getCollection(Query query) {

        String queryCollection = query.getCollection();

        // A query naming no collection gets the configured default collection.
        if (queryCollection != null && !queryCollection.isEmpty()) {

            if (hasParameter(COLLECTIONS)) {

                // The split does not trim, so "a, b" permits "a" and " b" but not "b".
                String[] collections = getParameterStringValue(COLLECTIONS).split(",");

                if (collections != null) {

                    // If the collection parameter is '*' we allow access to ALL collections
                    if (collections.length == 1 && collections[0].equals("*")) {
                        return queryCollection;
                    }

                    // An exact, case-sensitive match lets the queried collection through.
                    for (String coll : collections) {
                        if (coll.equals(queryCollection)) {
                            return queryCollection;
                        }
                    }
                }

            }

            // Queried collection is NOT permitted - fallback on default collection (if one exists)
            return getParameterStringValue(COLLECTION);

        }

        return getParameterStringValue(COLLECTION);
    }

    @Override
    public boolean isReadOnly() {
        // A missing readOnly parameter counts as read-only; only an explicit false makes the
        // platform writable.
        return !hasParameter(READ_ONLY) || getParameterBooleanValue(READ_ONLY);
    }

    @Override
    public boolean webServiceEnabled() {
        return getParameterBooleanValue(WEB_SERVICE_ENABLED);
    }

    @Override
    public long hits(Query query) throws PlatformException {

        final QueryFactory queryFactory = new QueryFactoryImpl(new JavaEncoder());

        // Working on a clone keeps the caller's page size and facets unchanged.
        Query hitQuery = queryFactory.clone(query);
        // Zero results per page with facets disabled asks the platform only for the hit count.
        hitQuery.setResultsPerPage(0);
        hitQuery.setFacets("");
        hitQuery.setFacetsEnabled(false);

        Response response = search(hitQuery);

        // Only a null response yields 0.
        return response != null ? response.getHits().getActual() : 0L;
    }

    @Override
    public void reload() {

    }

    /**
     * Convenience method to allow sub-classes to easily check whether a platform
     * supports storing. If it doesn't, an exception is thrown.
     */
    protected void prepareForStoring() {
        if (isReadOnly()) {
            throw new PlatformException(PlatformException.Type.PLATFORM_OPERATION_NOT_SUPPORTED, this, null, "Platform does not support indexing");
        }
    }

    @Override
    public Collection<String> getFields() {

        logger.debug("About to do a default search to analyse which fields are available");

        // Field names come from the first result of a single-result default query, so fields
        // missing from that document are not reported.
        List<Result> results = search(QueryUtils.singleResultDefaultQuery()).getResults();
        if (results.isEmpty()) {
            logger.error("No results for default query - unable to determine which fields are defined on this platform");
            return Collections.emptyList();
        }

        return results.get(0).getFields().keySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractPlatform)) {
            return false;
        }
        // Equality needs equal parameter sets as well as equal names, matching hashCode, which
        // combines the same two parts.
        if (!super.equals(o)) {
            return false;
        }

        AbstractPlatform that = (AbstractPlatform) o;

        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
