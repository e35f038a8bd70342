/*
 * Mirrors changes to configuration files under a project's source roots into the application
 * config directory, then reloads the fig. Each event path becomes a target by taking the part
 * after its conf directory and appending it to that directory. The event type then decides whether
 * to copy, create or delete, and any failure is logged and skips the reload.
 */
package renretia.conf.event;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.util.FileUtils;
import renretia.util.FigUtils;

public class LocalDevelopmentConfigurationChangedSubscriber extends AbstractConfigurationChangedSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(LocalDevelopmentConfigurationChangedSubscriber.class);

    /**
     * Built with the platform separator, so the substring check in isConfigPath matches paths
     * joined with File.separator.
     */
    private static final String APPLICATION_CONFIG_SRC_ROOT = Paths.get("src", "main", "resources").toString();
    private static final String PROFILE_CONFIG_SRC_ROOT = Paths.get("src", "main", "profiles").toString();

    @Inject
    public LocalDevelopmentConfigurationChangedSubscriber(EventBus eventBus, Fig fig) {
        super(eventBus, fig);
    }

    @Subscribe
    public void configChanged(ConfigurationEvent event) {
        logger.debug("Received event {}", event);
        String sourceConfig = event.getConfigRoot() + File.separator + event.getConfigName();

        try {

            // The source must contain a conf directory segment, and only the text after its first
            // occurrence (up to any second one) is appended. For example,
            // .../resources/conf/a/b.conf maps to <application config>/a/b.conf. Without that
            // segment the index is out of range and the catch logs it.
            String targetConfig = FileUtils.getResourceAsFile(FigUtils.getApplicationConfig()) + File.separator +
                    sourceConfig.split(Pattern.quote(File.separator + "conf" + File.separator))[1];

            // Accounting for potential concatenation of dot delimited terms
            if (sourceConfig.endsWith(".conf") && sourceConfig.split("\\.").length > 2) {
                // Only .conf names with more than one dot before the suffix, such as x.y.conf, go
                // through this path.
                targetConfig = handleDotConcatenation(sourceConfig, targetConfig);
            }

            Path pathToSourceConfig = Paths.get(sourceConfig);
            Path pathToTargetConfig = Paths.get(targetConfig);

            logger.debug("Path to source config : {}", pathToSourceConfig);
            logger.debug("Path to target config : {}", targetConfig);

            logger.debug("Configuration change event received: {} on {}", event.getClass(), targetConfig);

            if (event instanceof ConfigurationAdded) {

                if (targetConfig.endsWith(".conf")) {
                    File targetParent = pathToTargetConfig.toFile().getParentFile();
                    // mkdirs returns false when the parent already exists, so isDirectory lets the
                    // copy run in that case too.
                    if (isConfigPath(sourceConfig) && (targetParent.mkdirs() || targetParent.isDirectory())) {
                        Files.copy(pathToSourceConfig.toAbsolutePath(), pathToTargetConfig, StandardCopyOption.REPLACE_EXISTING);
                        logger.debug("Created {}", pathToSourceConfig);
                    }
                } else {
                    // Additions without the .conf suffix are treated as directories;
                    // createDirectory makes only the last level, so its parent must already exist.
                    if (!pathToTargetConfig.toFile().exists() && isConfigPath(sourceConfig)) {
                        Files.createDirectory(pathToTargetConfig);
                    }
                }

            } else if (event instanceof ConfigurationModified) {

                // Only file modifications are copied; changes reported for directories are
                // ignored.
                if (targetConfig.endsWith(".conf") && isConfigPath(sourceConfig)) {
                    Files.copy(pathToSourceConfig.toAbsolutePath(), pathToTargetConfig, StandardCopyOption.REPLACE_EXISTING);
                    logger.debug("Updated {}", pathToSourceConfig);
                }
            } else if (event instanceof ConfigurationDeleted) {
                if (targetConfig.endsWith(".conf")) { // individual .conf files are a single config, just delete it.
                    if (isConfigPath(sourceConfig)) {
                        Files.delete(pathToTargetConfig);
                        // Removes parent directories left empty by the deletion.
                        deleteEmptyParentDirectory(pathToTargetConfig.toFile());
                    }
                } else { // directories are a collection, all within which will need to be removed.
                    if (isConfigPath(sourceConfig)) {
                        org.apache.commons.io.FileUtils.deleteDirectory(pathToTargetConfig.toFile());
                    }
                }
                logger.debug("Deleted {}", pathToSourceConfig);
            }

            // Reload the fig now the configuration in the target project resources have been updated.
            reloadFig();

        } catch (Throwable th) {
            // Any Throwable, such as a missing source file, is logged here and reloadFig is
            // skipped.
            logger.error("Unable to update configuration {}", sourceConfig, th);
        }
    }

    private String handleDotConcatenation(String sourceConfig, String targetConfig) {
        // Trace for source .../conf/x.y.conf with target /app/conf/x.y.conf: dots not followed by
        // conf become separators, giving /app/conf/x/y.conf. The second-to-last source term y is
        // then inserted before the file name, returning /app/conf/x/y/y.conf.
        targetConfig = targetConfig.replaceAll("\\.(?!conf)", Matcher.quoteReplacement(File.separator));
        String[] sourceConfigTerms = sourceConfig.split("\\.");
        String missingFolder = sourceConfigTerms[sourceConfigTerms.length - 2];
        StringBuilder sb = new StringBuilder(targetConfig);
        sb.insert(sb.lastIndexOf(File.separator) + 1, missingFolder + File.separator);

        return sb.toString();
    }

    private static void deleteEmptyParentDirectory(File file) throws IOException {

        File parentFile = file.getParentFile();

        // Recursion stops at the first non-empty ancestor or at one named conf, so the config root
        // is kept.
        if (parentFile.list().length < 1 && !parentFile.getName().equals("conf")) {
            org.apache.commons.io.FileUtils.deleteDirectory(parentFile);
            deleteEmptyParentDirectory(parentFile);
        }
    }

    private boolean isConfigPath(String path) {
        return (path.contains(APPLICATION_CONFIG_SRC_ROOT) || (path.contains(PROFILE_CONFIG_SRC_ROOT)));
    }
}
