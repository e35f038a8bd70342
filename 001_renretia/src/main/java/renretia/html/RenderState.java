/*
 * Holds per-thread render state in a ThreadLocal, created lazily by get() and removed by exit()
 * once it is empty. enter() and exit() bracket each tag's run: enter records the depths of the
 * condition stack and the open list and pushes the tag as the current output, and exit pops the
 * output and cuts both back to those depths. Between them, Conditional pushes and pops conditions
 * and ContainerTag adds and removes open elements.
 */
package renretia.html;

import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * What the HTML helpers of one thread share while a page is written: the open conditions (a
 * false {@link HtmlCapabilityImpl#when(boolean)} suppresses all writing until its use(), a true
 * one from its use() until its otherwise(), because Java evaluates both branches), the elements
 * written and not yet closed (for {@link ContainerTag#validate()}), and the outputs of the tags
 * running, which helpers made without a writer write to.
 */
public final class RenderState {

    private static final ThreadLocal<RenderState> STATE = new ThreadLocal<RenderState>();

    private final Deque<Conditional> conditions = new ArrayDeque<Conditional>();

    /**
     * A list, not a stack, because an element may be closed while elements opened after it are
     * still open.
     */
    private final List<ContainerTag> open = new ArrayList<ContainerTag>();

    private final Deque<HtmlCapabilityImpl> outputs = new ArrayDeque<HtmlCapabilityImpl>();

    static RenderState get() {
        RenderState state = STATE.get();
        if (state == null) {
            state = new RenderState();
            STATE.set(state);
        }
        return state;
    }

    /**
     * Marks the start of a tag's run: its output becomes the current one.
     *
     * @return the mark to hand to {@link #exit(Mark)} when the tag is done, however it ends
     */
    public static Mark enter(HtmlCapabilityImpl output) {
        RenderState state = get();
        // The depths are taken before the push, so exit() restores exactly what was there when
        // this tag began.
        Mark mark = new Mark(state.conditions.size(), state.open.size());
        state.outputs.push(output);
        return mark;
    }

    /**
     * Ends a tag's run. Conditions and elements the tag left open (when it failed half way) are
     * dropped, so they do not affect what is written after it.
     */
    public static void exit(Mark mark) {
        RenderState state = get();
        state.outputs.pop();
        while (state.conditions.size() > mark.conditions) {
            state.conditions.pop();
        }
        while (state.open.size() > mark.open) {
            state.open.remove(state.open.size() - 1);
        }
        // The state is dropped only when no output, condition or open element is left, so the
        // thread keeps nothing once its outermost tag ends.
        if (state.outputs.isEmpty() && state.conditions.isEmpty() && state.open.isEmpty()) {
            STATE.remove();
        }
    }

    boolean isSuppressed() {
        // One open condition that suppresses is enough, so a hidden outer branch hides everything
        // nested in it, whatever the inner conditions say.
        for (Conditional condition : conditions) {
            if (condition.suppresses()) {
                return true;
            }
        }
        return false;
    }

    void push(Conditional condition) {
        conditions.push(condition);
    }

    void pop(Conditional condition) {
        // Only the innermost condition may be completed. Otherwise this throws and leaves the
        // stack as it was.
        if (conditions.peek() != condition) {
            throw new IllegalStateException("when(...).use(...).otherwise(...) completed out of order");
        }
        conditions.pop();
    }

    void opened(ContainerTag element) {
        open.add(element);
    }

    /**
     * @return the element still open inside the closed one, or null when it was the innermost
     */
    ContainerTag closed(ContainerTag element) {
        // For example, with [div, ul, li] open, closing ul removes it and returns li, which now
        // sits at its index. Closing li returns null.
        int index = open.lastIndexOf(element);
        if (index < 0) {
            return null;
        }
        open.remove(index);
        return index < open.size() ? open.get(index) : null;
    }

    Writer currentWriter() {
        if (outputs.isEmpty()) {
            throw new IllegalStateException("Nothing to write to: no writer was given and no tag is running");
        }
        return outputs.peek().getWriter();
    }

    /**
     * The depths to go back to when a tag's run ends.
     */
    public static final class Mark {

        private final int conditions;

        private final int open;

        private Mark(int conditions, int open) {
            this.conditions = conditions;
            this.open = open;
        }
    }
}
