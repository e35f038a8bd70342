/*
 * Turns suggestion strings from a Solr platform into named groups of query suggestions. suggest
 * prepares a query through initialiseQuery, finds the platform named by the "source" parameter,
 * and passes both to the subclass's getSuggestionStrings, which returns keys mapped to term lists.
 * Each map entry becomes one Group, named and titled from parameters or from its key, and each
 * term becomes a QuerySuggestion with its own query. The parameters are held on this object,
 * because it extends Parameters.
 */
package renretia.search.solr.suggestions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Parameter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Value;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.search.service.QuerySuggestionService;
import renretia.search.solr.SolrPlatform;
import renretia.search.solr.suggestions.util.SolrQuerySuggestionUtils;
import renretia.service.RenreTiaService;
import renretia.util.QueryFactoryImpl;
import renretia.util.StringUtils;

public abstract class AbstractSolrSuggestionService extends Parameters implements QuerySuggestionService, RenreTiaService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSolrSuggestionService.class);

    public abstract Map<String, List<String>> getSuggestionStrings(SolrPlatform platform, Query query);

    @Override
    public List<Group<QuerySuggestion>> suggest(Query query) {

        // Sets "parenthesis" to false ahead of initialiseQuery, which reads it to decide whether
        // suggest.q is wrapped in parentheses.
        setParameter(new Parameter<Boolean>("parenthesis", false));

        List<Group<QuerySuggestion>> groups = new ArrayList<>();

        try {
            Query copyOfQuery = initialiseQuery(query);

            Platform platform = getPlatform();

            if (platform instanceof SolrPlatform) {
                SolrPlatform solrPlatform = (SolrPlatform) platform;
                Map<String, List<String>> suggestionStrings = this.getSuggestionStrings(solrPlatform, copyOfQuery);

                for (Map.Entry<String, List<String>> entry : suggestionStrings.entrySet()) {

                    Group<QuerySuggestion> suggestions = new Group<>();

                    // A "description" parameter gives every group the same name; without it each
                    // group is named after its map key.
                    if (hasParameter("description")) {
                        suggestions.setName(getParameterStringValue("description"));
                    } else {
                        suggestions.setName(entry.getKey());
                    }

                    // With a "title" parameter the title is resolved per key in
                    // setSuggestionsGroupTitle; otherwise the title repeats the name chosen above.
                    if (hasParameter("title")) {
                        setSuggestionsGroupTitle(suggestions, entry.getKey());
                    } else {
                        suggestions.setTitle(suggestions.getName());
                    }

                    for (String s : entry.getValue()) {
                        suggestions.addValue(createQuerySuggestion(s));
                    }

                    groups.add(suggestions);
                }
            } else {
                logger.error("Platform does not implement Solr suggestions (not a Solr platform)");
                // A non-Solr platform yields null, whereas an exception inside the try is logged
                // and the groups built before it are returned.
                return null;
            }
        } catch (Exception e) {
            logger.error("Failed to get suggestions", e);
        }

        return groups;
    }

    /**
     * Reads the search text from the passed query but writes the suggest parameters onto the
     * result of queryFactory.clone: suggest=true, and suggest.q set to the actual string, so text
     * cat gives suggest.q=cat, or (cat) when "parenthesis" is true.
     */
    protected Query initialiseQuery(Query query) {
        Value queryValue = query.getValue();
        QueryFactory queryFactory = new QueryFactoryImpl();
        Query copyOfQuery = queryFactory.clone(query);
        copyOfQuery.addCustomParameter("suggest", "true");

        if (getParameterBooleanValue("parenthesis")) {
            copyOfQuery.addCustomParameter("suggest.q", "(" + queryValue.getActualAsString() + ")");
        } else {
            copyOfQuery.addCustomParameter("suggest.q", queryValue.getActualAsString());
        }

        if (hasParameter("custom")) {
            SolrQuerySuggestionUtils.addCustomParameter(copyOfQuery, getParameterStringValue("custom"));
        }

        copyOfQuery.setFacetsEnabled(false);

        logger.trace("Query passed to Solr Query Suggestion Service - Actual: {}, Display: {}", new Object[]{copyOfQuery.getValue().getActualAsString(), copyOfQuery.getValue().getDisplay()});

        return copyOfQuery;
    }

    /**
     * Resolves the "source" parameter to a platform through the ConfiguredPlatformProvider from
     * the application's injector; suggest checks its type before use.
     */
    private Platform getPlatform() {
        ConfiguredPlatformProvider platformProvider = RenreTiaApplication.getInstance().getInjector().getInstance(ConfiguredPlatformProvider.class);
        String platformId = getParameterStringValue("source");
        return platformProvider.get(platformId);
    }

    /**
     * Label and value keep the raw term; the attached query displays the raw term but its actual
     * value is the term after StringUtils.quote.
     */
    private QuerySuggestion<String> createQuerySuggestion(String suggestion) {
        QuerySuggestion<String> querySuggestion = new QuerySuggestion<>();
        querySuggestion.setLabel(suggestion);
        querySuggestion.setValue(suggestion);

        Query query = new Query();
        Value<String> value = new Value<>();

        value.setDisplay(querySuggestion.getLabel());
        value.setActual(StringUtils.quote(querySuggestion.getValue()));
        query.setValue(value);

        logger.trace("Solr Suggestion Service query - Actual: {}, Display: {}", new Object[]{query.getValue().getActualAsString(), query.getValue().getDisplay()});

        querySuggestion.setQuery(query);

        return querySuggestion;
    }

    /**
     * The "title" parameter holds either one title or comma-separated key=title pairs. With two or
     * more parts, the first pair whose key equals the group name wins, so "spell=Did you
     * mean,terms=Complete" titles group terms Complete, and a group with no pair gets its key if
     * its title is still empty. With one part the whole string is used, so a lone "terms=Complete"
     * becomes the title verbatim.
     */
    private void setSuggestionsGroupTitle(Group<QuerySuggestion> suggestions, String suggestionsGroupName) {
        String[] titles = getParameterStringValue("title").split(",");

        if (titles.length > 1) {
            for (String title : titles) {
                String[] titleMapping = title.split("=");
                if (titleMapping.length == 2 && titleMapping[0].equals(suggestionsGroupName)) {
                    suggestions.setTitle(titleMapping[1]);
                    break;
                }
            }
            if (suggestions.getTitle().isEmpty()) {
                suggestions.setTitle(suggestionsGroupName);
            }
        } else {
            suggestions.setTitle(getParameterStringValue("title"));
        }
    }

}
