package renretia.search.solr.util.query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class mocks a SolrClient in that it handles requests to perform a query and expects
 * a File (or at least InputStream) as a response
 * The response will originate from a file, and therefore will always be the same
 *
 * The file will be in an expected location (dataFolder) and a convention will be followed
 * response.xml or any combination of the original query string.
 * This will allow tests to check the expected query to ensure it is being built
 * correctly
 */
@SuppressWarnings("ALL")
public class SolrFileClient extends SolrClient {

    private static final Logger logger = LoggerFactory.getLogger(SolrFileClient.class);

    private String dataFolder = null;

    public static final String OUTPUT_ENCODING = "UTF-8";

    public SolrFileClient(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    public QueryResponse query(SolrParams solrParams, SolrRequest.METHOD method) throws SolrServerException, IOException {
        // For example, dataFolder "/data" with q "cats" reads "/data/response_cats.xml". A missing
        // or empty q reads "/data/response.xml".
        String dataFilename = dataFolder + File.separator + normaliseFilename(solrParams);
        return acquireResponse(dataFilename, OUTPUT_ENCODING);
    }

    @Override
    public NamedList<Object> request(SolrRequest solrRequest, String s) throws SolrServerException, IOException {
        // not implemented
        logger.trace("request method is not implemented");
        // Only query() is served; every other request returns null.
        return null;
    }

    @Override
    public void close() throws IOException {
        // nothing to close
    }

    /**
     * Take a filename and return the target response
     */
    private QueryResponse acquireResponse(String filename, String outputEncoding) throws IOException {
        // Always returns a QueryResponse. A missing or unparsable file gives one with no response
        // set instead of an exception.
        QueryResponse queryResponse = new QueryResponse();
        // acquire response from file
        InputStream stream = getInputStreamFor(filename);

        if (stream != null) {
            try {
                // parse the XML response
                NamedList<Object> response = new XMLResponseParser().processResponse(stream, outputEncoding);
                queryResponse.setResponse(response);
            }
            catch (Exception e) {
                logger.error("The response {} could not be parsed: {}", filename, e);
            }
            finally {
                // Closed even when parsing fails.
                stream.close();
            }
        } else {
            logger.trace("The response {} could not be acquired", filename);
        }

        return queryResponse;
    }

    private InputStream getInputStreamFor(String filename) {
        InputStream stream = null;

        if(filename.startsWith("file://")) {
            // read the file in
            filename = filename.substring(7);

            File file = new File(filename);

            if (file.exists()) {
                try {
                    stream = new FileInputStream(file);
                } catch (IOException e) {
                    // the file could not be opened
                    logger.trace("The file {} could not be read", filename);
                }
            }
        }
        else {
            // treat as classpath resource
            stream = getClass().getResourceAsStream(filename);
        }

        return stream;
    }

    /**
     * Take the q param to produce the file search path
     */
    private String normaliseFilename(SolrParams solrParams) {
        if (solrParams.get("q") != null && !solrParams.get("q").isEmpty()) {
            // q is used verbatim in the name, so a data file must carry the exact query string.
            return "response_" + solrParams.get("q") + ".xml";
        }

        return "response.xml";
    }
}
