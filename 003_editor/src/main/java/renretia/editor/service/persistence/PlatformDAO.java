package renretia.editor.service.persistence;

import renretia.editor.model.PlatformConfiguration;

/**
 * DAO for CRUD operations on Renretia Platform configuration settings
 *
 */
public interface PlatformDAO extends BasicDAO<PlatformConfiguration> {
}
