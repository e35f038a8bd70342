package renretia.processor;

import renretia.model.Query;

/**
 * A processor of the query, run before the search.
 */
public abstract class QueryProcessor extends AbstractProcessor<Query> {
}
