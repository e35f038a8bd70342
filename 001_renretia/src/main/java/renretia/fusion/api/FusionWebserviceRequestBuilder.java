package renretia.fusion.api;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.model.Parameters;

/**
 * <p/>
 * General builder base class for all Fusion webservice requests. The URL is formed from the protocol, host,
 * port and path prefix supplied in the request parameters, in configuration or from the defaults.
 *
 */
public abstract class FusionWebserviceRequestBuilder {

    public static final String PROTOCOL = "protocol";

    @Configure.Value(with ="services.api.fusion", name = PROTOCOL)
    private String protocol;
    protected static final String DEFAULT_PROTOCOL = "http";

    public static final String HOST = "host";

    @Configure.Value(with = "services.api.fusion", name = HOST)
    private String host;
    protected static final String DEFAULT_HOST = "localhost";

    public static final String PORT = "port";

    @Configure.Value(with = "services.api.fusion", name = PORT)
    private String port;
    protected static final String DEFAULT_PORT = "8764";

    public static final String COLLECTION_FIELD = "collection";

    public static final String PATH_PREFIX = "path-prefix";

    @Configure.Value(with = "services.api.fusion", name = PATH_PREFIX)
    protected String pathprefix;

    protected static final String DEFAULT_PATH_PREFIX = "apollo";

    protected static final String URL_SEPARATOR = "/";

    /**
     * Constructs the FusionWebserviceRequestBuilder request builder using the supplied configuration
     *
     * @param fig - The global configuration of the application
     */
    @Inject
    public FusionWebserviceRequestBuilder(Fig fig) {
        // Fills the @Configure fields from services.api.fusion; any field left blank falls back to
        // its default in getParam.
        fig.configure(this);
    }

    /**
     * Builds the complete url String to send to Fusion using the Parameters supplied,
     * or assigned defaults
     *
     * @param params The parameters to use in creating the full URL
     * @return The complete URL as String
     */
    public String build(Parameters params) {
        return new StringBuilder()
                .append(getParam(params, PROTOCOL, protocol, DEFAULT_PROTOCOL))
                .append("://")
                .append(getParam(params, HOST, host, DEFAULT_HOST))
                .append(":")
                .append(getParam(params, PORT, port, DEFAULT_PORT))
                .append(URL_SEPARATOR)
                .append("api")
                .append(getURLPath(params))
                .toString();
    }

    /**
     * Get URL path for this request. Depends on the request.
     *
     * @param params The parameters consisting of the config of the solution
     * @return The URL path to add to the current parameters
     */
    protected String getURLPath(final Parameters params) throws IllegalArgumentException {
        StringBuffer urlPath = new StringBuffer(getPathPrefix(params))
                .append(URL_SEPARATOR)
                .append(getApi());

        // The extension is appended as is, so it must carry its own leading separator.
        if( !getExtension(params).isEmpty()) {
            urlPath.append(getExtension(params));
        }

        return urlPath.toString();
    }

    /**
     * Gets a value from params. If not found, check the refValue, and lastly
     * use the default value.
     *
     * @param params The parameters from a solution
     * @param name The name of the query parameter to get from solution
     * @param refValue The reference of the string value found in the Fig context
     * @param defaultValue The default string value if above are null or empty
     * @return The value to use
     */
    protected String getParam(Parameters params, String name, String refValue, String defaultValue) {
        // Precedence is request parameter, then configured value, then default. A blank request
        // parameter counts as absent. Request values are trimmed; configured values are not.
        String value;

        if(!params.getParameterStringValue(name).trim().isEmpty()) {
            value = params.getParameterStringValue(name).trim();
        }
        else if(refValue != null && !refValue.trim().isEmpty()) {
            value = refValue;
        }
        else {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Returns a specific API string for this request
     *
     * @return The API part of the URL path
     */
    abstract protected String getApi();

    /**
     * Gets the url path prefix. Prefix defaults to 'apollo'
     * @param params The parameters from a Solution object
     * @return The url path prefix
     */
    protected String getPathPrefix(final Parameters params) {
        // The leading separator lets getURLPath follow "api" directly, giving "api/apollo".
        return URL_SEPARATOR + getParam(params, PATH_PREFIX, pathprefix, DEFAULT_PATH_PREFIX);
    }

    /**
     * Implement if child builder requires a url sub component
     *
     * @param params The parameters from a Solution object
     * @return Specific part of URL for child request builder
     */
    protected String getExtension(final Parameters params) {
        return "";
    }

}
