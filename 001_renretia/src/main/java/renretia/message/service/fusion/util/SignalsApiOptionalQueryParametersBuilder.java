/*
 * Turns the commit and async entries of a Parameters object into a query string to append to a
 * Signals API URL. The entries are checked in that fixed order.
 */
package renretia.message.service.fusion.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import renretia.model.Parameters;

/**
 * Builds the query string of the optional parameters the Signals API takes: "commit" (commit the
 * signals collection once the signals are indexed) and "async" (index them in the background).
 * Only those set in the parameters are passed on; every other parameter (host, collection, …) is
 * left out.
 */
public class SignalsApiOptionalQueryParametersBuilder {

    public static final String COMMIT = "commit";

    public static final String ASYNC = "async";

    private static final String[] OPTIONAL_PARAMETERS = {COMMIT, ASYNC};

    private SignalsApiOptionalQueryParametersBuilder() {
    }

    /**
     * @return "" when none of the optional parameters is set, else "?" and the parameters, e.g.
     * "?commit=true&async=false"
     */
    public static String build(Parameters params) {
        StringBuilder sb = new StringBuilder();
        for (String name : OPTIONAL_PARAMETERS) {
            // Surrounding whitespace is trimmed, and a value that is empty after trimming counts
            // as not set.
            String value = params.getParameterStringValue(name).trim();
            if (!value.isEmpty()) {
                // The first parameter written opens with "?" and each later one with "&"; for
                // example, only async set to "true" gives "?async=true".
                sb.append(sb.length() == 0 ? "?" : "&")
                        .append(name)
                        .append("=")
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
