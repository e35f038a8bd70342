/*
 * Runs processors through the Guice-built ProcessorService and WorkflowPlatform against the Solr
 * test platforms from SolrTestPlatforms. It covers lookup by class name with parameters, a
 * configured workflow platform and response sequence, content processors on store and update, left
 * joins, and the licence check. The injector is built once and the platforms.solr platform is
 * fetched before any test runs. The store test deletes its workflow-* documents in finally so
 * later runs find the index as before. The licence test leaves the application holding a different
 * injector, but this class keeps using its static one.
 */
package renretia.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import renretia.RenreTiaApplication;
import renretia.Start;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.license.LicenseException;
import renretia.model.Content;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.Platform;
import renretia.platform.WorkflowPlatform;
import renretia.search.QueryFactory;
import renretia.search.processors.query.AddFilterProcessor;
import renretia.search.processors.response.LeftJoinProcessor;
import renretia.search.solr.SolrTestPlatforms;

/**
 * Processors looked up by name and run by the processor service, alone, in a configured sequence
 * and in a workflow platform over the Solr platform (conf/platforms/workflow.conf) of solr.url.
 */
public class ProcessorServiceTest {

    /**
     * Built once in start; every test takes its services and platforms from it.
     */
    private static Injector injector;

    @BeforeClass
    public static void start() {
        injector = SolrTestPlatforms.injector();
        // The platform returned here is dropped. The call is made so that whatever platform sets
        // up has happened before the first test.
        SolrTestPlatforms.platform("platforms.solr");
    }

    /**
     * The query is built the way an HTTP request's parameter map would build it, with q as a
     * one-element array. The category facet is always requested because the workflow test reads
     * it.
     */
    private static Query query(String q) {
        Query query = injector.getInstance(QueryFactory.class).fromParameters(Collections.singletonMap("q", new String[]{q}));
        query.setFacets("category");
        return query;
    }

    @Test
    public void workflowPlatformRunsItsProcessorsInOrderAroundARealSearch() {
        // The workflow platform comes from configuration, so its processors and its inner Solr
        // platform are the ones the configuration lists.
        Platform platform = injector.getInstance(ConfiguredPlatformProvider.class).get("platforms.workflow");
        assertTrue(platform instanceof WorkflowPlatform);

        // the filter added for "SILENT" is corrected by the next processor before it reaches Solr
        Response response = platform.search(query("*:*"));
        // *:* matches 14 documents in the sample data once the added filter is applied.
        assertEquals(14L, (long) response.getHits().getActual());
        // The leading "-" in the string form marks an exclusion, and the value reads "Silent", in
        // the case the second processor set.
        assertEquals("-category:Silent", response.getQuery().getFilters().get(0).toString());

        // Classical and Ragtime are merged into Music, and then sorted in place
        List<String> categories = new ArrayList<>();
        // Only facet values with a count above zero are listed; zero counts are skipped.
        for (FacetFilter filter : response.getFacet("category").getFilters()) {
            if (filter.getCount() > 0) {
                categories.add(filter.getValue().getDisplay() + " " + filter.getCount());
            }
        }
        assertEquals("[Adventure 3, Classics 3, History 1, Music 3, Mystery 2, Science 2]", categories.toString());
        // The response names the workflow platform, not the Solr platform it wraps.
        assertEquals(platform, response.getPlatform());

        // the composite field stands for its fields
        response = platform.search(query("any:whale"));
        assertEquals(1L, (long) response.getHits().getActual());
        // Moby Dick is the single match, found through the composite field.
        assertEquals("Moby Dick", response.getResults().get(0).getFields().get("title").getValue().getActual());
    }

    @Test
    public void eachQueryGetsItsOwnCopyOfTheBaseFilter() throws Exception {
        ProcessorService processorService = injector.getInstance(ProcessorService.class);
        // The processor is looked up by its fully qualified class name. Its filter parameter holds
        // a Filter object rather than text.
        Processor<Query> add = processorService.getProcessor(AddFilterProcessor.class.getName(),
                Collections.singletonList(new Parameter<>("filter", new Filter<>("category", "Classics"))));

        // The same processor instance runs for two queries.
        Query first = processorService.run(query("whale"), add);
        Query second = processorService.run(query("sea"), add);
        first.getFilters().get(0).setExclude(true);
        // Excluding the first query's filter did not touch the second's, so each run added its own
        // copy of the configured filter.
        assertEquals("category:Classics", second.getFilters().get(0).toString());
    }

    @Test
    public void workflowPlatformStoresAndUpdatesWhatItsContentProcessorsKeep() {
        WorkflowPlatform workflow = injector.getInstance(WorkflowPlatform.class);
        // Writes go to platforms.solr2, so the documents added here stay apart from the
        // platforms.solr data the other tests search.
        Platform writable = SolrTestPlatforms.platform("platforms.solr2");
        workflow.setPlatform(writable);
        // The processor keeps only ids ending in "keep". Whatever a content processor leaves out
        // is neither stored nor updated.
        workflow.addProcessor(new ContentProcessor() {
            @Override
            public List<Content> change(List<Content> items) {
                return items.stream().filter(item -> item.getId().endsWith("keep")).collect(Collectors.toList());
            }
        });
        try {
            // store takes any number of items, and all of them pass through the processors.
            workflow.store(content("workflow-keep", "A Tale of Two Cities"), content("workflow-drop", "Hard Times"));
            assertEquals("A Tale of Two Cities", writable.load("workflow-keep").getFields().get("title").getValue().getActual());
            // Loading an id that was never stored gives a Content with a null id rather than null,
            // so getId can be called on it.
            assertNull(writable.load("workflow-drop").getId());

            // update runs the same processors, so workflow-drop is still never written.
            workflow.update(content("workflow-keep", "Great Expectations"), content("workflow-drop", "Bleak House"));
            assertEquals("Great Expectations", writable.load("workflow-keep").getFields().get("title").getValue().getActual());
            assertNull(writable.load("workflow-drop").getId());
        } finally {
            // Deletes every document this test wrote, whether or not the assertions passed.
            writable.delete(SolrTestPlatforms.query("id:workflow-*"));
        }
    }

    private static Content content(String id, String title) {
        Content content = new Content();
        content.setId(id);
        content.addField(new Field<String>("title", title));
        return content;
    }

    @Test
    public void aConfiguredSequenceRunsItsProcessorsInOrder() {
        // The sequence is built from its configuration entry and holds two processors.
        Sequence<Response> sequence = injector.getInstance(ConfiguredSequenceProvider.class).get("sequences.localised");
        assertEquals(2, sequence.getProcessors().size());

        Response response = new Response();
        Result result = new Result();
        // kind and title carry the same value. Only kind is changed and copied into label, so the
        // processors act on the fields their configuration names and nothing else.
        result.addField(new Field<>("kind", "category"));
        result.addField(new Field<>("title", "category"));
        response.addResult(result);

        // the field names are read when the provider sets the processor up
        injector.getInstance(ProcessorService.class).run(sequence, response);
        assertEquals("Catégorie ✓", result.getFields().get("kind").getValue().getDisplay());
        assertEquals("Catégorie ✓", result.getFields().get("label").getValue().getDisplay());
        assertEquals("category", result.getFields().get("title").getValue().getDisplay());
    }

    @Test
    public void leftJoinAddsTheResultsSharingTheJoinField() throws Exception {
        ProcessorService processorService = injector.getInstance(ProcessorService.class);
        // The join is set to match results on the author field.
        Processor<Response> join = processorService.getProcessor(LeftJoinProcessor.class.getName(),
                Collections.singletonList(new Parameter<>("joinFields", "author")));

        Response response = new Response();
        response.setQuery(query("*:*"));
        // The response needs a query and a platform for the join to run against.
        response.setPlatform(SolrTestPlatforms.platform("platforms.solr"));
        for (String author : new String[]{"H. G. Wells", "Jules Verne"}) {
            Result result = new Result();
            result.addField(new Field<>("author", author));
            response.addResult(result);
        }

        processorService.run(response, join);
        List<Result> related = response.getResults().get(0).getRelated();
        // Both related results of the first result share its author. Their titles were never in
        // the response, so they come from the sample data.
        assertEquals(2, related.size());
        for (Result wells : related) {
            assertEquals("H. G. Wells", wells.getFields().get("author").getValue().getActual());
        }
        // The Verne result gets its own related result, so each result is joined on its own author
        // value.
        assertEquals("Twenty Thousand Leagues Under the Sea", response.getResults().get(1).getRelated().get(0).getFields().get("title").getValue().getActual());
    }

    @Test
    public void runningAProcessorNeedsTheLicence() {
        try {
            RenreTiaApplication.getInstance().start(new Start());
        } catch (RuntimeException refused) {
            // the real start ends at the licence check, after the injector is built
        }
        // The real start has replaced the application's injector. The static injector here stays
        // the test one.
        assertNotSame("the real start built no injector", injector, RenreTiaApplication.getInstance().getInjector());
        ProcessorService processorService = RenreTiaApplication.getInstance().getInjector().getInstance(ProcessorService.class);
        Response response = new Response();
        try {
            // The processor is created directly rather than looked up, and the service still
            // refuses to run it.
            processorService.run(response, new LeftJoinProcessor());
            fail("a processor ran without a licence");
        } catch (LicenseException expected) {
            // Nothing was added to the response, which shows the licence is checked before the
            // processor runs.
            assertTrue(response.getResults().isEmpty());
        }
    }
}
