/*
 * Runs an abstract hook over the facets of a response chosen by the facetNames parameter. change
 * stores the response, works out the facet names, then for each name looks up the facet, stores it
 * in the facet field and calls processFacet, so a subclass can read getResponse and getFacet while
 * the hook runs.
 */
package renretia.search.processors;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.processor.ResponseProcessor;
import renretia.util.AttributeUtils;

/**
 * Abstract response processor that processes only the facets named in the {@code facetNames} parameter.
 */
public abstract class AbstractNamedFacetProcessor extends ResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractNamedFacetProcessor.class);

    public static final String PARAMETER_FACET_NAMES = "facetNames";
    public static final String SEPARATOR = ",";
    private List<String> facetsToProcess;
    protected Response response;
    protected Facet facet;

    public AbstractNamedFacetProcessor() {
        // The default "*" is handed to AttributeUtils with the response's facet keys, like any
        // other value.
        setParameter(new Parameter(PARAMETER_FACET_NAMES, "*"));
    }

    @Override
    public Response change(Response response) {
        facetsToProcess = new ArrayList<>();
        this.response = response;
        if (getParameterStringValue(PARAMETER_FACET_NAMES) != null) {
            facetsToProcess = new AttributeUtils().namedListFromStringCollection(getParameterStringValue(PARAMETER_FACET_NAMES), response.getFacets().keySet());
        } else {
            for (Facet facet : response.getFacets().values()) {
                facetsToProcess.add(facet.getId());
            }
        }

        for (String f : facetsToProcess) {
            if (logger.isTraceEnabled()) logger.trace("Processing facet: " + f);
            // Overwritten on each pass; after the loop it holds the last name looked up, or null
            // if that facet was missing.
            facet = response.getFacets().get(f);
            if(facet != null) {
                processFacet(facet);
            } else {
                logger.warn("Facet not found: " + f);
            }
        }

        return this.response;
    }

    public abstract void processFacet(Facet facet);

    public Response getResponse() {
        return response;
    }

    public Facet getFacet() {
        return facet;
    }
}
