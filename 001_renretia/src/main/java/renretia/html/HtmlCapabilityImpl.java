/*
 * Writes HTML as each helper is called instead of building a tree. element() writes the start tag
 * and registers the element with RenderState, the returned ContainerTag writes the end tag later,
 * and text() and exec() write directly. Every write first asks RenderState whether an open
 * condition suppresses it, which is how when() hides the branch not taken. Output goes to the
 * given writer, or else to the writer of the innermost tag registered by RenderState.enter, looked
 * up on every write.
 */
package renretia.html;

import java.io.IOException;
import java.io.Writer;

import renretia.html.attr.Attribute;

/**
 * Writes HTML as it is described: creating an element writes its start tag at once (see
 * {@link ContainerTag}), and texts are written when created. Texts and attribute values are
 * written as given, without escaping. A helper made without a writer writes to the output of
 * the tag that is running.
 */
public class HtmlCapabilityImpl {

    private final Writer writer;

    private final Class context;

    public HtmlCapabilityImpl() {
        this(null, null);
    }

    /**
     * @param writer  where to write, or null for the running tag's output
     * @param context the class on whose behalf this writes, named in validation messages
     */
    public HtmlCapabilityImpl(Writer writer, Class context) {
        this.writer = writer;
        // A null context falls back to the runtime class, so a subclass is named rather than this
        // class.
        this.context = context != null ? context : getClass();
    }

    protected Writer getWriter() {
        // Looked up on each write, so a helper made once follows whichever tag is running. With
        // neither a writer nor a running tag, this throws IllegalStateException.
        return writer != null ? writer : RenderState.get().currentWriter();
    }

    public ContainerTag div(Attribute... attributes) throws IOException {
        return element("div", false, attributes);
    }

    public ContainerTag p(Attribute... attributes) throws IOException {
        return element("p", false, attributes);
    }

    public ContainerTag a(Attribute... attributes) throws IOException {
        return element("a", false, attributes);
    }

    public ContainerTag h3(Attribute... attributes) throws IOException {
        return element("h3", false, attributes);
    }

    public ContainerTag ol(Attribute... attributes) throws IOException {
        return element("ol", false, attributes);
    }

    public ContainerTag ul(Attribute... attributes) throws IOException {
        return element("ul", false, attributes);
    }

    public ContainerTag li(Attribute... attributes) throws IOException {
        return element("li", false, attributes);
    }

    public ContainerTag span(Attribute... attributes) throws IOException {
        return element("span", false, attributes);
    }

    public ContainerTag form(Attribute... attributes) throws IOException {
        return element("form", false, attributes);
    }

    public ContainerTag fieldset(Attribute... attributes) throws IOException {
        return element("fieldset", false, attributes);
    }

    public ContainerTag legend(Attribute... attributes) throws IOException {
        return element("legend", false, attributes);
    }

    /**
     * @param tag the element name, e.g. "label" or "figure"
     */
    public ContainerTag custom(String tag, Attribute... attributes) throws IOException {
        // Always a non-void element, so it expects an end tag, as div does.
        return element(tag, false, attributes);
    }

    public ContainerTag input(Attribute... attributes) throws IOException {
        // Void: only the start tag is written, and the element is not added to the open list.
        return element("input", true, attributes);
    }

    public ContainerTag img(Attribute... attributes) throws IOException {
        return element("img", true, attributes);
    }

    /**
     * An input of type checkbox.
     */
    public ContainerTag checkbox(Attribute... attributes) throws IOException {
        // The type attribute is put first, ahead of the caller's attributes, which keep their
        // order.
        Attribute[] all = new Attribute[attributes.length + 1];
        all[0] = attr("type", "checkbox");
        System.arraycopy(attributes, 0, all, 1, attributes.length);
        return element("input", true, all);
    }

    /**
     * Writes the text as given; null writes nothing.
     */
    public Text text(String text) throws IOException {
        // Suppressed text is dropped, but a Text is still returned, so the call fits in a
        // with(...) list.
        if (text != null && !RenderState.get().isSuppressed()) {
            getWriter().write(text);
        }
        // A new marker each time. It carries nothing, because the text is already written.
        return new Text();
    }

    /**
     * Runs the code here, unless writing is suppressed.
     */
    public Content exec(Code code) throws IOException {
        if (!RenderState.get().isSuppressed()) {
            // The code runs now, inside whatever element is open, and what it writes lands there.
            // When writing is suppressed, it is not run at all.
            code.run();
        }
        return new Text();
    }

    public Conditional when(boolean condition) {
        // The new Conditional pushes itself on this thread's state at once, so suppression starts
        // before the first branch is evaluated.
        return new Conditional(RenderState.get(), condition);
    }

    /**
     * @return the attribute if the condition holds, otherwise null, which elements ignore
     */
    public Attribute when(boolean condition, Attribute attribute) {
        // For example, when(disabled, attr("disabled", "disabled")) writes the attribute only when
        // disabled is true.
        return condition ? attribute : null;
    }

    public Attribute.Class cls(String... names) {
        return new Attribute.Class(names);
    }

    public Attribute attr(String name, String value) {
        return new Attribute(name, value);
    }

    /**
     * @return the attribute data-&lt;name&gt;
     */
    public Attribute data(String name, String value) {
        return new Attribute("data-" + name, value);
    }

    public Attribute href(String href) {
        return new Attribute("href", href);
    }

    public Attribute id(String id) {
        return new Attribute("id", id);
    }

    public Attribute target(String target) {
        return new Attribute("target", target);
    }

    public Attribute src(String src) {
        return new Attribute("src", src);
    }

    public Attribute.Title title(String title) {
        return new Attribute.Title(title);
    }

    /**
     * @param width in pixels; zero or less leaves the attribute out
     */
    public Attribute width(int width) {
        // A null value makes element() leave out the attribute, so width(0) writes nothing and
        // width(120) writes width="120".
        return new Attribute("width", width > 0 ? Integer.toString(width) : null);
    }

    /**
     * @param height in pixels; zero or less leaves the attribute out
     */
    public Attribute height(int height) {
        return new Attribute("height", height > 0 ? Integer.toString(height) : null);
    }

    /**
     * Writes the start tag. Null attributes and attributes with a null value are left out, and
     * all class attributes are merged into one, written where the first of them stands.
     */
    private ContainerTag element(String name, boolean isVoid, Attribute... attributes) throws IOException {
        RenderState state = RenderState.get();
        // While suppressed, nothing is written and the returned element is silent, so a later
        // with() or close() on it does nothing.
        if (state.isSuppressed()) {
            return new ContainerTag(name, null, isVoid, true, context);
        }

        // A first pass collects the names from every Class attribute. For example, cls("a"),
        // id("x"), cls("b") writes a single class attribute holding both names at the first cls
        // position, followed by id.
        Attribute.Class classes = new Attribute.Class();
        for (Attribute attribute : attributes) {
            if (attribute instanceof Attribute.Class) {
                classes.add(((Attribute.Class) attribute).getNames().toArray(new String[0]));
            }
        }

        StringBuilder buf = new StringBuilder("<").append(name);
        boolean classWritten = false;
        for (Attribute attribute : attributes) {
            if (attribute instanceof Attribute.Class) {
                if (!classWritten) {
                    classWritten = true;
                    appendAttribute(buf, "class", classes.getValue());
                }
            } else if (attribute != null) {
                appendAttribute(buf, attribute.getName(), attribute.getValue());
            }
        }
        buf.append('>');

        Writer out = getWriter();
        out.write(buf.toString());

        ContainerTag element = new ContainerTag(name, out, isVoid, false, context);
        // Only non-void elements are tracked, since only they are closed later and checked for
        // nesting.
        if (!isVoid) {
            state.opened(element);
        }
        return element;
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            // A null value leaves out the whole attribute, its name included.
            buf.append(' ').append(name).append("=\"").append(value).append('"');
        }
    }
}
