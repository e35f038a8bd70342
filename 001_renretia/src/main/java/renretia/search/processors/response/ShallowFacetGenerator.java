package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Result;
import renretia.model.Value;
import renretia.search.processors.AbstractResultProcessor;

/**
 * Generates facets from a shallow result's fields
 */
public class ShallowFacetGenerator extends AbstractResultProcessor {

    public static final String PARAMETER_FIELDS = "fields";
    
    public static final String SEPARATOR = ",";
    
    private List<String> fieldsToProcess;

    public ShallowFacetGenerator() {
        setParameter(new Parameter<String>(PARAMETER_FIELDS, ""));
    }

    @Override
    public void processResult(int index, Result result) {
        // An explicit comma-separated list is used as given, without trimming, so "a, b" looks for
        // " b". An empty value or "*" means every field seen on any result so far, collected
        // across results.
        if (getParameterStringValue(PARAMETER_FIELDS) != null && getParameterStringValue(PARAMETER_FIELDS).length() > 0 
        		&& !getParameterStringValue(PARAMETER_FIELDS).equals("*"))
        	fieldsToProcess = Arrays.asList(getParameterStringValue(PARAMETER_FIELDS).split(SEPARATOR));
        else {
        	// Collect every field name seen so far, once each
        	if (fieldsToProcess == null)
        		fieldsToProcess = new ArrayList<>();
        	for (String key : result.getFields().keySet())
        		if (!fieldsToProcess.contains(key))
        			fieldsToProcess.add(key);
        }

        for (String fieldName : fieldsToProcess) {
            Field field = result.getFields().get(fieldName);
            if (field != null) {
                // Check if facet has been created.
                // If it has then use that one otherwise create it
                Facet facet;

                // One facet per field name is created on the response and reused for later
                // results. Its id, field and display name all equal the field name.
                if (getResponse().getFacets().containsKey(field.getName())) {
                    facet = getResponse().getFacets().get(field.getName());
                } else {
                    facet = new Facet();
                    facet.setField(field.getName());
                    facet.setDisplayName(field.getName());
                    facet.setId(field.getName());

                    getResponse().addFacet(facet);
                }

                ListIterator<Value> values = field.getValues().listIterator();

                while (values.hasNext())
                    addFilter(facet, values.next());
            }
        }
    }

    /**
     * Adds a new filter to a given facet
     *
     * @param facet The facet that needs populating
     * @param value An attached value of a filter added to a facet
     */
    private void addFilter(Facet facet, Value value) {
        // Null values and values with blank text are skipped. Filters are matched on the actual
        // value, so the count is how many values seen equal it. A value repeated within one field
        // counts each time.
        if (value != null && value.toString().trim().length() > 0) {
            FacetFilter filter = facet.getFilter(value.getActual());

            if (filter != null) {
                // Increase count as filter is already present
                filter.setCount(filter.getCount() + 1L);
            } else {
                // Add to the facet's filter list
                filter = new FacetFilter<>();
                filter.setValue(value);
                filter.setField(facet.getField());
                filter.setCount(1L);
                facet.addFilter(filter);
            }
        }
    }

    @Override
    public void done() {
        // Nothing to check when no result was processed.
        if (fieldsToProcess == null)
            return;
        for (String fieldName : fieldsToProcess) {
            Facet facet = getResponse().getFacets().get(fieldName);
            // A lone filter whose count equals the total hits narrows nothing, so the facet's
            // filters are cleared. For example, 20 hits that all share one value give count 20 ==
            // hits 20. The hits value must hold a Long.
            if (facet != null && facet.getFilters().size() == 1 && facet.getFilters().iterator().next().getCount() == getResponse().getHits().getActual().longValue()) {
                facet.getFilters().clear();
            }
        }
    }
}
