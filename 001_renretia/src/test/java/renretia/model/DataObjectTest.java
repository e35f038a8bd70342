/*
 * Checks that Jackson deserialises a DataObject subclass by filling its @Key fields from the
 * matching JSON keys, while every other key stays an ordinary map entry.
 */
package renretia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import org.junit.Test;

public class DataObjectTest {

    /**
     * Maps the JSON keys app_id and app_dir onto fields. appDir keeps its initialiser value when
     * the JSON has no app_dir.
     */
    public static class Request extends DataObject {

        @Key("app_id")
        private String appId;

        @Key("app_dir")
        private String appDir = "app";

        public String getAppId() {
            return appId;
        }

        public String getAppDir() {
            return appDir;
        }
    }

    @Test
    public void jsonKeysFillKeyFieldsAndTheRestStaysInTheMap() throws Exception {
        // The number 42 lands in a String field as "42". getAsString still finds it by key,
        // although containsKey is false. time stays in the map, and getAsDate reads it as epoch
        // milliseconds.
        Request request = new ObjectMapper().readValue("{\"app_id\": 42, \"time\": 1324598400123}", Request.class);

        assertEquals("42", request.getAppId());
        assertEquals("app", request.getAppDir());
        assertEquals("42", request.getAsString("app_id"));
        assertFalse(request.containsKey("app_id"));
        assertEquals(new Date(1324598400123L), request.getAsDate("time"));
    }
}
