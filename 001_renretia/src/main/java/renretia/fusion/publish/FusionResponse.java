/*
 * Holds the status code, headers and raw body of one HTTP response. The body can be read as text,
 * or parsed as JSON into a DataObject or a DataObject array. Each boolean helper compares the
 * status against one JAX-RS status constant, so each is true for exactly one code.
 */
package renretia.fusion.publish;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.apache.http.Header;

import renretia.model.DataObject;
import renretia.util.ObjectMapperFactory;

public class FusionResponse {

    private int statusCode;
    private Header[] headers;
    private byte[] content;

    private ObjectMapper mapper = ObjectMapperFactory.get();

    /**
     * The shorter constructors fill in an empty header array and an empty body, so a response
     * without an entity still has non-null arrays.
     */
    public FusionResponse(int statusCode) {
        this(statusCode, new Header[0]);
    }

    public FusionResponse(int statusCode, Header[] headers) {
        this(statusCode, headers, new byte[0]);
    }

    public FusionResponse(int statusCode, Header[] headers, byte[] content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentAsString() {
        return new String(content);
    }

    public DataObject getContentAsMap() throws IOException {
        return getContentAs(DataObject.class);
    }

    public DataObject[] getContentAsArray() throws IOException {
        return getContentAs(DataObject[].class);
    }

    /**
     * Parses the body to a tree first and then converts the tree to the requested type; malformed
     * JSON, or a shape that does not fit the type, surfaces as IOException.
     */
    private <T> T getContentAs(Class<T> contentClass) throws IOException {
        JsonNode jsonNode = mapper.readTree(new String(getContent()));
        return mapper.treeToValue(jsonNode, contentClass);
    }

    public boolean isOk() {
        return getStatusCode() == Response.Status.OK.getStatusCode();
    }

    public boolean hasConflict() {
        return getStatusCode() == Response.Status.CONFLICT.getStatusCode();
    }

    public boolean hasNoContent() {
        return getStatusCode() == Response.Status.NO_CONTENT.getStatusCode();
    }

    public boolean isNotFound() {
        return getStatusCode() == Response.Status.NOT_FOUND.getStatusCode();
    }

    public boolean threwServerError() {
        return getStatusCode() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }
}
