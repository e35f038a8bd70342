/*
 * Turns a JSON document into plain Java maps and lists. The nodes are walked recursively, and a
 * dotted path and a member name are tracked along the way. Only scalar leaves go through wrap, so
 * a subclass can replace leaves without handling objects or arrays itself.
 */
package renretia.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into a tree of maps (objects, in member order) and lists (arrays). Each scalar is a
 * leaf (a String, Number or Boolean, or null), passed through {@link #wrap}. The path of a node
 * joins the member names from the top with the separator (default "."); the items of an array
 * share the array's path and name.
 */
public class JsonParser implements LabelledTreeParser {

    public static final String DEFAULT_SEPARATOR = ".";

    /**
     * The mapper is static and shared by all instances; it is used here only through readTree.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String separator;

    public JsonParser() {
        this(DEFAULT_SEPARATOR);
    }

    public JsonParser(final String separator) {
        this.separator = separator;
    }

    @Override
    public Object parse(final InputStream input) throws IOException {
        // The root has an empty path and an empty name, so a top-level scalar is wrapped with ("",
        // "").
        return node(mapper.readTree(input), "", "");
    }

    private Object node(final JsonNode node, final String path, final String name) {
        if (node.isObject()) {
            Map<String, Object> members = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> member = it.next();
                // For example, {"a":{"b":1}} with "." gives the path "a" and then "a.b". A
                // top-level member has no leading separator.
                String memberPath = path.isEmpty() ? member.getKey() : path + separator + member.getKey();
                members.put(member.getKey(), node(member.getValue(), memberPath, member.getKey()));
            }
            return members;
        }
        if (node.isArray()) {
            List<Object> items = new ArrayList<>();
            for (JsonNode item : node) {
                // Array items inherit the array's path and name, so in {"tags":["x","y"]} both
                // leaves are wrapped with ("tags", "tags").
                items.add(node(item, path, name));
            }
            return items;
        }
        // JSON null, and a missing node, become a null value but are still wrapped. Numbers keep
        // their Jackson numeric type, and any other scalar becomes its text.
        Object value = null;
        if (node.isNumber()) {
            value = node.numberValue();
        } else if (node.isBoolean()) {
            value = node.booleanValue();
        } else if (!node.isNull() && !node.isMissingNode()) {
            value = node.asText();
        }
        return wrap(path, name, value);
    }

    /**
     * Override to turn a leaf value into another object, e.g. a field.
     *
     * @param path  the full path of the leaf
     * @param name  the name of the leaf
     * @param value the scalar, or null
     * @return the value to put in the tree
     */
    protected Object wrap(final String path, final String name, final Object value) {
        return value;
    }
}
