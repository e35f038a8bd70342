package renretia.offline.subscribers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.event.ResponseEvent;
import renretia.model.Query;
import renretia.model.Response;
import renretia.offline.CanonicalQueryNameEncoder;
import renretia.util.ObjectMapperFactory;

/**
 * Subscribes to events published on the bus, converting the Response to JSON and storing it
 * in a folder named according to the platform from which the response originated. The processor allows
 * the root folder to be customised and assumes that the subscriber will derive the folder for each
 * platform using the name of the platform.
 */
public class SearchResponseSubscriber {

    private final static Logger logger = LoggerFactory.getLogger(SearchResponseSubscriber.class);

    private CanonicalQueryNameEncoder encoder = new CanonicalQueryNameEncoder();

    private String rootFolder;

    private ObjectMapper objectMapper = ObjectMapperFactory.get();

    /**
     * The bus may call this from several threads at once. The method keeps per-call state in
     * locals only. If rootFolder is unset, every write fails and is only logged.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void recordResponse(ResponseEvent event) {

        Response response = event.getResponse();

        // Only responses that carry a query are recorded. The file name, though, comes from the
        // event's query, not the response's.
        if (response != null && response.getQuery() != null) {

            Query query = event.getQuery();
            String filename = encoder.encode(query);
            // A null name from the encoder means this response is not recorded.
            if (filename != null) {
                String json = convertResponseToJSON(response);
                // A response that cannot be converted is not recorded, keeping the last recording.
                if (json == null) {
                    return;
                }
                try {
                    String platformFolder = response.getPlatform().getName();
                    // The path is root/platform name/encoded query. Parent folders are created and
                    // an existing file is overwritten, so only the latest response per query and
                    // platform is kept.
                    File file = Paths.get(rootFolder, platformFolder, filename).toFile();
                    FileUtils.writeStringToFile(file, json, Charset.forName("UTF-8"));
                } catch (Exception ex) {
                    logger.error("Failed to record search response", ex);
                }
            }
        }
    }

    /**
     * Returns null after logging when serialisation fails.
     */
    private String convertResponseToJSON(Response response) {
        String json = null;
        try {
            json = objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            logger.error("Json processing failed for object: {}", response.getClass().getName(), e);
        }
        return json;
    }

    /**
     * @param rootFolder the folder in which the responses should be stored.
     */
    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    /**
     * @return the folder in which responses will be stored
     */
    public String getRootFolder() {
        return rootFolder;
    }
}
