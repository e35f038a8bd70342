package renretia.editor.content.file.analysis.config;

import renretia.editor.content.file.FileAnalyser;
import renretia.editor.content.file.FileHandle;

public class PlatformAnalyser implements FileAnalyser {

    @Override
    public void process(FileHandle handle) {
        if (!handle.getPath().startsWith("platforms/")) {
            return;
        }
        // "platforms/search/main.conf" becomes "platforms.search.main". Every ".conf" is removed,
        // not only a trailing one.
        handle.addFact("platform-endpoint", handle.getPath().replaceAll("\\.conf", "").replaceAll("/", "."));
    }
}
