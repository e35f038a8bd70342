package renretia.platform;

import java.util.Collection;

import renretia.model.Content;
import renretia.model.ParameterSupport;
import renretia.model.Query;
import renretia.model.Response;

/**
 * Defines the contract for classes that will provide high level access to
 * a search platform.
 * <p/>
 * An implementor of the {@link Platform} interface provides a contract for
 * search, indexing and general administration of an index into the platform.
 * The properties of an unknown platform are encapsulated by the platform
 * instance.
 * <p/>
 * A platform can be queried in real time and indexed to but does not contain
 * any true state - this is typically managed by the platform itself.
 * <p/>
 * {@link Platform} implementations should not be singletons, but instead
 * should be scoped to a request.
 */
public interface Platform extends ParameterSupport {

    /**
     * Parameter names shared by all platforms. AbstractPlatform registers defaults for all of them
     * except the file type field, result ID field and aliases.
     */
    public static final String HOST = "host";

    public static final String DEFAULT_QUERY = "defaultQuery";
    public static final String DEFAULT_FACETS = "defaultFacets";

    public static final String SPELL_CHECK = "spellCheck";
    public static final String EXPAND_QUERY = "expandQuery";
    public static final String AUTO_CORRECT = "autoCorrect";

    public static final String FILE_TYPE_FIELD = "fileTypeField";
    public static final String RESULT_ID_FIELD = "resultIDField";

    /**
     * In AbstractPlatform, a positive value caps the last page a query may reach. Zero or less
     * means no cap.
     */
    public static final String PAGE_LIMIT = "pageLimit";

    public static final String ALIASES = "aliases";

    /**
     * AbstractPlatform treats a platform as read-only unless this is present and false.
     */
    public static final String READ_ONLY = "readOnly";

    public static final String WEB_SERVICE_ENABLED = "webservice-enabled";

    public static final String FIELDS = "fields";

    public static final String COLLECTION = "collection";
    /**
     * A comma-separated list of collections a query may choose, or "*" for any. COLLECTION is the
     * fallback when the requested one is not allowed.
     */
    public static final String COLLECTIONS = "collections";

    /**
     * Searches the platform and executes an immediate query.
     *
     * @param query the query to execute
     * @return the response - null if something goes horribly wrong
     * @throws PlatformException thrown if certain errors occur such as a platform error
     */
    Response search(Query query) throws PlatformException;

    /**
     * Stores one or more content items in the platform.  If any of the items
     * already exist, it will overwrite them.
     *
     * @param content an array of content items to store
     * @throws PlatformException thrown if certain errors occur such as a platform error
     */
    void store(Content... content) throws PlatformException;

    /**
     * Updates one or more content items in the platform that have
     * already been stored.  If any of the items do not exist, it will create them.
     *
     * @param content an array of content items to store
     * @throws PlatformException thrown if certain errors occur such as a platform error
     */
    void update(Content... content) throws PlatformException;

    /**
     * Loads a content item from the platform with the given UUID.
     *
     * @param uuid the UUID of the content item to load
     * @return the fetched content item
     * @throws PlatformException thrown if certain errors occur such as a platform error
     */
    Content load(String uuid) throws PlatformException;

    /**
     * Deletes one or more content items from the platform that match the
     * criteria of the query.
     *
     * @param delete a delete query
     * @throws PlatformException
     */
    void delete(Query delete) throws PlatformException;

    /**
     * @return the id of this platform
     */
    String getId();

    /**
     * @return the name of this platform
     */
    String getName();

    /**
     * Sets the name of the platform
     *
     * @param name
     */
    void setName(String name);

    /**
     * The collection (if any) used by this platform - if multiple collections are accepted by a platform then this method
     * should return null.
     *
     * @param query the query that we are going to submit, allowing collection-level access control to be applied.
     * @return the collection, if one is defined for this query, otherwise the default collection.
     */
    String getCollection(Query query);

    /**
     * Reloads the underlying platform, if it supports it, without destroying the instance.
     */
    void reload();

    /**
     * Fetches the valid field names from this platform - by querying the platform for a single Result
     * and returning the names of its fields.
     */
    Collection<String> getFields();

    /**
     * In AbstractPlatform, prepareForStoring throws when this is true.
     */
    boolean isReadOnly();

    /**
     * AbstractPlatform reads the webservice-enabled parameter, which is on by default.
     */
    boolean webServiceEnabled();

    /**
     * @param query the query we wish to execute, and only want a hit count for
     * @return the number of hits for a given query - returns 0 if no response is returned
     */
    long hits(Query query) throws PlatformException;

}
