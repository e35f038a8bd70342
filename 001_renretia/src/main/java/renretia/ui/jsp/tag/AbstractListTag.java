/*
 * Holds the shared render step of list tags. A subclass walks its items and calls render for each
 * one, which either gives the item to the tag body as page variables or writes it directly.
 * Keeping the item in a field lets nested tags read it while the body runs for that item.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;

/**
 * Base of the tags that render a list of items. Each item is rendered by the tag body, with the
 * item's {@link BodyVariable} fields exposed to it, or without a body by
 * {@link #html(Writer, Object)}. The item being rendered is the current item, which nested tags
 * read when their parent is set.
 *
 * @param <T> the type of the items
 */
public abstract class AbstractListTag<T> extends AbstractTag {

    /**
     * Never cleared in this class, so after the last call to render it still holds the last item.
     */
    private T currentItem;

    protected AbstractListTag(String defaultCssClass, Class context) {
        super(defaultCssClass, context);
    }

    protected AbstractListTag(String defaultCssClass, Class context, boolean displayTitle) {
        super(defaultCssClass, context, displayTitle);
    }

    /**
     * Renders one item, making it the current item first.
     */
    protected void render(Writer writer, T item) throws JspException, IOException {
        currentItem = item;

        // The body path needs both a body and invokeBody; if either is missing, the item is
        // written by html.
        if (getJspBody() != null && invokeBody) {
            setVariables(item);
        } else {
            html(writer, item);
        }
    }

    /**
     * @return the item being rendered, or null before the first
     */
    public T getCurrentItem() {
        return currentItem;
    }

    /**
     * Renders an item when the tag has no body.
     */
    public abstract void html(Writer writer, T item) throws JspException, IOException;
}
