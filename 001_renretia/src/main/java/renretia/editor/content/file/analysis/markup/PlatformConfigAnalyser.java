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
 * Spots Searchable platform configuration in an HTML markup and extracts a
 * reference to the corresponding *.conf file
 *
 */
public class PlatformConfigAnalyser implements FileAnalyser {

	private static final Pattern PATTERN_PLATFORM_CONFIG =
			Pattern.compile("\\<search\\:platform(.*)\\</search\\:platform\\>");

	private static final Pattern PATTERN_ATTRIBUTE_VAR = Pattern.compile("var=\"([^\"]+)\"");
	private static final Pattern PATTERN_ATTRIBUTE_CONF = Pattern.compile("conf=\"([^\"]+)\"");

	@Override
	public void process(FileHandle handle) {

		// Only files with an "html" suffix are analysed, in any letter case.
		if (handle!=null && handle.getContents()!=null && handle.getSuffix().equalsIgnoreCase("html")) {
			List<Result> results = parse(handle.getContents());
			// The "platforms" fact is added only when at least one platform tag has a conf
			// attribute.
			if (results!=null && results.size()>0) {
				handle.addFact("platforms", results);
			}
		}
	}

	public static List<Result> parse(String markup) {
		List<Result> results = new ArrayList<Result>();

		if (markup!=null) {
			// "." does not match line breaks, so a platform tag is found only if it opens and
			// closes on one line.
			Matcher m = PATTERN_PLATFORM_CONFIG.matcher(markup);

			while (m.find()==true) {
				String body = m.group(1);
				Matcher confMatcher = PATTERN_ATTRIBUTE_CONF.matcher(body);

				// Platforms without a conf attribute cannot be resolved and are skipped
				if (confMatcher.find()) {
					String conf = confMatcher.group(1);

					// If the var attribute is absent, the variable name defaults to "platform".
					String var = "platform";
					Matcher varMatcher = PATTERN_ATTRIBUTE_VAR.matcher(body);
					if (varMatcher.find()) {
						var = varMatcher.group(1);
					}

					Result result = new Result();
					result.addField(new Field<String>("var", var));
					result.addField(new Field<String>("conf", conf));
					// Dots become folder separators: conf "platforms.solr.prod" gives path
					// "platforms/solr/prod".
					result.addField(new Field<String>("path", conf.replaceAll("\\.", "/")));
					results.add(result);
				}
			}
		}
		return results;
	}
}
