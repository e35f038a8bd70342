package renretia.editor.content;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import renretia.model.Facts;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentHandle {

    protected String contents;
    protected String path;

    protected Facts facts;

    /**
     * Path segments are joined with '/'. Contents start empty rather than null, and each handle
     * gets its own Facts.
     */
    public ContentHandle(String... path) {
        this.path = concatenate(path);
        this.facts = new Facts();
        this.contents = "";
    }

    /**
     * Gets the contents of the content handle
     *
     * @return
     */
    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    /**
     * Gets the path
     *
     * @return
     */
    public String getPath() {
        return path;
    }

    public Facts getFacts() {
        return facts;
    }

    public void setFacts(Facts facts) {
        this.facts = facts;
    }

    public void addFact(String key, Object value) {
        facts.addValue(key, value);
    }

    /**
     * ("conf", "app") gives "conf/app". No leading or trailing slash is added, and no arguments
     * give "".
     */
    private static final String concatenate(String... path) {
        StringBuffer buf = new StringBuffer();
        for (String term : path) {
            if (buf.length() > 0) {
                buf.append('/');
            }
            buf.append(term);
        }
        return buf.toString();
    }
}
