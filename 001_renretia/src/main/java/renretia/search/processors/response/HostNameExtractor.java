/*
 * Pulls the host part out of a URL held in a named field and adds it to the current result as a
 * new field called "site".
 */
package renretia.search.processors.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.model.Field;
import renretia.search.processors.AbstractNamedFieldProcessor;

public class HostNameExtractor extends AbstractNamedFieldProcessor {

    private Pattern pattern;

    public HostNameExtractor() {
        pattern = Pattern.compile("(?<=://)[^/?#]+");
    }

    @Override
    public void process(Field field) {

        String value = field.getValue().getActualAsString();
        Matcher matcher = pattern.matcher(value);

        // A value with no "://" adds no field.
        if (matcher.find()) {
            String host = matcher.group();
            getResult().addField(new Field("site", host));
        }
    }
}
