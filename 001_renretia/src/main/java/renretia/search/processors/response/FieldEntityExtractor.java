/*
 * Scans a named field's actual text for entity names listed as keys in a resource bundle. Each
 * entity found, or its mapped replacement, is recorded as a distinct value of a classification
 * field on the current result. init joins all keys into one word-bounded alternation regex and
 * maps each key to its bundle value when that value is non-empty. processValue runs the regex over
 * each value and adds names the classification field lacks, creating that field on first use. The
 * processed value itself is returned unchanged.
 */
package renretia.search.processors.response;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;

public class FieldEntityExtractor extends AbstractNamedFieldValueProcessor<String> {

    private final static Logger logger = LoggerFactory.getLogger(FieldEntityExtractor.class);

    public final static String PARAMETER_CLASSIFICATION_FIELD = "classificationField";
    public final static String PARAMETER_BUNDLE = "bundle";
    public final static String PARAMETER_LOCALE = "locale";
    /**
     * Used when no "locale" parameter is present; "locale" is not registered in the constructor.
     */
    public final static String DEFAULT_LOCALE = Locale.ENGLISH.toString();

    private ResourceBundle bundle;
    private Pattern pattern;
    private Map<String, String> replacements;

    public FieldEntityExtractor() {
        setParameter(new Parameter<>(PARAMETER_CLASSIFICATION_FIELD));
        setParameter(new Parameter<>(PARAMETER_BUNDLE));
    }

    @Override
    public void init() {
        // getBundle loads the bundle on first use and caches it, so init and later calls share one
        // instance.
        replacements = new HashMap<>();

        Enumeration<String> keys = getBundle().getKeys();
        StringBuilder buf = new StringBuilder();
        while (keys.hasMoreElements()) {
            if (buf.length() > 0) {
                buf.append("|");
            }
            String key = keys.nextElement();
            try {
                // Each key and value is encoded to ISO-8859-1 bytes and decoded as UTF-8. Text
                // whose single-byte characters hold UTF-8 bytes therefore becomes the characters
                // those bytes encode.
                String entity = new String(key.getBytes("ISO-8859-1"), "UTF-8");
                // Keys go into the pattern unescaped, so any regex metacharacters in a key act as
                // pattern syntax.
                buf.append(entity);
                String value = new String(getBundle().getString(key).getBytes("ISO-8859-1"), "UTF-8");
                // A key with an empty value is still matched, but it is recorded as found because
                // it has no replacement entry.
                if (value.length() > 0)
                    replacements.put(entity, value);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Failed to read entity from properties file", e);
            }
        }
        if (buf.length() > 0) {
            // Keys A and B produce \b(A|B)\b, so an entity only matches as a whole word.
            buf.insert(0, "\\b(");
            buf.append(")\\b");
        }

        this.pattern = Pattern.compile(buf.toString());
    }

    @Override
    public Value<String> processValue(Value<String> value) {

        // The classification field is looked up, or created, again for every value processed.
        Field classificationField = getClassificationField();
        Matcher matcher = pattern.matcher(value.getActualAsString());

        logger.trace("Source text: {}", value.getActualAsString());
        while (matcher.find()) {
            String match = matcher.group();
            logger.trace("Match: {}", match);
            // The lookup is case-sensitive on the matched text, which here equals the decoded key
            // text.
            if (replacements.containsKey(match)) {
                String replacement = replacements.get(match);
                logger.trace("Replacing [{}] with: {}", match, replacement);
                match = replacement;
            }
            // Duplicates are detected through Value equality, so each entity appears once per
            // classification field.
            if (!classificationField.getValues().contains(new Value(match))) {
                classificationField.addValue(new Value(match));
            }
        }

        return value;
    }

    private ResourceBundle getBundle() {

        if (bundle == null) {
            // The locale string is passed to the Locale constructor as a language, for example
            // "en".
            String locale = hasParameter(PARAMETER_LOCALE) ? getParameterStringValue(PARAMETER_LOCALE) : DEFAULT_LOCALE;
            try {
                // A failure is logged and leaves bundle null, so the next call tries to load it
                // again.
                bundle = ResourceBundle.getBundle(getParameterStringValue(PARAMETER_BUNDLE), new Locale(locale));
            } catch (Exception e) {
                logger.error("Failed to find entity extraction bundle {}", getParameterStringValue(PARAMETER_BUNDLE));
            }
        }
        return bundle;
    }

    private Field getClassificationField() {

        if (getResult().getFields().containsKey(getParameterStringValue(PARAMETER_CLASSIFICATION_FIELD))) {
            return getResult().getFields().get(getParameterStringValue(PARAMETER_CLASSIFICATION_FIELD));
        }

        Field classificationField = new Field(getParameterStringValue(PARAMETER_CLASSIFICATION_FIELD));
        getResult().addField(classificationField);

        return classificationField;
    }
}
