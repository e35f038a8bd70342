/*
 * Value holder for an activity session's id, which never changes after construction; create makes
 * a fresh session whose id is a random UUID string.
 */
package renretia.activity.session;

import java.util.UUID;

/**
 * An activity session: the visit a caller's signals belong to, known by its id.
 */
public class Session {

    private final String id;

    public Session(String id) {
        this.id = id;
    }

    /**
     * @return a new session with a random id
     */
    public static Session create() {
        return new Session(UUID.randomUUID().toString());
    }

    public String getId() {
        return id;
    }
}
