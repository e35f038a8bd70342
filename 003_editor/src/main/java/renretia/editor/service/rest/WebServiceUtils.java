package renretia.editor.service.rest;

/**
 * A set of standard web service URLs
 *
 */
public interface WebServiceUtils {

    /**
     * Base URL prefixes; REST_API_BASE_URL is the same prefix that PlatformResource.ENTRY_PATH
     * starts with.
     */
    String RENRETIA_API_BASE_URL = "/renretia/api";
    String REST_API_BASE_URL = "/admin";
}
