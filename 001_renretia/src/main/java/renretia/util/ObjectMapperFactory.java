/*
 * Configures Jackson mappers the same way, whether created here or passed in, by registering the
 * JacksonModule and setting a UTC date format from DateUtils.
 */
package renretia.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the Jackson mappers used to read and write the model as JSON (and as XML).
 */
public class ObjectMapperFactory {

    /**
     * @return a new mapper with the {@link JacksonModule} registered (dates as UTC strings,
     *         compact Values, JAXB and Jackson annotations), which reads dates in the same UTC form
     */
    public static ObjectMapper get() {
        // Each call builds and configures a new mapper.
        return get(new ObjectMapper());
    }

    /**
     * @return the given mapper (an XmlMapper, say) configured as {@link #get()} configures its own
     */
    public static <T extends ObjectMapper> T get(T mapper) {

        // The mapper is changed in place and returned, so the result is the same object that was
        // passed in.
        mapper.registerModule(new JacksonModule());
        mapper.setDateFormat(DateUtils.getDateFormatInUTC());

        return mapper;
    }

}
