package renretia.model;

/**
 * Named parameters of a platform, processor or service, as read and set through the shared
 * interface. A parameter counts as present only when it has a value.
 */
public interface ParameterSupport {

    /**
     * @return true when the parameter exists and has a value whose text is not empty
     */
    boolean hasParameter(String name);

    /**
     * @return the text of the parameter's first value, or "" when it has none
     */
    String getParameterStringValue(String name);

    /**
     * @return the first value as a boolean; Strings are parsed, and an absent value gives false
     */
    boolean getParameterBooleanValue(String name);

    /**
     * Replaces the values of the named parameter with this one, creating the parameter if needed.
     */
    void setParameterValue(String name, Object value);

}
