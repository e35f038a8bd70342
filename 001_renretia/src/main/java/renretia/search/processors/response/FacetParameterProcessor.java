/*
 * Sets one named parameter to one configured value on each facet passed to processFacet. init
 * reads the name and the value from the settings, so it must run before any facet is processed.
 */
package renretia.search.processors.response;

import renretia.model.Facet;
import renretia.model.Parameter;
import renretia.search.processors.AbstractNamedFacetProcessor;

/**
 * Sets the specified parameter on each facet
 */
public class FacetParameterProcessor extends AbstractNamedFacetProcessor {


    public final static String PARAMETER_OPERATION = "operation";
    public final static String PARAMETER_NAME = "parameter";
    public final static String PARAMETER_VALUE = "value";

    private String operation;
    private String name;
    private Object value;

    public FacetParameterProcessor() {
        setParameter(new Parameter<Object>(PARAMETER_OPERATION, "set"));
        setParameter(new Parameter<Object>(PARAMETER_NAME));
        setParameter(new Parameter<Object>(PARAMETER_VALUE));
    }

    @Override
    public void init() {
        super.init();
        operation = getParameterStringValue(PARAMETER_OPERATION);
        name = getParameterStringValue(PARAMETER_NAME);
        // The value is read as an object, so its type is kept rather than turned into a string.
        value = getParameterValue(PARAMETER_VALUE);
    }

    @Override
    public void processFacet(Facet facet) {
        facet.setParameterValue(name, value);
    }

}
