/*
 * Reorders the facets of a response by a list of sort keys from the "sort" setting. init builds a
 * chain of comparators: the key "id" compares facet ids as strings, and any other key compares the
 * integer facet parameter of that name. The chain tries each comparator in turn until one finds a
 * difference, and reverses any that are marked descending. process sorts a copy of the facets and
 * re-adds them to the response in the sorted order.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.comparators.ComparatorChain;

import renretia.model.Facet;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.model.Sort;
import renretia.processor.ResponseProcessor;

public class FacetSortProcessor extends ResponseProcessor {

	public final static String PARAMETER_SORT = "sort";
	
	/**
	 * A commons-collections ComparatorChain moves on to the next comparator only when the current
	 * one returns 0.
	 */
	private ComparatorChain comparators;
	
	private List<Sort> sorts;
	private Facet[] facets;
	
	public FacetSortProcessor() {
		setParameter(new Parameter<Object>(PARAMETER_SORT));
	}
	
	@Override
	public void init() {
	    comparators = new ComparatorChain();
		String sortsString = getParameterStringValue(PARAMETER_SORT);
        if (sortsString != null && sortsString.length() > 0) {
            // The setting is split on bare commas, and each piece goes to Sort.parse as it is,
            // with any spaces kept.
            String[] sortArray = sortsString.split(",");
            sorts = new ArrayList<Sort>(sortArray.length);
            for (String sortAsString : sortArray) {
                sorts.add(Sort.parse(sortAsString));
            }
            for (final Sort sort : sorts) {
                if (sort.getField().equals("id")) {
                    comparators.addComparator(
                            new Comparator<Facet>() {
                                @Override
                                public int compare(Facet f1, Facet f2) {
                                    return f1.getId().compareTo(f2.getId());
                                }
                            },
                            sort.getOrder() == Sort.Order.DESCENDING);
                } else {
                    comparators.addComparator(
                            new Comparator<Facet>() {
                                @Override
                                public int compare(Facet f1, Facet f2) {
                                    // Subtracts the two parameter values, so 3 and 5 give -2 and
                                    // the facet with 3 comes first, unless the descending flag
                                    // reverses this comparator.
                                    return f1.getParameters().getParameterIntegerValue(sort.getField()) - f2.getParameters().getParameterIntegerValue(sort.getField());
                                }
                            },
                            sort.getOrder() == Sort.Order.DESCENDING);
                }
            }

        } else {
            // Without a sort the facets keep their order
            comparators.addComparator((f1, f2) -> 0);
        }
	}

	@Override
	public void process(Response response) {
        // Copies the facets into an array before the map is cleared; Arrays.sort on objects is
        // stable, so facets that compare equal keep their relative order.
        facets = response.getFacets().values().toArray(new Facet[response.getFacets().size()]);
        Arrays.sort(facets, comparators);
        response.getFacets().clear();
        for(Facet facet : facets) {
            response.addFacet(facet);
        }
	}

}
