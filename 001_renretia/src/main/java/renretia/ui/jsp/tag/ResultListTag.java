package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.jsp.JspException;

import renretia.model.Response;
import renretia.model.Result;

/**
 * A tag that creates an ordered list of results
 * 
 */
public class ResultListTag extends AbstractListTag<ResultListTag.ItemDTO> {

    private static final String LABEL_NO_RESULTS_FOUND = "Sorry, no results found!";
    private Response response;
    private List<Result> results;
    private int first;
    private int last;
    private String id;
    private Result result;
    private long hitNumber;
    private long position;
    private boolean isFirst;
    private boolean isLast;
    private boolean showEmpty = true;
    boolean resultRendered;
    boolean hasResults;

    /**
     * Constructor with default CSS class name
     */
    public ResultListTag() {
        super("result-list", ResultListTag.class);
    }

    public ResultListTag(String defaultCssClass, Class context) {
        super(defaultCssClass, context);
    }

    @Override
    public void init() {

        // Results set explicitly come first; otherwise the response's results are used.
        results = results != null ? results : (response != null ? response.getResults() : null);

        // A response with hits counts as having results even when the result list is null or
        // empty.
        hasResults = (response != null && response.getHits().getActual() > 0 || results != null && results.size() > 0);

        if (!hasResults) {

            // Appends "empty" to the extra CSS class with a space: "wide" becomes "wide empty",
            // and no class becomes "empty".
            if (addCssClass != null && addCssClass.length() > 0) {
                addCssClass = addCssClass + " ";
            } else {
                addCssClass = "";
            }

            addCssClass = addCssClass + "empty";
        }
    }

    @Override
    public boolean shouldRender() {
        // With showEmpty false an empty list renders nothing; otherwise the body is rendered
        // instead of results.
        return hasResults || showEmpty;
    }

    @Override
    public void open() throws JspException, IOException {
        container = ol(cls(getCssClassAggregator().getAggregated()), when(id != null, id(id)));
    }

    @Override
    public void prepare(Writer writer) throws JspException, IOException {

        if (hasResults) {
            // Without a response the offset is 0, so hit numbers count from the list itself.
            long offset = response != null ? response.getQuery().getOffset() : 0;

            // first is 1-based as an attribute and becomes a 0-based index here. A value of 0 or
            // beyond the list is left as it is.
            if (first > 0 && first <= results.size()) {
                first -= 1;
            }

            // A last of 0, or beyond the list, means the end of the list, further capped at
            // results per page: 25 results at 10 per page render 10.
            if (results != null && (last == 0 || last > results.size())) {
                last = results.size();

                if (response != null && response.getQuery() != null && response.getQuery().getResultsPerPage() > 0 && response.getQuery().getResultsPerPage() < last) {
                    last = (int) response.getQuery().getResultsPerPage();
                }
            }

            long hitNumber = 0;
            for (int i = first; i < last; i++) {
                // Reset for each item so that only the first ResultTag to render claims it.
                resultRendered = false;
                // position is incremented after use. With offset 20 and first 0, hit numbers run
                // 20, 21, and so on, while position runs 1, 2, and so on.
                hitNumber = position++ + first + offset;
                isFirst = i == first;
                isLast = i == last - 1;
                // Also kept in a field, because html passes this field rather than item.result to
                // the ResultTag.
                result = results.get(i);

                ItemDTO item = new ItemDTO(result, isFirst, isLast, hitNumber, position, offset);
                render(writer, item);
            }
        } else {
            // Invoking with null writes the body to the page's current output, e.g. a NoResultsTag
            // message.
            if (getJspBody() != null) {
                getJspBody().invoke(null);
            }
        }
    }

    @Override
    public void html(Writer writer, ItemDTO item) throws JspException, IOException {

        ResultTag tag = new ResultTag();
        tag.setResult(result);
        tag.setPosition(item.position);
        tag.setOffset(item.offset);
        tag.setFirst(item.first);
        tag.setLast(item.last);
        tag.invokeFrom(this);
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    /**
     * Sets the response
     * 
     * @param response The {@link Response}
     */
    public void setResponse(Response response) {
        this.response = response;

        // Results from the response replace any set before; a response without results leaves the
        // current ones.
        if (response != null && response.getResults() != null) {
            setResults(response.getResults());
        }
    }

    public Response getResponse() {
        return response;
    }

    /**
     * Returns the results for this list
     * 
     * @return The results as a List of {@link Result}
     */
    public List<Result> getResults() {
        return results;
    }

    /**
     * Sets the results for this list
     * 
     * @param results The results as a List of {@link Result}
     */
    public void setResults(List<Result> results) {
        this.results = results;
    }

    /**
     * Sets the position of the result in list at which to start rendering. The default is 1
     * 
     * @param first The position of the result in list at which to start rendering as an int
     */
    public void setFirst(int first) {
        this.first = first;
    }

    /**
     * Sets the last result to render
     * 
     * @param last The position of the result in list to stop rendering as an int
     */
    public void setLast(int last) {
        this.last = last;
    }

    /**
     * Sets whether to render the list when the response is empty. Defaults to true
     * 
     * @param showEmpty Whether to render the list when the response is empty as a boolean
     */
    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isResultRendered() {
        return resultRendered;
    }

    /**
     * Internal method used to keep track of whether results from this result have been rendered
     * 
     * @param resultRendered Whether the result has been rendered
     */
    public void setResultRendered(boolean resultRendered) {
        this.resultRendered = resultRendered;
    }

    /**
     * Values for one rendered item. hitNumber is set here but not passed on to ResultTag by html.
     */
    public static class ItemDTO {

        @BodyVariable public Result result;
        @BodyVariable public boolean first;
        @BodyVariable public boolean last;
        @BodyVariable public long hitNumber;
        @BodyVariable public long position;
        @BodyVariable public long offset;

        public ItemDTO(Result result, boolean first, boolean last, long hitNumber, long position, long offset) {
            this.result = result;
            this.first = first;
            this.last = last;
            this.hitNumber = hitNumber;
            this.position = position;
            this.offset = offset;
        }
    }
}
