/*
 * Translates values supplied by the base response-value processor through a resource bundle in the
 * JVM default locale. The "values" parameter chooses "display" (the default), "actual" or "both".
 * setup loads the bundle and reads the setting, so it must run before process.
 */
package renretia.search.processors.response;

import java.util.Locale;
import java.util.ResourceBundle;

import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractResponseValueProcessor;
import renretia.util.Localisation;

public class LocaliseValues extends AbstractResponseValueProcessor {

    private ResourceBundle bundle;
    private String values;

    public static String PARAMETER_VALUES = "values";
    public static String PARAMETER_BUNDLE = "bundle";

    public LocaliseValues() {
        setParameter(new Parameter<>(PARAMETER_VALUES, "display"));
    }

    @Override
    public void setup() {
        super.setup();

        bundle = Localisation.getBundle(getParameterStringValue(PARAMETER_BUNDLE), Locale.getDefault());
        values = getParameterStringValue(PARAMETER_VALUES);
    }

    @Override
    public void process(Value value) {
        // Matching ignores case; an unrecognised setting changes nothing.
        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("display"))
            value.setDisplay(Localisation.localize(bundle, value.getDisplay()));
        // The actual value is replaced by the localised string, so a non-string actual value
        // becomes text.
        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("actual"))
            value.setActual(Localisation.localize(bundle, value.getActualAsString()));
    }
}
