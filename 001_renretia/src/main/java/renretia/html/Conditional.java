/*
 * Tracks one when(...) on the thread's render state: the constructor pushes it, use() flips which
 * branch is suppressed, and otherwise() pops it. Conditions nest, because RenderState suppresses
 * writing while any open condition does.
 */
package renretia.html;

/**
 * The content written on a condition: <code>when(c).use(a).otherwise(b)</code> writes a when c
 * holds and b otherwise. Both a and b are evaluated by Java, so the branch not taken is kept
 * from writing: everything between when() and use() is suppressed if c is false, and everything
 * between use() and otherwise() if c is true. Each when() must be completed by otherwise().
 */
public class Conditional {

    private final RenderState state;

    private final boolean condition;

    /**
     * False while the first branch is evaluated, and true from use() on.
     */
    private boolean used;

    Conditional(RenderState state, boolean condition) {
        this.state = state;
        this.condition = condition;
        state.push(this);
    }

    boolean suppresses() {
        // Before use(), a false condition suppresses. After it, a true one does, so when(true)
        // writes the first branch and hides the second.
        return used ? condition : !condition;
    }

    /**
     * @param content the content written when the condition holds; it has already written itself
     */
    public Alternative use(Content... content) {
        if (used) {
            // A second use() is refused, and the state is left unchanged.
            throw new IllegalStateException("use(...) called twice on one condition");
        }
        used = true;
        return new Alternative();
    }

    public class Alternative {

        private Alternative() {
        }

        /**
         * @param content the content written when the condition does not hold; it has already
         *                written itself
         * @return the content of the branch taken, as written
         */
        public Content otherwise(Content... content) {
            // Popping checks that this is the innermost open condition, so a nested when() must be
            // finished first.
            state.pop(Conditional.this);
            return WRITTEN;
        }
    }

    private static final Content WRITTEN = new Content() {
    };
}
