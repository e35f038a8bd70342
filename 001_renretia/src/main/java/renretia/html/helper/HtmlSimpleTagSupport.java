/*
 * Gives JSP simple tags a set of short helpers for writing HTML, each passing its arguments
 * straight to one HtmlCapabilityImpl instance. doTag puts that instance in place through
 * RenderState, then runs the subclass's doTagHtml, which builds the markup by calling the helpers.
 * The writer is looked up each time output is written, not fixed when the tag is built. So the
 * same tag instance follows whatever output the JSP context has at that moment.
 */
package renretia.html.helper;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import renretia.html.Code;
import renretia.html.Conditional;
import renretia.html.ContainerTag;
import renretia.html.Content;
import renretia.html.HtmlCapabilityImpl;
import renretia.html.RenderState;
import renretia.html.Text;
import renretia.html.attr.Attribute;

/**
 * A simple tag that writes HTML with the helpers of {@link HtmlCapabilityImpl}: to the given
 * writer, or else to the JSP context's current output at the moment of writing (so a body
 * invoked into a buffer is followed). Subclasses implement {@link #doTagHtml()}.
 */
public abstract class HtmlSimpleTagSupport extends SimpleTagSupport {

    /**
     * Every helper below uses this one instance, so the tag, its attributes and its text all go to
     * the same output.
     */
    private final HtmlCapabilityImpl html;

    /**
     * With no writer given, output goes to the JSP context's current out.
     */
    public HtmlSimpleTagSupport(final Class context) {
        this(null, context);
    }

    public HtmlSimpleTagSupport(final Writer writer, final Class context) {
        // The anonymous subclass replaces the writer lookup so it is resolved on every write. A
        // null writer falls back to getJspContext().getOut(), which changes while a body is
        // invoked into another writer.
        this.html = new HtmlCapabilityImpl(writer, context) {
            @Override
            protected Writer getWriter() {
                return writer != null ? writer : getJspContext().getOut();
            }
        };
    }

    /**
     * Runs {@link #doTagHtml()} with this tag's output as the current one.
     */
    @Override
    public void doTag() throws JspException, IOException {
        // The mark returned by enter is given back to exit in the finally block, so the earlier
        // render state comes back even when doTagHtml throws.
        RenderState.Mark mark = RenderState.enter(html);
        try {
            doTagHtml();
        } finally {
            RenderState.exit(mark);
        }
    }

    public abstract void doTagHtml() throws JspException, IOException;

    /**
     * Each element helper returns the ContainerTag from html unchanged; the caller then uses it to
     * add content.
     */
    protected ContainerTag div(Attribute... attributes) throws IOException {
        return html.div(attributes);
    }

    protected ContainerTag p(Attribute... attributes) throws IOException {
        return html.p(attributes);
    }

    protected ContainerTag a(Attribute... attributes) throws IOException {
        return html.a(attributes);
    }

    protected ContainerTag h3(Attribute... attributes) throws IOException {
        return html.h3(attributes);
    }

    protected ContainerTag ol(Attribute... attributes) throws IOException {
        return html.ol(attributes);
    }

    protected ContainerTag ul(Attribute... attributes) throws IOException {
        return html.ul(attributes);
    }

    protected ContainerTag li(Attribute... attributes) throws IOException {
        return html.li(attributes);
    }

    protected ContainerTag span(Attribute... attributes) throws IOException {
        return html.span(attributes);
    }

    protected ContainerTag form(Attribute... attributes) throws IOException {
        return html.form(attributes);
    }

    protected ContainerTag fieldset(Attribute... attributes) throws IOException {
        return html.fieldset(attributes);
    }

    protected ContainerTag legend(Attribute... attributes) throws IOException {
        return html.legend(attributes);
    }

    /**
     * Use this for an element that has no helper of its own; the tag name is passed through as
     * given.
     */
    protected ContainerTag custom(String tag, Attribute... attributes) throws IOException {
        return html.custom(tag, attributes);
    }

    protected ContainerTag input(Attribute... attributes) throws IOException {
        return html.input(attributes);
    }

    protected ContainerTag img(Attribute... attributes) throws IOException {
        return html.img(attributes);
    }

    /**
     * The text is handed to Text as is, so it must already be safe to write into the page.
     */
    protected Text text(String text) throws IOException {
        return html.text(text);
    }

    protected Content exec(Code code) throws IOException {
        return html.exec(code);
    }

    protected Conditional when(boolean condition) {
        return html.when(condition);
    }

    /**
     * Returns whatever html.when gives for this condition and attribute; the choice is made there
     * and not here.
     */
    protected Attribute when(boolean condition, Attribute attribute) {
        return html.when(condition, attribute);
    }

    protected Attribute.Class cls(String... names) {
        return html.cls(names);
    }

    protected Attribute attr(String name, String value) {
        return html.attr(name, value);
    }

    protected Attribute data(String name, String value) {
        return html.data(name, value);
    }

    protected Attribute href(String href) {
        return html.href(href);
    }

    protected Attribute id(String id) {
        return html.id(id);
    }

    protected Attribute target(String target) {
        return html.target(target);
    }

    protected Attribute src(String src) {
        return html.src(src);
    }

    /**
     * The number is passed on as an int; turning it into an attribute value happens in html.width.
     */
    protected Attribute width(int width) {
        return html.width(width);
    }

    protected Attribute height(int height) {
        return html.height(height);
    }
}
