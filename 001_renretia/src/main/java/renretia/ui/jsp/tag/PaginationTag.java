package renretia.ui.jsp.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import renretia.html.ContainerTag;
import renretia.model.Query;
import renretia.model.Response;

/**
 * A tag that renders a pagination list
 * 
 */
public class PaginationTag extends AbstractTag {

    private Response response;
    private Query query;
    private int maximumNumberOfPages = 10;
    private String firstLabel = "1";
    private String previousLabel = "previous";
    private String nextLabel = "next";
    private boolean showLast = false;
    /**
     * Zero or less means no limit.
     */
    private long pageLimit;

    /**
     * Constructor with default CSS class name
     */
    public PaginationTag() {
        super("pagination", PaginationTag.class);
        setStyle("pagination-arrows");
    }

    @Override
    public void init() {

        if (query == null && response != null) {
            query = response.getQuery();
        }
    }

    @Override
    public boolean shouldRender() {
        return response != null && query != null;
    }

    @Override
    public void html() throws JspException, IOException {

        ContainerTag ol = ol(cls(getCssClassAggregator().getAggregated()));        

        long resultsPerPage = query.getResultsPerPage();
        long firstPage = 1;
        // Results per page must be above zero here. Pages are hits divided by page size, rounded
        // up: 95 hits at 10 per page give 9, plus 1 for the remainder, so 10.
        long pagesToShow = response.getHits().getActual() / resultsPerPage;
        long currentPage = response.getPage();
        
        if (response.getHits().getActual() % resultsPerPage > 0) {
            pagesToShow++;
        }

        // The window slides only when there are more pages than slots and the current page is past
        // the middle. With the default 10, that is from page 7 onward.
        if (pagesToShow > maximumNumberOfPages && currentPage > maximumNumberOfPages / 2 + 1) {

            // Centres the window on the current page: page 12 with 10 slots starts at 7.
            firstPage = currentPage - maximumNumberOfPages / 2;

            // Starting at 3 or later means the link to page 1 and the ellipsis always stand for at
            // least one skipped page.
            if (firstPage < 3) {
                firstPage = 3;
            }

            // Near the end the window is pinned so it ends at the last page. With 40 pages and 10
            // slots, page 38 starts at 35 and shows 35 to 40.
            if (currentPage > pagesToShow - (maximumNumberOfPages % 2 == 0 ? maximumNumberOfPages / 2 : maximumNumberOfPages / 2 + 1)) {
                firstPage = pagesToShow - (maximumNumberOfPages % 2 == 0 ? maximumNumberOfPages / 2 : maximumNumberOfPages / 2 + 1);
            }
        }

        Query offsetQuery = queryFactory.cloneAndReset(query);

        // Every link reuses this one query string and changes only the page parameter.
        String url = queryFactory.getQueryString(offsetQuery);

        if (currentPage > 1) {
            ol.append(li(cls("page", "previous")).with(a(href(queryFactory.setParameter(url, Query.QueryParameter.PAGE.toString(), Long.toString(response.getPage() - 1)))).with(text(previousLabel))));
        }

        // The jump to page 1 and an ellipsis appear only once the window starts at page 3 or
        // later.
        if (firstPage > 2) {
            ol.append(li(cls("page", "first-page")).with(a(href(queryFactory.setParameter(url, Query.QueryParameter.PAGE.toString(), "1"))).with(text(firstLabel))));
            ol.append(li(cls("page", "ellipsis")).with(text("...")));
        }

        long lastPageInWindow = 0;
        for (long i = 0; i < maximumNumberOfPages; i++) {
            long pageNumber = i + firstPage;

            // With a positive pageLimit, no page beyond it is ever linked.
            if (pageLimit > 0 && pageNumber > pageLimit) {
                break;
            }

            if (pageNumber > pagesToShow) {
                break;
            }

            lastPageInWindow = pageNumber;
            boolean pageIsSelected = pageNumber == response.getPage();

            if (pageIsSelected) {
                ol.append(li(cls("page", "active")).with(text(Long.toString(pageNumber))));
            } else {
                ol.append(li(cls("page")).with(a(href(queryFactory.setParameter(url, Query.QueryParameter.PAGE.toString(), Long.toString(pageNumber)))).with(text(Long.toString(pageNumber)))));
            }
        }

        if (showLast) {

            long lastPage = response.getLastPage();

            // The last-page link is capped at pageLimit when the limit falls within the response's
            // last page.
            if (pageLimit > 0 && pageLimit <= lastPage) {
                lastPage = pageLimit;
            }

            // Added only when the last page lies after the window.
            if (lastPage > lastPageInWindow) {
                ol.append(li(cls("page", "ellipsis")).with(text("...")));
                ol.append(li(cls("page", "last")).with(a(href(queryFactory.setParameter(url, Query.QueryParameter.PAGE.toString(), Long.toString(lastPage)))).with(text(Long.toString(lastPage)))));
            }
        }

        // A next link needs a later page within both the hit count and pageLimit.
        if (currentPage < pagesToShow && (pageLimit <= 0 || response.getPage() < pageLimit)) {
            ol.append(li(cls("page", "next")).with(a(href(queryFactory.setParameter(url, Query.QueryParameter.PAGE.toString(), Long.toString(response.getPage() + 1)))).with(text(nextLabel))));
        }

        ol.close();
    }

    /**
     * Sets the response for this query
     * 
     * @param response The {@link Response}
     */
    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Sets the query used to build the page links
     * 
     * @param query The {@link Query}
     */
    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Sets the maximum number of pages as an int. The default is 10
     * 
     * @param maximumNumberOfPages The maximum number of pages to be shown in the list
     */
    public void setMaximumNumberOfPages(int maximumNumberOfPages) {
        this.maximumNumberOfPages = maximumNumberOfPages;
    }

    /**
     * Sets a label for the first page
     * 
     * @param firstLabel The label for the first page
     */
    public void setFirstLabel(String firstLabel) {
        this.firstLabel = firstLabel;
    }

    /**
     * Sets the previous page label
     * 
     * @param previousLabel The label for the previous page
     */
    public void setPreviousLabel(String previousLabel) {
        this.previousLabel = previousLabel;
    }

    /**
     * Sets the next page label
     * 
     * @param nextLabel The label for the next page
     */
    public void setNextLabel(String nextLabel) {
        this.nextLabel = nextLabel;
    }

    /**
     * Sets whether to show the last page in the list
     * 
     * @param showLast Whether to show the last page in the list as a boolean
     */
    public void setShowLast(boolean showLast) {
        this.showLast = showLast;
    }

    /**
     * Sets the maximum number of pages to be accessible, the last page number will be this number if it
     * is higher than this number
     * 
     * @param pageLimit The page limit as a long
     */
    public void setPageLimit(long pageLimit) {
        this.pageLimit = pageLimit;
    }
}
