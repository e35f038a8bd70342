/*
 * Builds a Solr request URL from parameters, picking the first match in order: a non-empty url
 * parameter, a host value that already starts with a URL prefix, or a URL assembled from protocol,
 * host, port and collection when isValid finds all four non-empty; otherwise it returns null.
 */
package renretia.search.solr.builder;

import org.apache.commons.lang3.StringUtils;

import renretia.http.ResourceUrlBuilder;
import renretia.model.ParameterSupport;

/**
 * Simple {@link ResourceUrlBuilder} implementation for Solr to construct
 * a request URL.
 */
public class SolrUrlBuilder implements ResourceUrlBuilder {

    // URL Parameters
    public static final String URL = "url";
    public static final String PROTOCOL = "protocol";
    public static final String PORT = "port";
    public static final String COLLECTION = "collection";

    // Prefixes that mark the host parameter as a complete URL
    private String[] protocols = {"http:", "https:", "file:", "/"};

    @Override
    public String build(ParameterSupport parameterSupport) {
        // A non-empty url takes priority over every other parameter, including host.
        if (!parameterSupport.getParameterStringValue(URL).isEmpty()) {
            return parameterSupport.getParameterStringValue(URL);
        } else if (StringUtils.startsWithAny(parameterSupport.getParameterStringValue("host").toLowerCase(), protocols)) {
            return parameterSupport.getParameterStringValue("host");
        } else if (isValid(parameterSupport)) {
            return fromComponents(parameterSupport);
        }
        // Reached for a bare host such as "localhost" when any of protocol, port or collection is
        // empty.
        return null;
    }

    @Override
    public boolean isValid(ParameterSupport parameterSupport) {
        return !parameterSupport.getParameterStringValue(PROTOCOL).isEmpty() &&
               !parameterSupport.getParameterStringValue("host").isEmpty() &&
               !parameterSupport.getParameterStringValue(PORT).isEmpty() &&
               !parameterSupport.getParameterStringValue(COLLECTION).isEmpty();
    }

    public String fromComponents(ParameterSupport parameterSupport) {
        return parameterSupport.getParameterStringValue(PROTOCOL) + "://" +
               parameterSupport.getParameterStringValue("host") + ":" +
               parameterSupport.getParameterStringValue(PORT) + "/" + "solr/" +
               parameterSupport.getParameterStringValue(COLLECTION);
    }
}
