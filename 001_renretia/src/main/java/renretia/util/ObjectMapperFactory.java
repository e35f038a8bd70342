package renretia.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the Jackson mapper used to read and write the model as JSON.
 */
public class ObjectMapperFactory {

    /**
     * @return a new mapper with the {@link JacksonModule} registered (dates as UTC strings,
     *         compact Values, JAXB and Jackson annotations), which reads dates in the same UTC form
     */
    public static ObjectMapper get() {

        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JacksonModule());
        mapper.setDateFormat(DateUtils.getDateFormatInUTC());

        return mapper;
    }

}
