package renretia.ui.jsp.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import renretia.model.Response;

/**
 * A tag that renders the overall statistics of a query response
 * 
 */
public class ResponseStatisticsTag extends AbstractTag {

    private Response response;
    private String showingAllLabel = "Showing all ";
    private String showingLabel = "Showing ";
    private String toLabel = "-";
    private String ofLabel = " of ";
    private String numberFormat = "#,##0.###";

    /**
     * Constructor with default CSS class name
     */
    public ResponseStatisticsTag() {
        super("response-statistics", ResponseStatisticsTag.class);
    }

    @Override
    public boolean shouldRender() {
        // The query is required as well, because html reads the page size and offset from it.
        return response != null && response.getQuery() != null;
    }

    @Override
    public void html() throws JspException, IOException {

        // When every hit fits on one page, only the total is shown, e.g. "Showing all 7".
        if (response.getHits().getActual() <= response.getQuery().getResultsPerPage()) {

            div(cls(getCssClassAggregator().getAggregated())).with(text(showingAllLabel), text(response.getHits().getActualAsString()));
        } else {

            // The lower bound is 1-based: offset 20 shows from 21.
            long lower = response.getQuery().getOffset() + 1;
            long upper;

            // The upper bound is the end of the current page, capped at the hit count. Offset 20,
            // 10 per page and 25 hits give "Showing 21-25 of 25".
            if (response.getQuery().getResultsPerPage() + response.getQuery().getOffset() < response.getHits().getActual()) {
                upper = response.getQuery().getResultsPerPage() + response.getQuery().getOffset();
            } else {
                upper = response.getHits().getActual();
            }

            div(cls(getCssClassAggregator().getAggregated())).with(text(showingLabel), text(getFormatter().formatNumber(lower, numberFormat)), text(toLabel), text(getFormatter().formatNumber(upper, numberFormat)), text(ofLabel), text(getFormatter().formatNumber(response.getHits().getActual(), numberFormat)));
        }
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
     * Sets the label to display if all the results have been retrieved. The default is 'Showing all '
     * 
     * @param showingAllLabel The 'showing all' label
     */
    public void setShowingAllLabel(String showingAllLabel) {
        this.showingAllLabel = showingAllLabel;
    }

    /**
     * Sets the label to display if not all the results have been retrieved. The default is 'Showing '
     * 
     * @param showingLabel The 'showing' label
     */
    public void setShowingLabel(String showingLabel) {
        this.showingLabel = showingLabel;
    }

    /**
     * The label to display between the 'from' and 'to' numbers when a set of query results is retrieved.
     * The default is '-'
     * 
     * @param toLabel The 'to' label
     */
    public void setToLabel(String toLabel) {
        this.toLabel = toLabel;
    }

    /**
     * The label to display between the 'from-to' and 'actualhits'.
     * The default is ' of '
     * 
     * @param ofLabel The 'of' label
     */
    public void setOfLabel(String ofLabel) {
        this.ofLabel = ofLabel;
    }

    /**
     * Sets the format to format the response statistic numbers. The default is #,##0.###
     * 
     * @param format The number format as a String
     */
    public void setNumberFormat(String format) {
        this.numberFormat = format;
    }
}
