package renretia;

/**
 * Something that holds resources and releases them when the application shuts down.
 */
public interface Destroyable {

    /**
     * Releases the resources held.
     */
    public void destroy();
}
