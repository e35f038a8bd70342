package renretia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a document into a tree of labelled nodes: maps keyed by label, lists for repeated labels,
 * and leaf values.
 */
public interface LabelledTreeParser {

    /**
     * @param input the document, read to its end but not closed
     * @return the tree: a Map (or a List) of nodes, or a leaf value
     */
    Object parse(InputStream input) throws IOException;
}
