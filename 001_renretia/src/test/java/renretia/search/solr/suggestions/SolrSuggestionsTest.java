/*
 * Checks the suggestion paths of the Solr platform against the sample collection. These are the
 * /suggest handler, read directly or through a retriever and a suggestion service, the terms of a
 * prefix, and facet values matched on the typed text. The services name their platform by
 * configuration id, so each test first calls SolrTestPlatforms.platform with that id to point it
 * at the server. The assertions depend on the sample documents.
 */
package renretia.search.solr.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renretia.search.solr.SolrTestPlatforms.query;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;
import renretia.search.solr.SolrPlatform;
import renretia.search.solr.SolrTestPlatforms;
import renretia.search.solr.service.SolrFacetSuggestionService;
import renretia.search.solr.suggestions.util.SolrSuggestionsRetriever;

/**
 * Suggester, terms and facet-value suggestions from the sample collection of the running Solr
 * server.
 */
public class SolrSuggestionsTest {

    @Test
    public void suggesterSuggestions() {
        SolrPlatform platform = (SolrPlatform) SolrTestPlatforms.platform("platforms.solr");

        // The platform sends the query to /suggest and returns the terms by suggester
        Map<String, List<String>> suggested = platform.suggest(query("wor"));
        assertEquals("{title=[The War of the Worlds]}", suggested.toString());

        // The retriever reads the terms filed under the query's text; a response with none under
        // it (here "wor" for "Wor", or an empty query's) gives nothing
        SolrSuggestionsRetriever retriever = new SolrSuggestionsRetriever(platform, "title");
        // The url ends in "q=", so appending the typed text gives a complete request.
        String url = SolrTestPlatforms.SOLR_URL + "/renretia/suggest?wt=xml&q=";
        assertEquals("{title=[The War of the Worlds]}", retriever.query(query("wor"), url + "wor").toString());
        // The request asks for "wor" but the query says "Wor". The retriever reads terms only
        // under the query's own text, so it finds none.
        assertTrue(retriever.query(query("Wor"), url + "wor").isEmpty());
        assertTrue(retriever.query(query(""), url).isEmpty());

        // A suggestion service over it: groups by suggester, titles from "title", Solr
        // parameters from "custom", each suggestion searching its text as a phrase
        AbstractSolrSuggestionService service = new AbstractSolrSuggestionService() {
            @Override
            public Map<String, List<String>> getSuggestionStrings(SolrPlatform solr, Query query) {
                return solr.suggest(query);
            }
        };
        service.setParameterValue("source", "platforms.solr");
        // Maps suggester names to group titles. Only the title suggester gives anything for "the",
        // so one group comes back.
        service.setParameterValue("title", "title=Titles,authors=Authors");
        // suggest.count=2 limits the group to the two values asserted below.
        service.setParameterValue("custom", "suggest.count=2");
        Query typed = query("the");
        List<Group<QuerySuggestion>> groups = service.suggest(typed);

        assertEquals(1, groups.size());
        Group<QuerySuggestion> titles = groups.get(0);
        assertEquals("title", titles.getName());
        assertEquals("Titles", titles.getTitle());
        assertEquals(2, titles.getValues().size());
        QuerySuggestion first = titles.getValues().get(0);
        assertTrue(first.getLabel(), first.getLabel().toLowerCase().contains("the"));
        // The suggestion's query searches the label as a quoted phrase but shows it without the
        // quotes.
        assertEquals("\"" + first.getLabel() + "\"", first.getQuery().getValue().getActualAsString());
        assertEquals(first.getLabel(), first.getQuery().getValue().getDisplay());
        // The caller's query is left as it was
        assertTrue(typed.getCustomParameters().isEmpty());
    }

    @Test
    public void termsOfAField() {
        SolrPlatform platform = (SolrPlatform) SolrTestPlatforms.platform("platforms.solr");

        Query query = query("*:*");
        // Every asserted term starts with "pr", and all of them come from the title field.
        query.addCustomParameter("terms.prefix", "pr");
        Map<String, List<String>> terms = platform.terms(query);

        assertEquals(1, terms.size());
        List<String> title = terms.get("title");
        assertEquals(2, title.size());
        assertTrue(title.contains("pride"));
        assertTrue(title.contains("prejudice"));
    }

    @Test
    public void facetValueSuggestions() {
        // Points the "platforms.solrall" platform at the server before the service refers to it by
        // id.
        SolrTestPlatforms.platform("platforms.solrall");
        SolrFacetSuggestionService service = new SolrFacetSuggestionService();
        service.setParameterValue("source", "platforms.solrall");
        service.setParameterValue("facets", "tags");

        // Values are matched on the lowercased text
        List<Group<QuerySuggestion>> groups = service.suggest(query("RO"));
        assertEquals(1, groups.size());
        assertEquals("tags", groups.get(0).getName());
        assertEquals(2, groups.get(0).getValues().size());

        // Counted within the query's filters, which each suggestion's query keeps
        Query classics = query("RO");
        classics.addFilter(new Filter<String>("category", "Classics"));
        // With the Classics filter, only one matching tag value has a count.
        List<QuerySuggestion> values = service.suggest(classics).get(0).getValues();
        assertEquals(1, values.size());
        assertEquals("romance", values.get(0).getLabel());
        assertEquals(1L, values.get(0).getCount());
        assertEquals("romance", values.get(0).getQuery().getValue().getActualAsString());
        // Each suggestion's query carries the same filters as the typed query.
        assertEquals(classics.getFilters(), values.get(0).getQuery().getFilters());

        // Nothing typed, nothing suggested
        assertTrue(service.suggest(query("")).isEmpty());
    }
}
