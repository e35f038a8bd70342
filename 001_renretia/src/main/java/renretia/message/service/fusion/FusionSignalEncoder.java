/*
 * Turns a DataObject into the JSON body for the signals API: an array holding a single signal. The
 * entries "type", "timestamp" and "id" become the signal's own properties when their values have
 * the expected types. Every other entry becomes a signal parameter.
 */
package renretia.message.service.fusion;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.DataObject;
import renretia.util.ObjectMapperFactory;

public class FusionSignalEncoder {

    private static Logger logger = LoggerFactory.getLogger(FusionSignalEncoder.class);

    private static final String FIELD_TYPE = "type";

    private static final String FIELD_TIMESTAMP = "timestamp";

    private String FIELD_ID = "id";

    private ObjectMapper objectMapper;

    public FusionSignalEncoder() {

        objectMapper = ObjectMapperFactory.get();
    }

    public String encode(DataObject msg) {

        if (msg != null) {

            try {
                Signal fusionSignal = toSignal(msg);

                List<Signal> fusionSignals = new ArrayList<>();
                fusionSignals.add(fusionSignal);

                // The signal is wrapped in a list so that the output is a JSON array of one
                // element.
                return objectMapper.writeValueAsString(fusionSignals);
            } catch (JsonProcessingException e) {

                logger.error("Json processing failed for object: {}", msg.getClass().getName(), e);
            }
        }

        // The method returns an empty string for a null message and when serialization fails, so
        // callers get "" instead of an exception.
        return "";
    }

    private Signal toSignal(DataObject msg) {

        Signal signal = new Signal();

        // Entries with a null key or value are dropped. A reserved key whose value has the wrong
        // type is also dropped rather than kept as a parameter. Example: a "timestamp" held as a
        // String fails the instanceof Long check and is lost.
        msg.forEach((key, value) -> {
            if (key != null && value != null) {
                if (key.equals(FIELD_TYPE)) {
                    if (value instanceof String) {
                        signal.setType((String) value);
                    }
                } else if (key.equals(FIELD_TIMESTAMP)) {
                    if (value instanceof Long) {
                        signal.setTimestamp((Long) value);
                    }
                } else if (key.equals(FIELD_ID)) {
                    if (value instanceof String) {
                        signal.setId((String) value);
                    }
                } else {
                    signal.addParam(key, value);
                }
            }
        });

        return signal;
    }
}
