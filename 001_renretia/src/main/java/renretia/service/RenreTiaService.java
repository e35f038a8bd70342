package renretia.service;

/**
 * Marks a configurable service of the framework, such as a suggestion or feed service.
 */
public interface RenreTiaService {
}
