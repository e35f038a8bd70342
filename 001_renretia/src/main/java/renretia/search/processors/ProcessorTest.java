/*
 * Base for processor tests: a ProcessorService whose run wraps the inherited run between the
 * processor's setup and shutdown, plus two builders of sample responses.
 */
package renretia.search.processors;

import java.io.Serializable;
import java.util.List;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.processor.Processor;
import renretia.processor.ProcessorService;
import renretia.processor.ProcessorServiceImpl;

public abstract class ProcessorTest<T extends Serializable> {

    /**
     * getProcessor throws, so tests hand processor instances straight to run.
     */
    protected final ProcessorService processorService = new ProcessorServiceImpl(null) {
        
        @Override
        public <T> T run(T payload, Processor<T> processor) {
            
            // setup comes first so a processor that reads its parameters there, as
            // AbstractResponseValueProcessor does, has them before the inherited run.
            processor.setup();
            payload = super.run(payload, processor);
            processor.shutdown();
            
            return payload;
        }
        
        @Override
        public <T> Processor<T> getProcessor(String name, List<Parameter> parameters) throws Exception {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    /**
     * Each of the count results holds one field with the same name and the same value object; a
     * count of 0 gives a response with no results.
     */
    protected static Response getTestResult(String field, Serializable value, int count) {

        Response response = new Response();
        for (int i = 0; i < count; i++) {
            Result result = new Result();
            result.addField(new Field<>(field, value));
            response.getResults().add(result);
        }

        return response;
    }

    /**
     * Builds ten results, result_0 to result_9, each with fields foo and bar holding values such
     * as "foo 3 result".
     */
    protected static Response createResponse() {
        Response response = new Response();
        
        for (int i = 0; i < 10; i++) {
            Result result = new Result();
            result.setId(String.format("result_%d", i));
            result.addField(new Field<>("foo", String.format("foo %d result", i)));
            result.addField(new Field<>("bar", String.format("bar %d result", i)));
            response.addResult(result);
        }
        
        // Facet ID and field are the same string, so lookups by ID and filters on field name both
        // find these facets.
        for (String value : new String[]{"foo", "bar"}) {
            Facet facet = new Facet();
            facet.setId(value);
            facet.setField(value);

            // Filter i gets value "foo i filter" and count i, so counts run from 0 to 9 and the
            // first filter has count 0.
            for (int i = 0; i < 10; i++) {
                FacetFilter filter = new FacetFilter();
                filter.setField(value);
                filter.setValue(new Value(String.format("%s %d filter", value, i)));
                filter.setCount(i);
                facet.addFilter(filter);
            }

            response.addFacet(facet);
        }
        return response;
    }
    
}
