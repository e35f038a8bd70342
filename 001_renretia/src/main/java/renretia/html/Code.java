/*
 * A single callback that writes part of a page when exec chooses to run it.
 */
package renretia.html;

import java.io.IOException;

/**
 * A block of writing deferred until {@link HtmlCapabilityImpl#exec(Code)} runs it, so it can sit
 * inside an element that is being written.
 */
public interface Code {

    void run() throws IOException;
}
