/*
 * Gives every ContentAdapter the same batch behaviour by calling map once per item, one output per
 * input.
 */
package renretia.platform;

import java.util.ArrayList;
import java.util.List;

import renretia.model.Content;

/**
 * Maps a batch by mapping each item in turn; subclasses only map one item.
 */
public abstract class AbstractContentAdapter<T> implements ContentAdapter<T> {

    @Override
    public List<T> mapBatch(Platform platform, Content... content) {
        // Sized to the input; an empty array gives an empty list, and a null item is handed to map
        // as it is.
        List<T> mapped = new ArrayList<T>(content.length);
        for (Content item : content) {
            mapped.add(map(platform, item));
        }
        return mapped;
    }

}
