package renretia.editor.content.config;

import renretia.editor.content.Analyser;

/**
 * Analyser over config handles, so config services can hold typed analysers.
 */
public interface ConfigAnalyser extends Analyser<ConfigHandle> {
}
