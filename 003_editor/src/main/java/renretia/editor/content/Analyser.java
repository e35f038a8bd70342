package renretia.editor.content;

/**
 * Service used to parse content as it's read
 */
public interface Analyser<T> {

    /**
     * Processes the content handle
     *
     * @param handle the handle
     */
    public void process(T handle);

}
