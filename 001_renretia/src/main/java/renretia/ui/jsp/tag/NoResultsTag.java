/*
 * Renders only when no enclosing result list holds results, and wraps its output in a list item
 * when it sits inside such a list. The JSP container calls setParent before rendering, which finds
 * the nearest ResultListTag and sets inList and hasResults. shouldRender reads hasResults, and
 * open and close add and close the li container only when inList is set.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Displays a message indicating the absence of results
 * 
 */
public class NoResultsTag extends AbstractTag {

    private boolean hasResults;
    private boolean inList;

    public NoResultsTag() {
        super("no-results", NoResultsTag.class);
    }

    @Override
    public boolean shouldRender() {
        return !hasResults;
    }

    @Override
    public void open() throws JspException, IOException {

        if (inList) {
            container = li(); 
        }
    }

    @Override
    public void close() throws JspException, IOException {
        if (inList) {
            container.close();
        }        
    }

    /**
     * Sets the parent for this tag
     * 
     * @param parent The parent {@link JspTag}
     */
    @Override
    public void setParent(JspTag parent) {

        super.setParent(parent);

        // If the direct parent is not a result list, the tag tree is searched further up; with no
        // such ancestor both flags stay false, so the tag renders with no list item.
        if (parent != null && !(parent instanceof ResultListTag)) {
            parent = findAncestorWithClass(this, ResultListTag.class);
        }

        if (parent != null && parent instanceof ResultListTag) {

            ResultListTag resultListTag = (ResultListTag) parent;

            inList = true;

            // A null or empty results list leaves hasResults false.
            if (resultListTag.getResults() != null && resultListTag.getResults().size() > 0) {
                hasResults = true;
            }
        }
    }

}
