package renretia.ui.jsp.tag;

/**
 * Thrown to stop rendering the rest of the page; the tags turn it into a SkipPageException.
 */
public class HaltTagExecutionException extends RuntimeException {
}
