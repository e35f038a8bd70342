package renretia.http;

import renretia.model.ParameterSupport;

/**
 * Builds the URL of a remote resource from the parameters of whatever uses it, e.g. a platform.
 */
public interface ResourceUrlBuilder {

    /**
     * @return the URL, or null when the parameters do not make one
     */
    String build(ParameterSupport parameterSupport);

    /**
     * @return true when the parameters hold every part the URL is built from
     */
    boolean isValid(ParameterSupport parameterSupport);

}
