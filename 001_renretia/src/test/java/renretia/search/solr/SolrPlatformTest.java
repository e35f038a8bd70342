/*
 * Runs Solr platforms, taken from SolrTestPlatforms by configuration name or from the injector,
 * against a live Solr. The tests cover searching, paging, filtering, field types, grouping,
 * writing, errors, credentials, batch paging and the licence check. The configured platform is one
 * shared instance, so tests that change its parameters through the Parameters view put them back
 * in finally blocks. ids and optional keep the assertions short, and every expected count is
 * traced from the sample documents.
 */
package renretia.search.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static renretia.search.solr.SolrTestPlatforms.platform;
import static renretia.search.solr.SolrTestPlatforms.query;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import renretia.RenreTiaApplication;
import renretia.Start;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.license.LicenseException;
import renretia.model.Content;
import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Sort;
import renretia.model.messages.QuerySuggestion;
import renretia.model.values.Range;
import renretia.platform.BatchPlatform;
import renretia.platform.Platform;
import renretia.platform.PlatformException;

/**
 * Searches and indexes through configured platforms against the running Solr (-Dsolr.url, by
 * default http://127.0.0.1:8983/solr): "platforms.solr" reads the 15 sample documents of
 * "renretia", "platforms.solr2" writes to the empty "renretia2".
 */
public class SolrPlatformTest {

    /**
     * Collects result ids in response order, so one list comparison checks paging and sorting
     * together.
     */
    private static List<String> ids(Response response) {
        List<String> ids = new ArrayList<String>();
        for (Result result : response.getResults()) {
            ids.add(result.getId());
        }
        return ids;
    }

    /**
     * Marks a filter Optional.VALUE: filters on the same field are then ORed instead of ANDed, and
     * the filter is left out of its own field's facet counts.
     */
    private static Filter<String> optional(String field, String value) {
        Filter<String> filter = new Filter<String>(field, value);
        filter.setOptional(Filter.Optional.VALUE);
        return filter;
    }

    @Test
    public void searchesACollectionThroughAConfiguredPlatform() {
        Platform solr = platform("platforms.solr");
        assertTrue(solr instanceof HttpSolrPlatform);
        // The configured provider returns the very instance platform() gave, so parameter changes
        // made in any test are seen by the others.
        assertSame(solr, SolrTestPlatforms.injector().getInstance(ConfiguredPlatformProvider.class).get("platforms.solr"));

        // "novel" matches 8 documents, 3 of them Classics; by price: 3 (7.25), 1 (9.99), 2 (12.5)
        Query query = query("novel", optional("category", "Classics"));
        query.setFacets("category,tags");
        query.getSorts().add(new Sort("price", Sort.Order.ASCENDING));
        query.setResultsPerPage(2);
        // The Classics option narrows the 8 novel matches to 3. Sorted by price at 2 a page, page
        // 1 holds 3 and 1 and page 2 only 2.
        query.setPage(2);

        Response response = solr.search(query);

        // Hits count all filtered matches, not just the one on this page.
        assertEquals(3L, (long) response.getHits().getActual());
        assertEquals(2L, response.getPage());
        assertEquals(List.of("2"), ids(response));
        assertEquals("Moby Dick", response.getResults().get(0).getFields().get("title").getValue().getActual());
        assertSame(solr, response.getPlatform());
        // The facet of the optional filter's field leaves that filter out ({!ex}); the others count the hits
        assertEquals(3L, response.getFacet("category").getFilter("Adventure").getCount());
        assertEquals(1L, response.getFacet("tags").getFilter("sea").getCount());
        // hits gives the same total as search for the same query.
        assertEquals(3L, solr.hits(query));

        // A query without text or facets takes the platform's defaultQuery and defaultFacets
        Query all = new Query();
        all.setFields("title");
        // search changes the caller's query: it is marked as the default query. getFacets stays
        // empty even though the default facets appear in the response.
        Response everything = solr.search(all);
        assertEquals(15L, (long) everything.getHits().getActual());
        assertTrue(all.isDefaultQuery());
        assertEquals(2L, everything.getFacet("category").getFilter("Classical").getCount());
        assertEquals("", all.getFacets());
        // Only the requested title comes back, with score added after it.
        assertEquals(List.of("title", "score"), new ArrayList<String>(everything.getResults().get(0).getFields().keySet()));
        assertTrue(solr.getFields().contains("published"));
    }

    @Test
    public void spellingAutoCorrectPageClampAndAliases() {
        Platform solr = platform("platforms.solr");

        // No hits for the misspelling: the collation is searched instead
        Response corrected = solr.search(query("prejudise"));
        assertEquals(List.of("1"), ids(corrected));
        // The spelling message carries the collation as its label and is marked auto-corrected.
        QuerySuggestion suggestion = (QuerySuggestion) corrected.getMessages("spelling").get(0);
        assertEquals("prejudice", suggestion.getLabel());
        assertTrue(suggestion.isAutoCorrected());

        // The platform also implements Parameters, so settings change on the shared instance;
        // finally puts autoCorrect back as Boolean true.
        Parameters parameters = (Parameters) solr;
        try {
            parameters.setParameterValue("autoCorrect", "false");
            // With autoCorrect off, the zero-hit response is returned as it is and the collation
            // is only offered as the suggestion's query.
            Response suggested = solr.search(query("prejudise"));
            assertEquals(0L, (long) suggested.getHits().getActual());
            suggestion = (QuerySuggestion) suggested.getMessages("spelling").get(0);
            assertEquals("prejudice", suggestion.getQuery().getValue().getActual());
            assertFalse(suggestion.isAutoCorrected());
        } finally {
            parameters.setParameterValue("autoCorrect", true);
        }

        // Past the last page (8 hits, 5 a page): the caller's query is moved to page 2 and searched again
        Query late = query("novel");
        late.setResultsPerPage(5);
        late.setPage(9);
        // 8 hits at 5 a page end on page 2, which holds the last 3. The clamp changes the caller's
        // query and adds a WARN message.
        Response clamped = solr.search(late);
        assertEquals(2L, late.getPage());
        assertEquals(3, clamped.getResults().size());
        assertEquals("WARN", clamped.getMessages("WARN").get(0).getType());

        try {
            // pageLimit 1 caps paging at the first page, so page 2 is moved back to page 1 and the
            // first 5 results come back.
            parameters.setParameterValue("pageLimit", "1");
            // aliases name=title renames title to name in the results, so title itself is absent.
            parameters.setParameterValue("aliases", "name=title");
            Query second = query("novel");
            second.setResultsPerPage(5);
            second.setPage(2);
            Response limited = solr.search(second);
            assertEquals(1L, second.getPage());
            assertEquals(5, limited.getResults().size());
            assertTrue(limited.getResults().get(0).getFields().containsKey("name"));
            assertFalse(limited.getResults().get(0).getFields().containsKey("title"));
        } finally {
            // Both settings are restored so that later tests search the shared platform as
            // configured.
            parameters.removeParameter("aliases");
            parameters.setParameterValue("pageLimit", -1L);
        }
    }

    @Test
    public void storesUpdatesLoadsAndDeletes() {
        // platforms.solr2 writes into the second, empty collection; finally deletes every stored-*
        // document so the collection ends empty however far the assertions got.
        Platform writable = platform("platforms.solr2");
        try {
            Content content = new Content();
            content.setId("stored-1");
            content.addField(new Field<String>("title", "A Tale of Two Cities"));
            content.addField(new Field<String>("tags", "novel", "london"));
            content.addField(new Field<Integer>("pages_i", 448));
            writable.store(content);

            // load returns the stored document with tags as two values and pages_i as an Integer.
            Content loaded = writable.load("stored-1");
            assertEquals("stored-1", loaded.getId());
            assertEquals(2, loaded.getFields().get("tags").getValues().size());
            assertEquals(448, loaded.getFields().get("pages_i").getValue().getActual());

            // An atomic update sets the given fields and keeps the others
            Content change = new Content();
            change.setId("stored-1");
            change.addField(new Field<String>("title", "Great Expectations"));
            // update sends only title; the following load shows pages_i kept.
            writable.update(change);
            loaded = writable.load("stored-1");
            assertEquals("Great Expectations", loaded.getFields().get("title").getValue().getActual());
            assertEquals(448, loaded.getFields().get("pages_i").getValue().getActual());

            // The filter narrows the query's documents: the other one stays
            Content other = new Content();
            other.setId("stored-2");
            writable.store(other);
            // id:stored-* matches both documents, and the id filter narrows the delete to
            // stored-1.
            writable.delete(query("id:stored-*", new Filter<String>("id", "stored-1")));
            // Loading a missing id still returns a Content, one whose id is null.
            assertNull(writable.load("stored-1").getId());
            assertEquals("stored-2", writable.load("stored-2").getId());
        } finally {
            writable.delete(query("id:stored-*"));
        }
    }

    @Test
    public void filtersBecomeFilterQueries() {
        Platform solr = platform("platforms.solr");

        Filter<String> classics = new Filter<String>("category", "Classics");
        // An excluded filter removes the 3 Classics from the 15 documents, leaving 12.
        classics.setExclude(true);
        assertEquals(12L, solr.hits(query("*:*", classics)));

        // Optional filters on a field are ORed, required ones ANDed with them
        assertEquals(5L, solr.hits(query("*:*", optional("category", "Mystery"), optional("category", "Adventure"))));
        // tags novel is required and england or sea optional, so only documents tagged novel and
        // at least one of the other two count: 4.
        assertEquals(4L, solr.hits(query("*:*", new Filter<String>("tags", "novel"), optional("tags", "england"), optional("tags", "sea"))));

        // Filters of two groups must both hold
        Filter<String> mystery = new Filter<String>("category", "Mystery");
        // Groups 1 and 2 are ANDed: Mystery and tagged england, 1 document.
        mystery.setGroup(1);
        Filter<String> england = new Filter<String>("tags", "england");
        england.setGroup(2);
        assertEquals(1L, solr.hits(query("*:*", mystery, england)));

        // Ranges: to excluded, from open, and values with spaces matched partially
        Range<Float> range = new Range<Float>(5.99f, 9.99f);
        // From 5.99 included to 9.99 excluded: 4 prices, and a price of 9.99 would be left out.
        range.setToExcluded(true);
        assertEquals(4L, solr.hits(query("*:*", new Filter<Range>("price", range))));
        // A null from leaves the range open below: prices up to 5.0, 2 documents.
        assertEquals(2L, solr.hits(query("*:*", new Filter<Range>("price", new Range<Float>(null, 5.0f)))));

        Filter<String> wells = new Filter<String>("author", "G. Wells");
        // LEFT_PARTIAL and PARTIAL match only part of the author value; with no match set, Jane
        // Austen has to match as a whole, 1 document.
        wells.setMatch(Filter.Match.LEFT_PARTIAL);
        assertEquals(2L, solr.hits(query("*:*", wells)));
        Filter<String> arthur = new Filter<String>("author", "Conan");
        arthur.setMatch(Filter.Match.PARTIAL);
        assertEquals(2L, solr.hits(query("*:*", arthur)));
        Filter<String> jane = new Filter<String>("author", "Jane Austen");
        assertEquals(1L, solr.hits(query("*:*", jane)));
    }

    @Test
    public void responsesKeepTypesHighlightAndGroup() {
        Platform solr = platform("platforms.solr");

        // whale ranks id 2 first. Its score is set, and values keep their Solr types: a Float
        // price, a Date published and three tags values.
        Result moby = solr.search(query("whale")).getResults().get(0);
        assertEquals("2", moby.getId());
        assertTrue(moby.getScore() > 0);
        assertEquals(12.5f, moby.getFields().get("price").getValue().getActual());
        assertTrue(moby.getFields().get("published").getValue().getActual() instanceof Date);
        assertEquals(3, moby.getFields().get("tags").getValues().size());
        // The highlighted text replaces the stored value
        assertTrue(moby.getFields().get("text").getValue().getActualAsString().contains("<em>whale</em>"));
        assertEquals("Moby Dick", moby.getFields().get("title").getValue().getActual());

        // A value of a type not kept (here the documents of a subquery) becomes its text
        Query others = query("whale");
        // [subquery] adds an others field filled per row by others.q from the row's author, with
        // titles listed through others.fl.
        others.setFields("id,author,others:[subquery]");
        others.addCustomParameter("others.q", "{!term f=author v=$row.author}");
        others.addCustomParameter("others.fl", "title");
        Field<?> books = solr.search(others).getResults().get(0).getFields().get("others");
        assertEquals(1, books.getValues().size());
        // The subquery's documents are not a kept type, so they arrive as a single text value
        // containing the title; that text is also the assertion's message.
        assertTrue(books.getValue().getActualAsString(), books.getValue().getActualAsString().contains("Moby Dick"));

        Parameters parameters = (Parameters) solr;
        try {
            // groupField groups results by category on the shared platform and is removed again in
            // finally.
            parameters.setParameterValue("groupField", "category");
            Query grouped = query("novel");
            grouped.getSorts().add(new Sort("price", Sort.Order.ASCENDING));
            Response groups = solr.search(grouped);
            // Hits count the groups: Mystery, Adventure, Classics
            assertEquals(3L, (long) groups.getHits().getActual());
            // Each group is a Result with the category as id, the grouped field under field, its
            // hit count under hits and its documents as related. With price ascending, Mystery
            // comes first and its first related document is 8.
            Result mystery = groups.getResults().get(0);
            assertEquals("Mystery", mystery.getId());
            assertEquals("category", mystery.getFields().get("field").getValue().getActual());
            assertEquals(2L, mystery.getFields().get("hits").getValue().getActual());
            assertEquals("8", mystery.getRelated().get(0).getId());
        } finally {
            parameters.removeParameter("groupField");
        }
    }

    @Test
    public void errorsBecomePlatformExceptions() {
        // platforms.solr is read-only, so store throws PLATFORM_OPERATION_NOT_SUPPORTED instead of
        // writing.
        Platform readOnly = platform("platforms.solr");
        Content content = new Content();
        content.setId("not-stored");
        try {
            readOnly.store(content);
            fail("a read-only platform stored content");
        } catch (PlatformException refused) {
            assertEquals(PlatformException.Type.PLATFORM_OPERATION_NOT_SUPPORTED, refused.getType());
        }
        // The hyphen is escaped for the query syntax; 0 hits confirms nothing was written.
        assertEquals(0L, readOnly.hits(query("id:not\\-stored")));

        try {
            // The unbalanced parenthesis makes Solr reject the query, which surfaces as
            // INTERNAL_ERROR.
            readOnly.search(query("title:(unbalanced"));
            fail("an invalid query was answered");
        } catch (PlatformException invalid) {
            assertEquals(PlatformException.Type.INTERNAL_ERROR, invalid.getType());
        }

        // Takes a platform from the injector by the Solr annotation, not from configuration, and
        // sets its url to port 1 on the local host, where nothing listens; the failed connection
        // becomes PLATFORM_NOT_RESPONDING.
        Platform unreachable = SolrTestPlatforms.injector().getInstance(Key.get(Platform.class, Solr.class));
        unreachable.setParameterValue("url", "http://127.0.0.1:1/solr/renretia");
        try {
            unreachable.search(query("novel"));
            fail("a closed port answered");
        } catch (PlatformException down) {
            assertEquals(PlatformException.Type.PLATFORM_NOT_RESPONDING, down.getType());
        }
    }

    @Test
    public void eachPlatformSendsItsOwnCredentialsOnly() {
        // Two platforms on the Fusion stand-in, which checks Basic credentials: the wrong password
        // is refused, and is not sent for the platform with the right one, built after it
        try {
            // The refused call must fail with a cause whose text contains unauthorized; the same
            // text is the assertion's message.
            standIn("wrong").search(query("novel"));
            fail("a wrong password was let in");
        } catch (PlatformException refused) {
            assertTrue(String.valueOf(refused.getCause()), String.valueOf(refused.getCause()).contains("unauthorized"));
        }
        // The platform with the right password is built after the refused one, gets in, and finds
        // the 8 novel documents, so the wrong credentials stayed with the first platform.
        assertEquals(8L, standIn("password123").hits(query("novel")));
    }

    /**
     * Asks the injector for a Solr-annotated platform and sets a query-pipeline url, whose host
     * comes from a system property with a local default, plus user admin and the given password.
     */
    private static Platform standIn(String password) {
        Platform platform = SolrTestPlatforms.injector().getInstance(Key.get(Platform.class, Solr.class));
        platform.setParameterValue("url", System.getProperty("fusion.url", "http://127.0.0.1:8764")
                + "/api/apps/renretia/query-pipelines/default/collections/renretia");
        platform.setParameterValue("userName", "admin");
        platform.setParameterValue("password", password);
        return platform;
    }

    @Test
    public void batchPlatformPagesThroughAllResults() {
        final List<Long> pages = new ArrayList<Long>();
        final List<String> taken = new ArrayList<String>();
        final List<Response> responses = new ArrayList<Response>();
        // The overrides record each page handed to addResults and each response handed to
        // onResponse; the second constructor argument is null.
        BatchPlatform batch = new BatchPlatform(platform("platforms.solr"), null) {
            @Override
            public void onResponse(Response response) {
                responses.add(response);
            }

            @Override
            public void addResults(List<Result> results, long page) {
                pages.add(page);
                for (Result result : results) {
                    taken.add(result.getId());
                }
            }
        };

        Query query = query("*:*");
        query.setResultsPerPage(4);
        // 15 documents at 4 a page take pages 1 to 4, the last holding 3.
        batch.search(query);
        assertEquals(List.of(1L, 2L, 3L, 4L), pages);
        assertEquals(15, taken.size());
        // The set is as large as the list, so no id was taken twice across pages.
        assertEquals(15, new HashSet<String>(taken).size());
        // onResponse was called once for the whole batch.
        assertEquals(1, responses.size());

        // maxResults caps what is taken, in pages of resultsPerPage
        pages.clear();
        // responses is not cleared, only pages and taken.
        taken.clear();
        query.setMaxResults(6);
        batch.search(query);
        // With maxResults 6 at 4 a page, page 1 gives 4 and page 2 the remaining 2; the caller's
        // query ends on page 1.
        assertEquals(List.of(1L, 2L), pages);
        assertEquals(6, taken.size());
        assertEquals(1L, query.getPage());
    }

    @Test
    public void theProgramKeepsSolrBehindTheLicence() {
        try {
            // start builds the program's injector and then fails for want of a licence; the catch
            // lets the test go on and check that injector.
            RenreTiaApplication.getInstance().start(new Start());
            fail("the start went through without a licence");
        } catch (RuntimeException refused) {
            // the licence manager ends the real start, once the injector is built
        }
        Injector program = RenreTiaApplication.getInstance().getInjector();
        // The program's injector must differ from the test injector, so the platform below comes
        // from the real start.
        assertNotSame("the real start built no injector", SolrTestPlatforms.injector(), program);
        Platform solr = program.getInstance(ConfiguredPlatformProvider.class).get("platforms.solr");
        // The url points at the live collection, so only the licence check can stop the search.
        solr.setParameterValue("url", SolrTestPlatforms.SOLR_URL + "/renretia");
        try {
            // Searching and storing both throw LicenseException, each with a message.
            solr.search(query("novel"));
            fail("Solr was searched without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage() != null);
        }
        try {
            solr.store(new Content());
            fail("Solr was written without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage() != null);
        }
    }
}
