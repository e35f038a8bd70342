package renretia.processor;

import java.util.List;

import renretia.model.Content;

/**
 * A processor of the content items, run before they are stored or updated.
 */
public abstract class ContentProcessor extends AbstractProcessor<List<Content>> {
}
