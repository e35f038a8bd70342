/*
 * Holds one field's filters within a refinement group. RefinementGroup.addFilter fills them
 * through the lists the getters return.
 */
package renretia.util.query;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Filter;

/**
 * The filters of a refinement group on one field: the required ones, which all must match, and
 * the optional ones ({@link Filter.Optional#VALUE}), of which one must match.
 */
public class FieldExpression {

    private final String field;
    private final List<Filter> required = new ArrayList<Filter>();
    private final List<Filter> optional = new ArrayList<Filter>();

    public FieldExpression(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public List<Filter> getRequired() {
        // The list itself is returned, not a copy, which is how RefinementGroup adds required
        // filters.
        return required;
    }

    public List<Filter> getOptional() {
        return optional;
    }
}
