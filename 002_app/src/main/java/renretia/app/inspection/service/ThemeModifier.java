/*
 * Replaces the whole theme.less file with a single @color-primary declaration set to the color
 * parameter, for example @color-primary: #336699;.
 */
package renretia.app.inspection.service;

public class ThemeModifier extends FileModifier {

    public final static String[] FILE_PATH = new String[] { "styles", "includes", "theme.less" };

    @Override
    public void change() {
        String color = getParameters().getParameterStringValue("color");
        write(String.format("@color-primary: %s;", color), FILE_PATH);
    }
}
