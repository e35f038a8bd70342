/*
 * Rewrites scripts/app.js so every "Application"; literal holds the application_name parameter.
 * Backslashes are escaped first, then quotes, so the name stays a valid double-quoted string: for
 * example, a"b becomes "a\"b";.
 */
package renretia.app.inspection.service;

import java.util.regex.Matcher;

public class AppJsModifier extends FileModifier {

    public final static String[] FILE_PATH = new String[] { "scripts", "app.js" };

    @Override
    public void change() {
        String appName = getParameters().getParameterStringValue("application_name");
        String js = read(FILE_PATH);

        // update app name, escaped for the script's string literal
        js = js.replaceAll("\"Application\";", Matcher.quoteReplacement(String.format("\"%s\";", appName.replace("\\", "\\\\").replace("\"", "\\\""))));

        write(js, FILE_PATH);
    }
}
