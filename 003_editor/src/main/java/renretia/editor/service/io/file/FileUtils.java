/*
 * Returns a file name's extension in lower case, or an empty string.
 */
package renretia.editor.service.io.file;

public class FileUtils {

    public static String getSuffix(String fileName) {
        String suffix = "";
        // A dot at the start or the end, as in .htaccess, gives no suffix.
        if (fileName != null && fileName.lastIndexOf(".") > 0) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex < fileName.length() - 1) {
                suffix = fileName.substring(dotIndex + 1);
            }
        }
        return suffix.toLowerCase();
    }
}
