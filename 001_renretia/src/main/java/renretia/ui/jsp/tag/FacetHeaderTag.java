/*
 * Renders a facet header as an h3 with class facet-title: open creates the container, and html
 * later appends the localized display name to it, so open must run first; a null or empty display
 * name leaves the heading empty.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class FacetHeaderTag extends AbstractTag {

    private boolean collapsible;
    private String displayName;

    public FacetHeaderTag() {
        super(FacetHeaderTag.class);
    }

    @Override
    public void open() throws JspException, IOException {
        container = h3(cls("facet-title"));
    }

    @Override
    public void html() throws JspException, IOException {
        // Only render when there is something to display
        if (displayName != null && displayName.length() > 0) {
            // The expand-collapse span goes before the name only when collapsible is true.
            container.append(when(collapsible).use(span(cls("expand-collapse")).close()).otherwise(), text(getLocalizer().getLocalized(displayName)));
        }
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
