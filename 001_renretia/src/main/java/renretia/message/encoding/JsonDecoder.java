/*
 * Decodes a JSON string into an instance of the class given at construction, using the shared
 * mapper from ObjectMapperFactory.
 */
package renretia.message.encoding;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.util.ObjectMapperFactory;

public class JsonDecoder<T> implements MessageDecoder<T> {

    private static Logger logger = LoggerFactory.getLogger(JsonDecoder.class);

    private Class<T> cls;
    private ObjectMapper objectMapper;

    public JsonDecoder(Class<T> cls) {

        this.cls = cls;
        this.objectMapper = ObjectMapperFactory.get();
    }

    @Override
    public T decode(String data) throws Exception {

        // Parse or mapping errors from readValue propagate to the caller, because the method
        // declares Exception.
        return objectMapper.readValue(data, cls);
    }
}
