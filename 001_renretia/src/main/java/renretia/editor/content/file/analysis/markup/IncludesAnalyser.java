package renretia.editor.content.file.analysis.markup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renretia.editor.content.file.FileAnalyser;
import renretia.editor.content.file.FileHandle;
import renretia.model.Field;
import renretia.model.Result;

/**
 * Spots layout includes in an HTML markup and extracts references to
 * the nested files.
 *
 */
public class IncludesAnalyser implements FileAnalyser {

	private static final Pattern PATTERN_INCLUDE =
			Pattern.compile("\\<layout\\:include(.*)\\</layout\\:include\\>");

	private static final Pattern PATTERN_ATTRIBUTE_FILE = Pattern.compile("file=\"([^\"]+)\"");

	@Override
	public void process(FileHandle handle) {

		// Only files with an "html" suffix are analysed, in any letter case.
		if (handle!=null && handle.getContents()!=null && handle.getSuffix().equalsIgnoreCase("html")) {
			List<Result> results = parse(handle.getContents());
			// The "includes" fact is added only when at least one include was resolved.
			if (results!=null && results.size()>0) {
				handle.addFact("includes", results);
			}
		}
	}

	public static List<Result> parse(String markup) {
		List<Result> results = new ArrayList<Result>();

		if (markup!=null) {
			// "." does not match line breaks, so an include tag is found only if it opens and
			// closes on one line.
			Matcher m = PATTERN_INCLUDE.matcher(markup);

			while (m.find()==true) {
				String body = m.group(1);
				Matcher fileMatcher = PATTERN_ATTRIBUTE_FILE.matcher(body);

				// Includes without a file attribute cannot be resolved and are skipped
				if (fileMatcher.find()) {
					String file = fileMatcher.group(1);
					Result result = new Result();

					String name = file;
					// name is the last path segment: "layouts/header.html" gives "header.html". A
					// value with only a leading slash or a trailing slash is kept whole, because
					// lastIndexOf is then 0 or the suffix check fails.
					if (name.lastIndexOf("/")>0 && name.endsWith("/")==false) {
						name = name.substring(name.lastIndexOf("/")+1);
					}

					result.addField(new Field<String>("name", name));
					result.addField(new Field<String>("path", file));
					results.add(result);
				}
			}
		}
		return results;
	}
}
