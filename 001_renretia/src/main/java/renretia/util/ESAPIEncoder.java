/*
 * Adapts the Encoder interface to the ESAPI default encoder, passing each call straight through.
 */
package renretia.util;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESAPIEncoder implements Encoder {
    
    private static final Logger logger = LoggerFactory.getLogger(ESAPIEncoder.class);
    
    @Override
    public String encodeForHTML(String text) {
        return ESAPI.encoder().encodeForHTML(text);
    }
    
    @Override
    public String decodeFromHTML(String text) {
        return ESAPI.encoder().decodeForHTML(text);
    }
    
    @Override
    public String encodeForURL(String text) {
        // URL encoding and decoding can throw EncodingException; it is logged at warn level and
        // the input is returned unchanged, so callers get no exception. The HTML methods have no
        // such fallback.
        try {
            return ESAPI.encoder().encodeForURL(text);
        } catch (EncodingException e) {
            logger.warn("Failed to encode for URL", e);
            return text;
        }
    }
    
    @Override
    public String decodeFromURL(String text) {
        try {
            return ESAPI.encoder().decodeFromURL(text);
        } catch (EncodingException e) {
            logger.warn("Failed to decode from URL", e);
            return text;
        }
    }
    
}
