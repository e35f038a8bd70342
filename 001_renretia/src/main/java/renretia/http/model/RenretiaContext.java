package renretia.http.model;

import java.util.HashMap;

/**
 * The context of the request being served, as named attributes (for example "session", the
 * activity session id). The context of the current request is held per thread.
 */
public class RenretiaContext extends HashMap<String, Object> {

    private static final ThreadLocal<RenretiaContext> current = new ThreadLocal<RenretiaContext>();

    public static RenretiaContext get() {
        return current.get();
    }

    public static void set(RenretiaContext context) {
        current.set(context);
    }
}
