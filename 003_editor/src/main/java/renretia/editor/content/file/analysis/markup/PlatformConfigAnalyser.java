package renretia.editor.content.file.analysis.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.editor.content.file.FileAnalyser;
import renretia.editor.content.file.FileHandle;
import renretia.model.Field;
import renretia.model.Result;

/**
 * Analyser to find the platform conf references
 */
public class PlatformConfigAnalyser implements FileAnalyser {

    /**
     * The greedy group runs to the last closing tag on the same line, and no match crosses a
     * newline.
     */
    private static final Pattern PATTERN_PLATFORM_CONFIG = Pattern.compile("\\<search\\:platform(.*)\\</search\\:platform\\>");
    private static final Pattern PATTERN_ATTRIBUTE_VAR = Pattern.compile("var=\"([^\"]+)\"");
    private static final Pattern PATTERN_ATTRIBUTE_CONF = Pattern.compile("conf=\"([^\"]+)\"");

    @Override
    public void process(FileHandle handle) {
        if (handle == null || handle.getContents() == null) {
            return;
        }
        if (!handle.getSuffix().equalsIgnoreCase("html")) {
            return;
        }
        // The "platforms" fact is added only when at least one reference was found.
        List<Result> results = parse(handle.getContents());
        if (results != null && results.size() > 0) {
            handle.addFact("platforms", results);
        }
    }

    /**
     * Parses template's view contents to find config references
     *
     * @param markup the view's contents
     * @return the configuration properties
     */
    public static List<Result> parse(String markup) {
        List<Result> results = new ArrayList<>();
        if (markup != null) {
            Matcher m = PATTERN_PLATFORM_CONFIG.matcher(markup);
            while (m.find()) {
                String body = m.group(1);
                Matcher confMatcher = PATTERN_ATTRIBUTE_CONF.matcher(body);
                // Tags without a conf attribute are skipped. var defaults to "platform" when the
                // tag has no var attribute.
                if (confMatcher.find()) {
                    String conf = confMatcher.group(1);
                    String var = "platform";
                    Matcher varMatcher = PATTERN_ATTRIBUTE_VAR.matcher(body);
                    if (varMatcher.find()) {
                        var = varMatcher.group(1);
                    }
                    Result result = new Result();
                    result.addField(new Field("var", new Serializable[]{var}));
                    result.addField(new Field("conf", new Serializable[]{conf}));
                    // conf "platforms.search.main" gives path "platforms/search/main", the inverse
                    // of the naming in PlatformAnalyser.
                    result.addField(new Field("path", new Serializable[]{conf.replaceAll("\\.", "/")}));
                    results.add(result);
                }
            }
        }
        return results;
    }
}
