/*
 * Checks how QueryExpressionBuilder sorts filters into RefinementGroups by their group number, in
 * order of first appearance. In the ungrouped group (-1), filters are gathered per field into
 * FieldExpressions with separate required and optional lists, so optional filters are alternatives
 * within their own field. In a numbered group, required filters still form field expressions, but
 * optional ones go to the group's own optional list. A hidden filter stays in the group's filters
 * and is dropped only from its visible filters.
 */
package renretia.util.query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import renretia.model.Filter;

public class QueryExpressionBuilderTest {

    /**
     * Optional.VALUE makes the filter optional and NONE required; -1 is the ungrouped number.
     */
    private static Filter<String> filter(String field, String value, boolean optional, int group) {
        Filter<String> filter = new Filter<>(field, value);
        filter.setOptional(optional ? Filter.Optional.VALUE : Filter.Optional.NONE);
        filter.setGroup(group);
        return filter;
    }

    @Test
    public void filtersAreSortedIntoGroupsAndFieldExpressions() {
        Filter<String> colour = filter("colour", "red", false, -1);
        Filter<String> sizeS = filter("size", "s", true, -1);
        Filter<String> sizeM = filter("size", "m", true, -1);
        Filter<String> colourOptional = filter("colour", "blue", true, -1);
        Filter<String> type = filter("type", "pdf", false, 1);
        Filter<String> pdf = filter("format", "pdf", true, 1);
        Filter<String> doc = filter("format", "doc", true, 1);
        doc.setHidden(true);

        // The input interleaves the groups ("type" sits between the two sizes) to show each group
        // still gathers its own filters in input order.
        List<RefinementGroup> groups = new QueryExpressionBuilder(
                Arrays.<Filter>asList(colour, sizeS, type, sizeM, colourOptional, pdf, doc)).getRefinementGroups();

        // Two groups, and -1 comes first because its first filter appears first.
        assertEquals(2, groups.size());

        // Ungrouped: optional filters are alternatives on their own field.
        RefinementGroup ungrouped = groups.get(0);
        assertEquals(-1, ungrouped.getGroup());
        List<FieldExpression> expressions = ungrouped.getFieldExpressions();
        // "colour" holds both a required and an optional filter in one expression, kept in
        // separate lists.
        assertEquals("colour", expressions.get(0).getField());
        assertEquals(Arrays.asList(colour), expressions.get(0).getRequired());
        assertEquals(Arrays.asList(colourOptional), expressions.get(0).getOptional());
        assertEquals("size", expressions.get(1).getField());
        assertEquals(Arrays.asList(sizeS, sizeM), expressions.get(1).getOptional());
        // Ungrouped optional filters stay inside their field expressions, so the group-level
        // optional list is empty.
        assertEquals(0, ungrouped.getOptionalFilters().size());

        // A numbered group: optional filters are alternatives for the whole group.
        RefinementGroup numbered = groups.get(1);
        assertEquals(1, numbered.getGroup());
        // The "format" filters are optional in a numbered group, so they form no field expression;
        // only "type" does.
        assertEquals(1, numbered.getFieldExpressions().size());
        assertEquals(Arrays.asList(type), numbered.getFieldExpressions().get(0).getRequired());
        assertEquals(Arrays.asList(pdf, doc), numbered.getOptionalFilters());
        assertEquals(Arrays.asList(type, pdf, doc), numbered.getFilters());
        // "doc" is hidden, so it is missing here though present in getFilters and
        // getOptionalFilters.
        assertEquals(Arrays.asList(type, pdf), numbered.getVisibleFilters());
    }
}
