package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import renretia.editor.content.file.FileHandle;
import renretia.editor.service.io.file.FileService;
import renretia.model.Parameters;

/**
 * Base for edits that rewrite one project file from parameters.
 */
public abstract class FileModifier {

    @Inject
    private FileService fileService;

    private Parameters parameters = new Parameters();

    /**
     * Entries are added to this instance's parameters, which are never cleared, so keys from
     * earlier calls stay visible to change().
     */
    public void write(Map<String, Object> data) {
        data.entrySet().forEach(entry -> parameters.addParameterValue(entry.getKey(), entry.getValue()));
        change();
    }

    public abstract void change();
    
    /**
     * This replaces any snippet found in the <code>content</code> matched by the <code>pattern</code> with a new
     * <code>replacement</code> snippet, making sure the HTML is cleaned and properly indented.
     */
    protected String replaceAndFormat(String pattern, String content, String replacement) {

        // capture the indent spaces by adding a group to the pattern
        pattern = "(?s)([ \\t]*)" + pattern;

        // (?s) lets . cross newlines so multi-line elements match. Group 1 holds the spaces or
        // tabs before the element on its line.
        Pattern p = Pattern.compile(pattern);

        // create the matcher
        Matcher m = p.matcher(content);

        // we will construct the new string here
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            // The replacement is parsed and pretty-printed again for every match, so each copy
            // gets its own indent.
            Document snippet = Jsoup.parse(replacement);
            
            // use the jsoup pretty-print: this doesn't affect the <pre> content
            // and applies 4-space indentation to everything else
            snippet.outputSettings().indentAmount(4);

            // use the captured indent spaces
            String indent = "";

            // The indent group is always prepended, so group 1 exists even when the caller's
            // pattern has no groups.
            if (m.groupCount() > 0)
                indent = m.group(1);

            // The indent is part of the match and is consumed by it, so it is put back on the
            // first line. Each newline then gets the same indent. With indent "  " and html "<a>\n
            // <b></b>\n</a>", every line gains two leading spaces. quoteReplacement keeps $ and \
            // in the markup literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(snippet.body().html()
                    // apply indent to the beginning
                    .replaceAll("^", indent)
                    // apply indent to carriage returns
                    .replaceAll("\n", "\n" + indent)));
        }

        // Copies the text after the last match. With no match, the content is returned unchanged.
        m.appendTail(sb);

        return sb.toString();
    }

    protected String read(String... path) {
        FileHandle file = fileService.read(path);
        return file.getContents();
    }

    protected void write(String contents, String... path) {
        // Contents are always written as UTF-8 bytes.
        InputStream content = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
        fileService.write(content, path);
    }

    public Parameters getParameters() {
        return parameters;
    }

}
