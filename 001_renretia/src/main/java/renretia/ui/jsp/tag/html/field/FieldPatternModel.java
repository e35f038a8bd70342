/*
 * Holds what one field rendering works on: the field, its result, the query and filter its links
 * use, the result's position and offset, and the FieldTag itself. FieldTag.html builds it and
 * passes it to a FieldPattern. All of it is fixed at construction except the field.
 */
package renretia.ui.jsp.tag.html.field;

import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Result;
import renretia.ui.jsp.tag.FieldTag;

/**
 * What a {@link FieldPattern} renders: a field of a result at its place in a result list, the
 * query its values may link to as filters, and the tag rendering it.
 */
public class FieldPatternModel {

    /**
     * This is the only non-final member, so the field can be set after construction through
     * setField. It may start null when the tag was given only a field name.
     */
    private Field field;
    private final Result result;
    private final Query query;
    private final Filter filter;
    private final long resultPosition;
    private final long resultOffset;
    private final FieldTag fieldTag;

    /**
     * @param filter the filter a value links to, or null for a filter on the field and the value
     */
    public FieldPatternModel(Field field, Result result, Query query, Filter filter, long resultPosition, long resultOffset, FieldTag fieldTag) {
        this.field = field;
        this.result = result;
        this.query = query;
        this.filter = filter;
        this.resultPosition = resultPosition;
        this.resultOffset = resultOffset;
        this.fieldTag = fieldTag;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Result getResult() {
        return result;
    }

    public Query getQuery() {
        return query;
    }

    public Filter getFilter() {
        return filter;
    }

    public long getResultPosition() {
        return resultPosition;
    }

    public long getResultOffset() {
        return resultOffset;
    }

    public FieldTag getFieldTag() {
        return fieldTag;
    }
}
