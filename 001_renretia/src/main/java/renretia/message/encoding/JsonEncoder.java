/*
 * Encodes a message to a JSON string with the mapper from ObjectMapperFactory, fetched once when
 * the encoder is built and reused for every call.
 */
package renretia.message.encoding;

import com.fasterxml.jackson.databind.ObjectMapper;

import renretia.util.ObjectMapperFactory;

/**
 * Writes a message as JSON; the counterpart of {@link JsonDecoder}.
 */
public class JsonEncoder<T> implements MessageEncoder<T> {

    private ObjectMapper objectMapper;

    public JsonEncoder() {

        this.objectMapper = ObjectMapperFactory.get();
    }

    /**
     * A message the mapper cannot write propagates as the mapper's exception.
     */
    @Override
    public String encode(T msg) throws Exception {

        return objectMapper.writeValueAsString(msg);
    }
}
