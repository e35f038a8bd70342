/*
 * Every instance carries ID and no domain, so by User's equality all anonymous users are equal.
 */
package renretia.model.auth;

/**
 * The user of a request that is not authenticated. Its id is the principal name Spring Security
 * gives anonymous requests.
 */
public class AnonymousUser extends User {

    public static final String ID = "anonymousUser";

    public AnonymousUser() {
        super(ID);
    }
}
