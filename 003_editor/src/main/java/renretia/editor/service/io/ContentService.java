package renretia.editor.service.io;

import com.google.inject.Inject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.content.Analyser;
import renretia.editor.content.ContentHandle;
import renretia.fig.Config;

/**
 * Base for repository services. It holds the analyser chain built from config and the root that
 * paths resolve against.
 */
public abstract class ContentService<H extends ContentHandle> {

    private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

    public static final String PATH_SEPARATOR = "/";

    protected List<Analyser<H>> analysers;
    protected Config config;

    protected String root;

    @Inject
    public ContentService(Config config) {
        // Read config
        this.config = config;
        // With no "analysers" key the list is empty, because splitting "" yields one blank name
        // that fails to load.
        this.analysers = readAnalyserSequence((config.has("analysers")) ? config.value("analysers").as_string() : "");
    }

    /**
     * Writes a resource to the repository at the specified path
     *
     * @param data
     * @param path
     * @return
     */
    public abstract boolean write(InputStream data, boolean batchMode, String... path);

    /**
     * Writes a resource to the repo
     *
     * @param data the resource data
     * @param path
     * @return true if the resource was written, else false
     */
    public abstract boolean write(InputStream data, String... path);

    /**
     * Attempts to read out representation of the resource at the passed path
     *
     * @param path the path in the repository to read from
     * @return the content handle for the resource
     */
    public abstract H read(String... path);

    private List<Analyser<H>> readAnalyserSequence(String list) {
        // Names are comma separated and not trimmed, and list order is kept. A name that fails to
        // load or construct is dropped and logged only at trace level.
        String[] analyserFQCNs = list.split(",");
        List<Analyser<H>> analysers = new ArrayList<>(analyserFQCNs.length);
        for (String fqcn : analyserFQCNs) {
            try {
                analysers.add((Analyser<H>) Class.forName(fqcn).newInstance());
            } catch (Exception e) {
                logger.trace("Unable to instantiate analyser {}", fqcn);
            }
        }
        return analysers;
    }

    public List<Analyser<H>> getAnalysers() {
        return analysers;
    }

    public void setRoot(String root) {
        this.root = root;
    }

}
