/*
 * A piece of page content that is written out verbatim; only this package can create one.
 */
package renretia.html;

/**
 * A text written to the page as given: it is not escaped, so callers pass text that is safe or
 * already encoded (for example an entity such as "&amp;#215;").
 */
public class Text implements Content {

    Text() {
    }
}
