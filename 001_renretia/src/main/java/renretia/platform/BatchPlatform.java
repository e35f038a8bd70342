/*
 * Runs a search again and again through the wrapped platform, asking for page 1, 2, 3 and so on,
 * and hands each page's results to addResults until a stop condition is met. The caller's query is
 * never changed because the work is done on clones, and setPlatform can swap the wrapped platform.
 */
package renretia.platform;

import com.google.common.eventbus.EventBus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.util.QueryFactoryImpl;

/**
 * Wraps a platform and pages through all the results of a search, one page of the query's
 * results per page at a time, e.g. for an export or a migration. The query's maxResults caps the
 * number of results taken; 0 or less takes every hit.
 * <p/>
 * Subclasses receive the first response through {@link #onResponse(Response)} and each page of
 * results through {@link #addResults(List, long)}.
 */
public class BatchPlatform extends AbstractPlatform implements WrapperPlatform {

    private static final Logger logger = LoggerFactory.getLogger(BatchPlatform.class);

    private Platform platform;

    public BatchPlatform(Platform platform, EventBus eventBus) {
        super(eventBus);
        this.platform = platform;
    }

    /**
     * Searches page by page from the first page, on a copy of the query, until the hits, the
     * maxResults cap or the results run out.
     *
     * @return the response of the first page
     */
    @Override
    public Response search(Query query) throws PlatformException {

        // Read before cloning, because the copy's maxResults is set to 0 below.
        long maxResults = query.getMaxResults();

        // Each request asks for one page only, on a copy of its own, so that each response keeps
        // the query of its page
        QueryFactoryImpl queryFactory = new QueryFactoryImpl();
        Query batchQuery = queryFactory.clone(query);
        // The cap is applied by this loop across all pages, so the copy carries 0 instead.
        batchQuery.setMaxResults(0);

        Response first = null;
        long taken = 0;
        long page = 1;

        while (true) {

            // A fresh clone for every page, so changes the platform makes to one page's query
            // cannot reach the next request.
            Query pageQuery = queryFactory.clone(batchQuery);
            pageQuery.setPage(page);
            Response response = platform.search(pageQuery);

            // A null response ends paging; if it comes on the first page, first stays null and
            // search returns null.
            if (response == null) {
                break;
            }

            // onResponse fires only once, even if this page then turns out to be moved or empty.
            if (first == null) {
                first = response;
                onResponse(response);
            }

            // A platform that moved the query to another page (a page limit) has nothing new
            if (pageQuery.getPage() != page) {
                logger.debug("Page {} was not served, stopping", page);
                break;
            }

            List<Result> results = response.getResults();
            // Trims the last page to the cap, e.g. maxResults 25 with 20 taken and a page of 10
            // gives subList(0, 5).
            if (maxResults > 0 && taken + results.size() > maxResults) {
                results = results.subList(0, (int) (maxResults - taken));
            }

            // An empty page stops the loop without calling addResults.
            if (results.isEmpty()) {
                break;
            }

            addResults(results, page);
            taken += results.size();

            // Stops at the engine's actual hit count or at the cap, e.g. 45 hits at 20 per page
            // end after page 3 with 45 taken.
            if (taken >= response.getHits().getActual() || (maxResults > 0 && taken >= maxResults)) {
                break;
            }

            page++;
        }

        // page is the last page asked for, including one that ended the loop without results.
        logger.debug("Took {} results in {} pages", taken, page);

        return first;
    }

    /**
     * Called once, with the response of the first page.
     */
    public void onResponse(Response response) {
    }

    /**
     * Called for each page of results, in order.
     *
     * @param results the results of the page
     * @param page    the page, counted from 1
     */
    public void addResults(List<Result> results, long page) {
    }

    @Override
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }
}
