/*
 * Contract for turning Content into engine documents, one at a time with map or many at once with
 * mapBatch, both given the target platform.
 */
package renretia.platform;

import java.util.List;

import renretia.model.Content;

/**
 * Maps content items onto the documents a search engine indexes.
 *
 * @param <T> the engine's document type
 */
public interface ContentAdapter<T> {

    T map(Platform platform, Content content);

    /**
     * @return one document per content item, in the order given
     */
    List<T> mapBatch(Platform platform, Content... content);

}
