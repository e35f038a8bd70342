/*
 * For each result that has the "from" field, adds a new field named by "to" that holds every value
 * of the source with the same display text. With deep on, SerializationUtils.clone serializes and
 * deserializes each actual value, so the copy's objects are separate from the source's. Otherwise
 * both fields share the same actual objects. Field names and the deep flag are read once, in init.
 */
package renretia.search.processors.response;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

import renretia.model.Field;
import renretia.model.Result;
import renretia.model.Value;
import renretia.search.processors.AbstractResultProcessor;

/**
 * A processor that copies fields under another name.
 *
 */
public class CopyFieldProcessor extends AbstractResultProcessor {

    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String DEEP = "deep";

    protected String fieldNameFrom;
    protected String fieldNameTo;
    private boolean deep = false;

    @Override
    public void init() {
        super.init();
        fieldNameFrom = getParameterStringValue(FROM);
        fieldNameTo = getParameterStringValue(TO);
        deep = getParameterBooleanValue(DEEP);
    }

    /** {@inheritDoc} */
    @Override
    public void processResult(int index, Result result) {
        // Results without the source field are left unchanged.
        if (result.getFields().containsKey(fieldNameFrom)) {
            Field<Serializable> existing = result.getFields().get(fieldNameFrom);
            Field<Serializable> field = new Field<>(fieldNameTo);
            for (Value<Serializable> value : existing.getValues()) {
                // Deep copying requires each actual value's object graph to be serializable.
                field.addValue(new Value<>((deep) ? SerializationUtils.clone(value.getActual()) : value.getActual(), value.getDisplay()));
            }
            result.addField(field);
        }
    }
}
