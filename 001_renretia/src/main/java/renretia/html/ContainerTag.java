/*
 * Tracks one element after its start tag is written. end() writes the end tag once and tells
 * RenderState the element is closed. Misuse is recorded as a fault instead of being thrown, so
 * validate() can report it later and name the writing class. Silent instances never write and
 * never fail validation.
 */
package renretia.html;

import java.io.IOException;
import java.io.Writer;

/**
 * An element written to the page. Its start tag is written when it is created, and its end tag
 * by {@link #with(Content...)}, {@link #with(String)} or {@link #close()}, so anything written in
 * between (children, a tag body, another helper's output) lands inside it. A void element (input,
 * img) is complete once created. An element created while a condition suppresses writing writes
 * nothing at all.
 */
public class ContainerTag implements Content {

    private final String name;

    private final Writer writer;

    private final boolean isVoid;

    /**
     * True when created under a suppressing condition; such an element has no writer.
     */
    private final boolean silent;

    private final Class context;

    private boolean closed;

    /**
     * The first misuse found, or null. A second close replaces any earlier fault with the
     * closed-twice message.
     */
    private String fault;

    ContainerTag(String name, Writer writer, boolean isVoid, boolean silent, Class context) {
        this.name = name;
        this.writer = writer;
        this.isVoid = isVoid;
        this.silent = silent;
        this.context = context;
    }

    /**
     * Ends the element after its children, which have written themselves.
     */
    public ContainerTag with(Content... children) throws IOException {
        end();
        return this;
    }

    /**
     * Writes the text, as given, then ends the element.
     */
    public ContainerTag with(String text) throws IOException {
        // When suppressed, the text is skipped, yet end() still runs its own checks.
        if (!silent && text != null && !RenderState.get().isSuppressed()) {
            writer.write(text);
        }
        end();
        return this;
    }

    /**
     * Leaves the element open: the children have written themselves inside it.
     */
    public ContainerTag append(Content... children) {
        // Writes nothing and records nothing, so the element stays open until with() or close().
        return this;
    }

    /**
     * Writes the end tag.
     */
    public ContainerTag close() throws IOException {
        end();
        return this;
    }

    /**
     * Checks the element was closed exactly once, after every element opened inside it.
     *
     * @throws IllegalStateException naming the fault otherwise
     */
    public void validate() {
        if (silent) {
            return;
        }
        if (!closed) {
            throw new IllegalStateException("<" + name + "> written by " + context.getName() + " was not closed");
        }
        if (fault != null) {
            throw new IllegalStateException(fault + " (written by " + context.getName() + ")");
        }
    }

    private void end() throws IOException {
        RenderState state = RenderState.get();
        // An end reached while suppressed is ignored and does not count as a close, so the element
        // can still be closed later.
        if (silent || state.isSuppressed()) {
            return;
        }
        if (closed) {
            fault = "<" + name + "> closed twice";
            return;
        }
        closed = true;
        // Void elements are not tracked and get no end tag, but a second close still counts as a
        // fault.
        if (!isVoid) {
            // RenderState removes this element and returns the one opened just after it if that
            // one is still open. For example, closing a div whose span is still open records a
            // fault naming the span, and </div> is still written.
            ContainerTag child = state.closed(this);
            if (child != null && fault == null) {
                fault = "<" + name + "> closed while <" + child.name + "> inside it was still open";
            }
            writer.write("</" + name + ">");
        }
    }
}
