/*
 * For each result in a response, runs a further search built from the original query, with its
 * filters replaced by that result's join-field values. It attaches the hits to the result as
 * related results. init splits the comma-separated joinFields parameter. process clones the query
 * for each result, adds filters from the field values and searches through the response's
 * platform. A result lacking every join field is searched with no filters at all.
 */
package renretia.search.processors.response;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.platform.Platform;
import renretia.processor.AbstractProcessor;
import renretia.search.QueryFactory;
import renretia.util.QueryFactoryImpl;

public class LeftJoinProcessor extends AbstractProcessor<Response> {

    private static final Logger logger = LoggerFactory.getLogger(LeftJoinProcessor.class);

    public static final String PARAMETER_JOIN_FIELDS = "joinFields";

    protected List<String> joinFields;

    public LeftJoinProcessor() {
        setParameter(new Parameter<>(PARAMETER_JOIN_FIELDS, ""));
    }

    @Override
    public void init() {
        super.init();
        if(hasParameter(PARAMETER_JOIN_FIELDS)) {
            // Names are not trimmed, so "a, b" yields the field name " b".
            joinFields = Arrays.asList(getParameterStringValue(PARAMETER_JOIN_FIELDS).split(","));
        } else {
            logger.warn("No join fields specified");
            // An empty list makes process skip every result.
            joinFields = Collections.EMPTY_LIST;
        }
    }

    @Override
    public void process(Response response) {

        if(!joinFields.isEmpty()) {

            QueryFactory queryFactory = new QueryFactoryImpl();
            Query query = response.getQuery();
            Platform platform = response.getPlatform();

            for (Result result : response.getResults()) {

                // Clone the current query
                Query joinQuery = queryFactory.clone(query);
                // The original query's filters are dropped, so only the join values constrain the
                // related search.
                joinQuery.getFilters().clear();

                // Add a filter for all fields specified
                for(String fieldName: joinFields) {
                    if(result.getFields().containsKey(fieldName)) {
                        Field field = result.getFields().get(fieldName);
                        if(field.isMultiValued()) {
                            List<Value> values = field.getValues();
                            for(Value val:values) {
                                Filter filter = new Filter(fieldName, val);
                                // Each value of a multi-valued field becomes a separate filter
                                // marked Optional.VALUE. A single-valued field adds one filter
                                // without that setting.
                                filter.setOptional(Filter.Optional.VALUE);
                                joinQuery.addFilter(filter);
                            }
                        } else {
                            joinQuery.addFilter(new Filter(fieldName, field.getValue()));
                        }
                    }
                }

                // Caps the related search at ten results per page; only that page is attached.
                joinQuery.setResultsPerPage(10L);

                // One search is made per result, in sequence, so a page of n results costs n extra
                // searches.
                Response joinResponse = platform.search(joinQuery);

                // The logged hit count is the total reported by the search and can exceed the
                // number of results attached.
                logger.debug("Got back {} related results for result {}", joinResponse.getHits().getActual(), result.getId());

                for(Result related:joinResponse.getResults()) {
                    result.addRelated(related);
                }

            }
        }
    }
}
