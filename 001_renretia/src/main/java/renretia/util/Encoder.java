package renretia.util;

/**
 * Encodes text for HTML pages and URLs, and decodes it again.
 */
public interface Encoder {

    String encodeForHTML(String obj);

    String decodeFromHTML(String obj);

    String encodeForURL(String obj);

    String decodeFromURL(String obj);

}
