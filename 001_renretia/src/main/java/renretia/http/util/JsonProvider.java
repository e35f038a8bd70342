/*
 * Lets JAX-RS read and write request and response bodies as JSON or XML through Jackson. Both
 * mappers come from ObjectMapperFactory. Every call picks one of them through mapper(type,
 * mediaType). isReadable and isWriteable return false whenever that choice is null, so readFrom
 * and writeTo are only called when a mapper exists.
 */
package renretia.http.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import renretia.util.ObjectMapperFactory;

/**
 * Reads and writes the JSON (and XML) bodies of the web services with the application's object
 * mapper (ObjectMapperFactory, which knows the model's values and parameters).
 */
@Provider
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    // Both mappers are built once for each provider instance and shared by every request it
    // serves.
    private final ObjectMapper mapper = ObjectMapperFactory.get();
    private final ObjectMapper xmlMapper = ObjectMapperFactory.get(new XmlMapper());

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // String bodies are turned down, so plain strings are left to JAX-RS's own providers and
        // are not parsed as JSON.
        return mapper(type, mediaType) != null && type != String.class;
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        ObjectMapper mapper = mapper(type, mediaType);
        // The generic type is used to build the target type, so a List<Foo> is read as Foo items
        // and not as maps.
        return mapper.readValue(entityStream, mapper.getTypeFactory().constructType(genericType));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return mapper(type, mediaType) != null && type != String.class;
    }

    @Override
    public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is not known ahead of time.
        return -1;
    }

    @Override
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        mapper(type, mediaType).writeValue(entityStream, value);
    }

    private static boolean isJson(MediaType mediaType) {
        // A null media type counts as JSON. So does any "+json" subtype, for example
        // application/vnd.api+json.
        return mediaType == null || mediaType.getSubtype().equals("json") || mediaType.getSubtype().endsWith("+json");
    }

    // Bytes and streams as XML stay with Jersey's own providers (the WADL, files uploaded as XML).
    private ObjectMapper mapper(Class<?> type, MediaType mediaType) {
        // For example, application/xml with a Foo gives xmlMapper, but application/xml with a
        // byte[] or an InputStream gives null. text/xml also matches, since only the subtype is
        // checked.
        return isJson(mediaType) ? mapper : mediaType.getSubtype().equals("xml") && type != byte[].class
            && !InputStream.class.isAssignableFrom(type) ? xmlMapper : null;
    }
}
