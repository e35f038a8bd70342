package renretia.model.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import renretia.model.Query;
import renretia.model.Value;

/**
 * A message carrying a suggested Query and whether that suggestion was applied automatically,
 * bound to XML as a "suggestion" element with an "auto-corrected" attribute. The nested adapter
 * writes a query as its Value alone and, when reading, wraps the Value in a new Query, so no other
 * Query state survives a round trip through XML.
 */
@XmlRootElement(name = "suggestion")
@XmlAccessorType(XmlAccessType.FIELD)
public class QuerySuggestion<T> extends Message<T> {

    @XmlJavaTypeAdapter(JaxbAdapter.class)
    private Query query;

    /**
     * Being a primitive, it defaults to false when never set.
     */
    @XmlAttribute(name = "auto-corrected")
    private boolean autoCorrected;

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public boolean isAutoCorrected() {
        return autoCorrected;
    }

    public void setAutoCorrected(boolean autoCorrected) {
        this.autoCorrected = autoCorrected;
    }

    public static class JaxbAdapter extends XmlAdapter<Value, Query> {

        @Override
        public Query unmarshal(Value value) throws Exception {
            Query q = new Query();
            q.setValue(value);
            return q;
        }

        @Override
        public Value marshal(Query query) throws Exception {
            return query.getValue();
        }
    }
}
