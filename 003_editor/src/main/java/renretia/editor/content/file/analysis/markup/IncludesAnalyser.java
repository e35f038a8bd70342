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
 * HTML template analyser that locates inclusions of other template files
 */
public class IncludesAnalyser implements FileAnalyser {

    /**
     * The greedy group runs to the last closing tag on the same line. '.' does not match newlines,
     * so only includes opened and closed on one line are found.
     */
    private static final Pattern PATTERN_INCLUDE = Pattern.compile("\\<layout\\:include(.*)\\</layout\\:include\\>");
    private static final Pattern PATTERN_ATTRIBUTE_FILE = Pattern.compile("file=\"([^\"]+)\"");

    @Override
    public void process(FileHandle handle) {
        if (handle == null || handle.getContents() == null) {
            return;
        }
        // Only .html files are scanned, and the suffix test ignores case.
        if (!handle.getSuffix().equalsIgnoreCase("html")) {
            return;
        }
        List<Result> results = parse(handle.getContents());
        if (results != null && results.size() > 0) {
            handle.addFact("includes", results);
        }
    }

    /**
     * Parses markup for inclusions
     *
     * @return the files included
     */
    public static List<Result> parse(String markup) {
        List<Result> results = new ArrayList<>();
        if (markup != null) {
            Matcher m = PATTERN_INCLUDE.matcher(markup);
            while (m.find()) {
                String body = m.group(1);
                Matcher fileMatcher = PATTERN_ATTRIBUTE_FILE.matcher(body);
                // Only the first file attribute in the matched span is used. An include without
                // one is skipped.
                if (fileMatcher.find()) {
                    String file = fileMatcher.group(1);
                    Result result = new Result();
                    String name = file;
                    // "views/parts/header.html" gives the name "header.html". "/header.html", or a
                    // path ending in "/", keeps the whole string.
                    if (name.lastIndexOf("/") > 0 && !name.endsWith("/")) {
                        name = name.substring(name.lastIndexOf("/")+1);
                    }
                    result.addField(new Field("name", new Serializable[]{name}));
                    result.addField(new Field("path", new Serializable[]{file}));
                    results.add(result);
                }
            }
        }
        return results;
    }
}
