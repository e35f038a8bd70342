/*
 * Keeps one WatchService for all registered roots, and a map from each folder's WatchKey to that
 * folder, filled by registerConfig and by new folders found while watching. After registration,
 * start runs a daemon loop that takes signalled keys, turns each raw entry event into an added,
 * modified or deleted event and posts it on the bus. destroy ends the loop by closing the service
 * and interrupting the thread. Folders can be registered before or after start, since the map is
 * concurrent.
 */
package renretia.conf.reload;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.ConfigurationAdded;
import renretia.conf.event.ConfigurationDeleted;
import renretia.conf.event.ConfigurationEvent;
import renretia.conf.event.ConfigurationModified;
import renretia.fig.util.FileUtils;

/**
 * Watches configuration folders, and the folders below them, for files and folders being added,
 * modified or deleted, and posts a {@link ConfigurationEvent} for each on the event bus. Folders
 * added later are watched too.
 */
public class ConfigurationWatcher {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationWatcher.class);

    private final EventBus eventBus;

    private final WatchService watchService;

    /**
     * Maps each key back to its folder, since watch events only name the entry relative to the
     * registered folder; written from the caller's thread and from the watcher thread.
     */
    private final Map<WatchKey, Path> folders = new ConcurrentHashMap<>();

    /**
     * Set only by start; stays null until then, which destroy checks for.
     */
    private Thread watcher;

    public ConfigurationWatcher(EventBus eventBus) throws IOException {
        this.eventBus = eventBus;
        // Uses the default file system, so only folders on it can be registered.
        this.watchService = FileSystems.getDefault().newWatchService();
    }

    /**
     * Watches the configuration at the given location (a class path location or a file path, as
     * for {@link FileUtils#getResourceAsFile(String)}) and every folder below it.
     */
    public void registerConfig(String path) throws IOException {
        // Resolved the same way PropertiesLoader resolves its location, so passing the same string
        // watches the folder the Fig reads from.
        File root = FileUtils.getResourceAsFile(path);
        if (!root.isDirectory()) {
            // A plain file is refused, since a WatchService only watches folders.
            throw new IOException("No configuration folder at " + path);
        }
        register(root.toPath());
    }

    private void register(Path root) throws IOException {
        // Walks the tree and registers each folder before its contents, the root included; files
        // are not registered, their changes arrive through the folder holding them.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path folder, BasicFileAttributes attributes) throws IOException {
                // A subfolder being created or deleted is reported by its parent as well, which is
                // how handle learns to register new ones.
                WatchKey key = folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                folders.put(key, folder);
                logger.debug("Watching {}", folder);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Starts watching, on a thread of its own.
     */
    public void start() {
        watcher = new Thread(this::watch, "configuration-watcher");
        // A daemon thread does not keep the JVM running, so the application can exit without
        // calling destroy.
        watcher.setDaemon(true);
        watcher.start();
    }

    private void watch() {
        try {
            while (true) {
                // Blocks until some registered folder has pending events; closing the service or
                // interrupting the thread ends the wait with the exceptions caught below.
                WatchKey key = watchService.take();
                Path folder = folders.get(key);
                if (folder != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // OVERFLOW means the platform dropped events for this folder; nothing is
                        // posted for them, so subscribers are not told of those changes.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            logger.warn("Configuration changes in {} were lost", folder);
                            continue;
                        }
                        // The context of an entry event is the entry's name relative to folder,
                        // e.g. app.conf, not a full path.
                        handle(folder, event.kind(), (Path) event.context());
                    }
                }
                // A key that is no longer valid belongs to a folder that was deleted.
                if (!key.reset()) {
                    // Dropping the dead key keeps the map to folders still watched; resetting a
                    // valid key is what lets it signal again.
                    folders.remove(key);
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException ex) {
            // Either exception leaves the loop and ends the thread.
            logger.debug("Configuration watcher stopped");
        }
    }

    private void handle(Path folder, WatchEvent.Kind<?> kind, Path name) {
        // The full path serves only to test for a folder and for logging; the event carries folder
        // and name apart.
        Path path = folder.resolve(name);
        ConfigurationEvent configurationEvent;
        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            // For a new folder, everything already under it is registered too, so later changes
            // inside it are posted.
            if (Files.isDirectory(path)) {
                try {
                    register(path);
                } catch (IOException ex) {
                    // A failed registration is only logged; the added event is still posted.
                    logger.error("Unable to watch {}", path, ex);
                }
            }
            // The Config argument is null, since ConfigurationAdded ignores it.
            configurationEvent = new ConfigurationAdded(folder, name.toString(), null);
        } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
            configurationEvent = new ConfigurationModified(folder, name.toString(), null);
        } else {
            // Only the three entry kinds were registered and OVERFLOW is skipped in watch, so this
            // branch is ENTRY_DELETE.
            configurationEvent = new ConfigurationDeleted(folder, name.toString());
        }
        logger.debug("{} {}", configurationEvent.getClass().getSimpleName(), path);
        // Posting happens on the watcher thread; where subscribers run synchronously, as on a
        // plain EventBus, the next key waits until they return.
        eventBus.post(configurationEvent);
    }

    /**
     * Stops watching.
     */
    public void destroy() {
        try {
            // Closing makes a blocked take throw ClosedWatchServiceException, ending the loop; the
            // interrupt is sent as well.
            watchService.close();
        } catch (IOException ex) {
            logger.warn("Unable to close the configuration watcher", ex);
        }
        // Null when start was never called; the service is still closed.
        if (watcher != null) {
            watcher.interrupt();
        }
    }
}
