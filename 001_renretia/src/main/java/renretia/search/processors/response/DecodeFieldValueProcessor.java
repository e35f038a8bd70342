/*
 * Decodes the display part, the actual part or both of a field value, using URL or HTML decoding
 * through an encoder created in the constructor. The constructor registers the defaults "both" and
 * "url". init copies the two settings into fields that processValue reads, so init must run before
 * any value is processed.
 */
package renretia.search.processors.response;

import renretia.model.Parameter;
import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;
import renretia.util.ESAPIEncoder;
import renretia.util.Encoder;

public class DecodeFieldValueProcessor extends AbstractNamedFieldValueProcessor<String> {

    public enum Encoding {
        URL, HTML;

        /**
         * Only "HTML", in any letter case, selects HTML; anything else, including null or an
         * unknown name, falls back to URL.
         */
        public static Encoding fromString(String encoding) {
            if("HTML".equalsIgnoreCase(encoding)){
                return HTML;
            }
            return URL;
        }
    }

    private Encoder encoder;

    private Encoding encoding;
    private String values;

    public static String PARAMETER_VALUES = "values";
    public static String PARAMETER_ENCODING = "encoding";

    public DecodeFieldValueProcessor() {
        this.encoder = new ESAPIEncoder();
        setParameter(new Parameter<Object>(PARAMETER_VALUES, "both"));
        setParameter(new Parameter<Object>(PARAMETER_ENCODING, "url"));
    }

    @Override
    public void init() {
        this.values = getParameterStringValue(PARAMETER_VALUES);
        this.encoding = Encoding.fromString(getParameterStringValue(PARAMETER_ENCODING));
    }

    @Override
    public Value<String> processValue(Value<String> value) {
        // Any setting other than "both", "display" or "actual" matches neither branch, so the
        // value comes back unchanged.
        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("display")) {
            switch (encoding) {
                case URL:
                    value.setDisplay(encoder.decodeFromURL(value.getDisplay()));
                    break;
                case HTML:
                    value.setDisplay(encoder.decodeFromHTML(value.getDisplay()));
                    break;
            }
        }

        if (values.equalsIgnoreCase("both") || values.equalsIgnoreCase("actual")) {
            switch (encoding) {
                case URL:
                    // The actual part is read as a string and replaced by the decoded string,
                    // whatever type it held before.
                    value.setActual(encoder.decodeFromURL(value.getActualAsString()));
                    break;
                case HTML:
                    value.setActual(encoder.decodeFromHTML(value.getActualAsString()));
            }
        }

        return value;
    }

}
