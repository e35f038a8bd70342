/*
 * Replaces the display text of facet filters from a lookup table read in init from the "mappings"
 * setting. The setting holds comma-separated key=value pairs, so "m=Male,f=Female" turns display
 * "m" into "Male". A filter whose display text has no entry keeps it.
 */
package renretia.search.processors.response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.FacetFilter;
import renretia.model.Parameter;
import renretia.search.processors.AbstractNamedFacetFiltersProcessor;

/**
 * Maps facet filter values to display values
 */
public class FacetFilterValueMappingProcessor extends AbstractNamedFacetFiltersProcessor {

	private static final Logger logger = LoggerFactory.getLogger(FacetFilterValueMappingProcessor.class);
	
	public final static String PARAMETER_MAPPINGS = "mappings";
	
	private Map<String,String> mappings;
	
	public FacetFilterValueMappingProcessor() {
		setParameter(new Parameter<Object>(PARAMETER_MAPPINGS, ""));
	}
	
	@Override
	public void init() {
		super.init();
		// Starting with an empty map means processFilter finds no match, instead of failing, when
		// the setting is absent.
		mappings = new HashMap<String, String>();
		if(hasParameter(PARAMETER_MAPPINGS)) {
			if(logger.isTraceEnabled())logger.trace("Loading mappings");
			mappings = getParameterAsKeyValuePairs(PARAMETER_MAPPINGS, ",", "=");
			if(logger.isTraceEnabled())logger.trace(mappings.size() + " mappings loaded!");
		} else {
			logger.warn("No mappings defined!");
		}
	}

	@Override
	public void processFilter(FacetFilter filter) {
		if(logger.isTraceEnabled())logger.trace("Processing Filter: " + filter);
		// The lookup is exact and case-sensitive on the display text, and the actual value is
		// never changed.
		if(mappings.containsKey(filter.getValue().getDisplay())) {
			if(logger.isTraceEnabled())logger.trace("Found a mapping for " + filter.getValue().getDisplay());
			filter.getValue().setDisplay(mappings.get(filter.getValue().getDisplay()));
		}
	}
	
}
