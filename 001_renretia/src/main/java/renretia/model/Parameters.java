/*
 * Stores Parameter objects in a LinkedHashMap under their names and reads them back as text,
 * boolean, int, long or key-value pairs. Every typed read goes through getParameterValue, which
 * takes only the first value. Extra values added by addParameterValue therefore matter to
 * hasParameter and to equality but not to these reads.
 */
package renretia.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters keyed by name, in the order they were first set. Equality is that of the map, so two
 * holders with equal parameters are equal.
 * <p/>
 * Reads never fail on an absent parameter except the numeric ones: a missing string reads "", a
 * missing boolean false, while a missing or non-numeric integer or long throws
 * NumberFormatException.
 */
public class Parameters extends LinkedHashMap<String, Parameter> implements ParameterSupport {

    /**
     * Adds the parameter, replacing one of the same name.
     */
    public void setParameter(Parameter parameter) {
        // Keyed by the parameter's own name, and putting an existing key keeps that key's original
        // position in the order.
        put(parameter.getName(), parameter);
    }

    public void removeParameter(String name) {
        remove(name);
    }

    /**
     * @return the parameters in the order they were first set
     */
    public List<Parameter> getParameterList() {
        // A copy, so adding to or removing from the returned list leaves the map unchanged.
        return new ArrayList<Parameter>(values());
    }

    @Override
    public boolean hasParameter(String name) {
        Parameter parameter = get(name);
        if (parameter != null) {
            // Any value counts, not just the first: values ["", "x"] give true, while values [""]
            // or no values give false.
            for (Object value : parameter.getValues()) {
                if (value != null && value.toString().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the first value as stored, or null
     */
    public Object getParameterValue(String name) {
        Parameter parameter = get(name);
        return parameter != null ? parameter.getValue() : null;
    }

    @Override
    public String getParameterStringValue(String name) {
        Object value = getParameterValue(name);
        return value != null ? value.toString() : "";
    }

    @Override
    public boolean getParameterBooleanValue(String name) {
        Object value = getParameterValue(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Strings are trimmed and parsed ignoring case, so " TRUE " gives true, and "yes" or "1"
        // give false.
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public int getParameterIntegerValue(String name) {
        Object value = getParameterValue(name);
        if (value instanceof Number) {
            // A Number is narrowed with intValue, so a Double 3.7 gives 3 without parsing.
            return ((Number) value).intValue();
        }
        // Anything else is read as its trimmed text, e.g. " 42" gives 42; an absent value reads ""
        // and so throws.
        return Integer.parseInt(getParameterStringValue(name).trim());
    }

    public long getParameterLongValue(String name) {
        Object value = getParameterValue(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(getParameterStringValue(name).trim());
    }

    @Override
    public void setParameterValue(String name, Object value) {
        setParameter(new Parameter<Object>(name, value));
    }

    /**
     * Appends a value to the named parameter, creating the parameter if needed.
     */
    public void addParameterValue(String name, Object value) {
        // Looked up first so an existing parameter keeps its values and position. A null value on
        // an absent name still creates the parameter with no values, which hasParameter then
        // reports as absent.
        Parameter parameter = get(name);
        if (parameter == null) {
            setParameter(new Parameter<Object>(name, value));
        } else if (value != null) {
            parameter.getValues().add(value);
        }
    }

    /**
     * Reads a parameter such as "a=Alpha,b=Beta" as pairs separated by "," with key and value
     * separated by "=".
     */
    public Map<String, String> getParameterAsKeyValuePairs(String name) {
        return getParameterAsKeyValuePairs(name, ",", "=");
    }

    /**
     * Splits the parameter's text on pairSeparator and each pair at its first keyValueSeparator.
     * Keys and values are trimmed, a pair without the separator maps its key to itself, and the
     * pairs keep their order. An absent parameter gives an empty map.
     */
    public Map<String, String> getParameterAsKeyValuePairs(String name, String pairSeparator, String keyValueSeparator) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        String text = getParameterStringValue(name);
        if (text.trim().isEmpty()) {
            return pairs;
        }
        // Pattern.quote makes the separator literal, so "." or "|" split as themselves. Split
        // drops trailing empty pieces, while an empty piece in the middle maps "" to "".
        for (String pair : text.split(java.util.regex.Pattern.quote(pairSeparator))) {
            int separator = pair.indexOf(keyValueSeparator);
            if (separator < 0) {
                pairs.put(pair.trim(), pair.trim());
            } else {
                // Only the first separator splits, so "c=x=y" maps c to "x=y"; a repeated key
                // takes the later value but keeps its first position.
                pairs.put(pair.substring(0, separator).trim(), pair.substring(separator + keyValueSeparator.length()).trim());
            }
        }
        return pairs;
    }
}
