package renretia.ui.jsp.tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.io.LabelledTreeParser;
import renretia.ui.jsp.io.JsonFieldParser;
import renretia.ui.jsp.io.XMLFieldParser;
import renretia.ui.jsp.util.http.RestfulWebServiceClient;

/**
 * A tag that GETs a request from a RESTful web service and makes the response available via a page context scoped
 * variable
 * 
 */
public class RestfulWebserviceTag extends AbstractTag implements DynamicAttributes {

    private final static Logger logger = LoggerFactory.getLogger(RestfulWebserviceTag.class);

    protected String url;

    protected String proxy;

    protected String userName;

    protected String password;

    protected String var;
    
    protected String headers;

    /**
     * Represents all the supported types of URLs
     */
    public enum Type {
        UNFORMATTED("unformatted"), XML("xml"), JSON("json");

        private final String value;

        Type(String string) {
            value = string;
        }

        public String toString() {
            return this.value;
        }
    };

    /**
     * Constructor with default CSS class name
     */
    public RestfulWebserviceTag() {
        super("restful-webservice", RestfulWebserviceTag.class);
        // Created here, so setDynamicAttribute works straight after construction.
        this.attributes = new HashMap<String, Object>();
    }

    protected Type type = Type.XML;

    protected Map<String, Object> attributes;

    protected boolean parse = true;    

    protected LabelledTreeParser parser;

    @Override
    public void execute() throws JspException, IOException {

        // Only XML and JSON choose a parser. For UNFORMATTED the parser field keeps its current
        // value.
        if (type == Type.XML) {
            // The parse flag reaches only the XML parser; the JSON parser is always built with
            // false.
            parser = new XMLFieldParser(parse);
        } else if (type == Type.JSON) {
            parser = new JsonFieldParser(false);
        }
        
        RestfulWebServiceClient client = new RestfulWebServiceClient(url, parser);
        client.setUserName(userName);
        client.setPassword(password);
        client.setProxy(proxy);
        client.setHeaders(headers);

        // The content of the GET response is stored under var in the configured scope.
        setContextAttribute(var, client.get().getContent(), scope);
    }

    @Override
    public boolean shouldRender() {
        // Both url and var must be set for the tag to render.
        return url != null && var != null;
    }

    @Override
    public void setDynamicAttribute(String uri, String name, Object value) throws JspException {
        // Attributes are keyed by name with the namespace ignored; a repeated name replaces the
        // earlier value.
        attributes.put(name, value);
    }

    /**
     * Sets the URL for this Web Service resource as a String. Required
     * 
     * @param url The URL for this Web Service resource
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the page context scoped variable that will be used to store the retrieved Web Service response.
     * Required
     * 
     * @param var The page context scoped variable name
     */
    public void setVar(String var) {
        this.var = var;
    }

    /**
     * Sets the data format type for this Web Service resource. The default is 'xml'
     * 
     * @param type One of the supported Web Service data formats as a {@link Type} enumeration
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Sets the data format type for this Web Service resource. The default is 'xml'
     * 
     * @param type One of the supported Web Service data formats as a {@link String}
     */
    public void setType(String type) {
        // "json" and "unformatted" in any case select their type, any other string selects XML. A
        // null string throws NullPointerException.
        this.type = type.equalsIgnoreCase(Type.JSON.toString()) ? Type.JSON
                : type.equalsIgnoreCase(Type.UNFORMATTED.toString()) ? Type.UNFORMATTED : Type.XML;
    }

    /**
     * Sets the HTTP headers to send to this Web Service resource, e.g. "a=1&b=2".
     * 
     * @param headers The headers as name=value pairs joined with '&'
     */
    public void setHeaders(String headers) {
        this.headers = headers;
    }

    /**
     * Sets the HTTP proxy for this Web Service resource as a String.
     * 
     * @param proxy The URL for the HTTP proxy
     */
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /**
     * Sets the user name for protected Web Service resources as a String.
     * 
     * @param userName The user name for this resource.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Sets the password for protected Web Service resources as a String.
     * 
     * @param password The password for this Web Service resource.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Affects only the XML parser; the default is true.
     */
    public void setParse(boolean parse) {
        this.parse = parse;
    }

}
