package renretia.search.service;

import java.util.List;

import renretia.model.Query;
import renretia.model.messages.Group;
import renretia.model.messages.QuerySuggestion;

/**
 * Suggests queries for the text a user has typed so far.
 */
public interface QuerySuggestionService {

    /**
     * @param query the query whose text is the typed text
     * @return groups of suggestions, each suggestion carrying the query it stands for
     */
    List<Group<QuerySuggestion>> suggest(Query query);
}
