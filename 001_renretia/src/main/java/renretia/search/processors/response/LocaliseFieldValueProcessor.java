/*
 * Translates a named field's display value, actual value, or both, through a resource bundle in
 * the JVM default locale. The "values" parameter chooses among "display", "actual" and "both", and
 * defaults to "both". init loads the bundle named by the "bundle" parameter, so it must run before
 * process.
 */
package renretia.search.processors.response;

import java.util.Locale;
import java.util.ResourceBundle;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.search.processors.AbstractNamedFieldProcessor;
import renretia.util.Localisation;

public class LocaliseFieldValueProcessor extends AbstractNamedFieldProcessor {

    private ResourceBundle bundle;
    private String values;

    public static String PARAMETER_VALUES = "values";

    public LocaliseFieldValueProcessor() {
        setParameter(new Parameter<>(PARAMETER_VALUES, "both"));
    }

    @Override
    public void init() {
        super.init();

        bundle = Localisation.getBundle(getParameterStringValue("bundle"), Locale.getDefault());
        values = getParameterStringValue(PARAMETER_VALUES);
    }

    @Override
    public void process(Field field) {
        // The setting is compared ignoring case; any other setting leaves the field unchanged.
        // Only the value returned by getValue is updated, in place.
        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("display"))
            field.getValue().setDisplay(Localisation.localize(bundle, field.getValue().getDisplay()));
        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("actual"))
            field.getValue().setActual(Localisation.localize(bundle, field.getValue().getActualAsString()));
    }
}
