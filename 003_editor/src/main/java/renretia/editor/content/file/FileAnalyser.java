package renretia.editor.content.file;

import renretia.editor.content.Analyser;

/**
 * Analyser over file handles; the markup and platform analysers implement it.
 */
public interface FileAnalyser extends Analyser<FileHandle> {
}
