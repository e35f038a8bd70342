/*
 * Turns an XML document into nested maps, lists and leaf values. parse sets up a DOM parser that
 * rejects DOCTYPE declarations and reads the whole document. node then walks the child elements
 * recursively, building each key and each path. add gathers repeated keys into lists, and wrap
 * gets the chance to replace each leaf.
 */
package renretia.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML into a tree of maps. The tree is the content of the root element:
 * <ul>
 * <li>an element with child elements becomes a map of its children;</li>
 * <li>a child is keyed by its tag, or, when it carries a "name" attribute, grouped under
 * "tag$$name" in a map keyed by that name, e.g. {@code <lst name="suggest">} is found at
 * {@code get("lst$$name").get("suggest")};</li>
 * <li>children with the same key become a list, in document order;</li>
 * <li>an element without child elements is a leaf: its text, passed through {@link #wrap}.</li>
 * </ul>
 * Attributes other than "name" are not read. The path of a node joins the labels (name or tag)
 * from below the root with ".".
 */
public class XMLParser implements LabelledTreeParser {

    private static final Logger logger = LoggerFactory.getLogger(XMLParser.class);

    public static final String NAME_ATTRIBUTE = "name";
    public static final String NAMED_SUFFIX = "$$" + NAME_ATTRIBUTE;
    public static final String SEPARATOR = ".";

    @Override
    public Object parse(final InputStream input) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Documents come from other servers: no DTDs, so no external entities either
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(input).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unable to parse the XML document", e);
        }
        logger.trace("Parsing XML document <{}>", root.getTagName());
        // The root gets an empty path, so the paths of its children start below it. A root with no
        // child elements is returned as its wrapped text.
        return node(root, "", root.getTagName());
    }

    private Object node(final Element element, final String path, final String label) {
        Map<String, Object> children = new LinkedHashMap<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                // Under the DOM standard, getAttribute returns "" when the attribute is absent, so
                // an empty name also counts as unnamed.
                String name = e.getAttribute(NAME_ATTRIBUTE);
                if (name.isEmpty()) {
                    add(children, e.getTagName(), node(e, path(path, e.getTagName()), e.getTagName()));
                } else {
                    // For example, <lst name="a"/><lst name="b"/> gives {"lst$$name": {"a": …,
                    // "b": …}}, with the paths "a" and "b" and without the tag in them.
                    Map<String, Object> named = (Map<String, Object>) children.computeIfAbsent(e.getTagName() + NAMED_SUFFIX, k -> new LinkedHashMap<>());
                    add(named, name, node(e, path(path, name), name));
                }
            }
        }
        // Text and other non-element nodes are skipped while children are gathered. An element
        // with any child element is therefore never a leaf, and its own text is lost.
        if (children.isEmpty()) {
            // The text content of an element with no child elements is its own text, with CDATA
            // included; it is "" when the element is empty.
            return wrap(path, label, element.getTextContent());
        }
        return children;
    }

    private static String path(final String path, final String label) {
        return path.isEmpty() ? label : path + SEPARATOR + label;
    }

    /**
     * A second value under a key turns the entry into a list.
     */
    private static void add(final Map<String, Object> map, final String key, final Object value) {
        // The first value is stored as it is, and a second one turns the entry into [first,
        // second]. If the stored value is already a List, the new value is simply appended to it.
        if (!map.containsKey(key)) {
            map.put(key, value);
        } else if (map.get(key) instanceof List) {
            ((List<Object>) map.get(key)).add(value);
        } else {
            List<Object> values = new ArrayList<>();
            values.add(map.get(key));
            values.add(value);
            map.put(key, values);
        }
    }

    /**
     * Override to turn a leaf value into another object, e.g. a field.
     *
     * @param path  the full path of the leaf
     * @param name  the name of the leaf
     * @param value the text of the leaf
     * @return the value to put in the tree
     */
    protected Object wrap(final String path, final String name, final Object value) {
        return value;
    }
}
