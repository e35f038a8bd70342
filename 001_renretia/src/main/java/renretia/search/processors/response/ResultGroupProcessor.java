/*
 * Collapses a response's results into one result per distinct value of the field named by the
 * groupBy parameter. Each new group result carries that field, and the matching original results
 * are attached to it as related results. The map of groups is created in init and filled by
 * process, so init must run first.
 */
package renretia.search.processors.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.model.Result;
import renretia.processor.ResponseProcessor;

public class ResultGroupProcessor extends ResponseProcessor {

	public static final String PARAMETER_GROUP_BY_FIELD = "groupBy";
	
	private Map<String, Result> groupedResults;
	
	public ResultGroupProcessor() {
		setParameter(new Parameter<String>(PARAMETER_GROUP_BY_FIELD));
	}
	
	@Override
	public void init() {
		// The map starts empty only here, so groups carry over between process calls until init
		// runs again.
		groupedResults = new HashMap<String, Result>();
	}

	@Override
	public void process(Response response) {
		// Without a groupBy parameter the response is left as it was.
		if (hasParameter(PARAMETER_GROUP_BY_FIELD))
		{
			List<Result> results = response.getResults();
			
			for (Result result: results) {
				// Results that lack the grouping field are not placed in any group, so they
				// disappear from the response.
				if (result.getFields().containsKey(getParameterStringValue(PARAMETER_GROUP_BY_FIELD))) {
					Field f = result.getFields().get(getParameterStringValue(PARAMETER_GROUP_BY_FIELD));
					
					// Groups are keyed by the field's string form, so two fields that print the
					// same share a group.
					if (groupedResults.containsKey(f.toString())) {
						groupedResults.get(f.toString()).addRelated(result);
					}
					else {
						Result group = new Result();
						group.addField(f);
						group.addRelated(result);
						groupedResults.put(f.toString(), group);
					}
				}
			}

			// The groups come from a HashMap, so their order in the response does not follow the
			// original ranking.
			response.setResults(new ArrayList<Result>(groupedResults.values()));
		}
	}
}
