/*
 * Keeps one user per thread in a ThreadLocal behind static accessors; the private constructor
 * stops instances being made.
 */
package renretia.security;

import renretia.model.auth.User;

/**
 * Holds the user of the request being handled by the current thread. The security filters clear
 * it at the start and the end of each secured request and the providers fill it.
 */
public class SecurityContext {

    private static final ThreadLocal<User> user = new ThreadLocal<User>();

    private SecurityContext() {
    }

    public static User getUser() {
        return user.get();
    }

    /**
     * Setting null forgets the thread's user.
     */
    public static void setUser(User current) {
        if (current == null) {
            // remove drops the thread's entry instead of storing null, so a pooled thread carries
            // no user into its next request.
            user.remove();
        } else {
            user.set(current);
        }
    }
}
