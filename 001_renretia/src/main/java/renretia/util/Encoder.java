/*
 * Declares paired encode and decode operations for HTML and URL text; JavaEncoder implements them.
 */
package renretia.util;

/**
 * Encodes text for HTML pages and URLs, and decodes it again.
 */
public interface Encoder {

    String encodeForHTML(String text);

    String decodeFromHTML(String text);

    String encodeForURL(String text);

    String decodeFromURL(String text);

}
