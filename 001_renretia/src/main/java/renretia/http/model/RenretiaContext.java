/*
 * Holds the named attributes of a request in a HashMap, with typed access to the locale and the
 * user. A ThreadLocal gives each thread its own current context, which set replaces and get reads
 * back.
 */
package renretia.http.model;

import java.util.HashMap;
import java.util.Locale;

import renretia.model.auth.User;

/**
 * The context of the request being served, as named attributes (for example "session", the
 * activity session id, or the "locale" and "user" the tags set). The context of the current
 * request is held per thread.
 */
public class RenretiaContext extends HashMap<String, Object> {

    public static final String LOCALE = "locale";

    public static final String USER = "user";

    /**
     * Holds one context per thread. get returns null on a thread where set has never been called.
     */
    private static final ThreadLocal<RenretiaContext> current = new ThreadLocal<RenretiaContext>();

    public static RenretiaContext get() {
        return current.get();
    }

    public static void set(RenretiaContext context) {
        current.set(context);
    }

    public Locale getLocale() {
        // The value is cast, so anything other than a Locale stored under "locale" throws
        // ClassCastException.
        return (Locale) get(LOCALE);
    }

    public void setLocale(Locale locale) {
        put(LOCALE, locale);
    }

    public User getUser() {
        return (User) get(USER);
    }

    public void setUser(User user) {
        put(USER, user);
    }

    /**
     * @return a new context holding this context's attributes overlaid with those of other, so
     * other wins on a shared name; neither context is changed
     */
    public RenretiaContext merge(RenretiaContext other) {
        // For example, {session=a, locale=en} merged with {session=b} gives {session=b,
        // locale=en}. A null other gives a plain copy of this context.
        RenretiaContext merged = new RenretiaContext();
        merged.putAll(this);
        if (other != null) {
            merged.putAll(other);
        }
        return merged;
    }
}
