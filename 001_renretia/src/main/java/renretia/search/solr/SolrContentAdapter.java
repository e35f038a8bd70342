/*
 * Converts content items into Solr input documents, one value at a time. An optional function
 * transforms each actual value first. The single-item map uses the identity, and mapBatch applies
 * one given transformation to every item, keeping their order.
 */
package renretia.search.solr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.solr.common.SolrInputDocument;

import renretia.model.Content;
import renretia.model.Field;
import renretia.model.Value;
import renretia.platform.AbstractContentAdapter;
import renretia.platform.Platform;

public class SolrContentAdapter extends AbstractContentAdapter<SolrInputDocument> {

    @Override
    public SolrInputDocument map(Platform platform, Content content) {
        return map(platform, content, Function.identity());
    }

    public List<SolrInputDocument> mapBatch(Platform platform, Function<Object, Object> valueTransformation, Content... contentItems) {
        List<SolrInputDocument> mappedItems = new ArrayList<>(contentItems.length);
        for (Content content : contentItems) {
            mappedItems.add(map(platform, content, valueTransformation));
        }
        return mappedItems;
    }

    public SolrInputDocument map(Platform platform, Content content, Function<Object, Object> valueTransformation) {

        SolrInputDocument doc = new SolrInputDocument();

        // Map field values
        for (Field<Serializable> field : content.getFields().values()) {
            // Each value is added separately under the field name, so a field with values a and b
            // becomes a two-valued Solr field.
            for (Value value : field.getValues()) {
                // TODO: need to account for multi-value objects here
                doc.addField(field.getName(), valueTransformation.apply(value.getActual()));
            }
        }

        // Always add id field
        if (doc.getField("id") == null) {
            // A content field named id takes precedence, and content.getId() is used only when no
            // such field was mapped.
            doc.addField("id", content.getId());
        }

        return doc;
    }
}
