/*
 * Gives the settings map a getter and a setter for its id entry; both use the one key constant, so
 * they always agree.
 */
package renretia.editor.model;

import renretia.model.DataObject;

/**
 * The settings of a platform, as read from and written to its config node: each setting is an
 * entry of the map, and the id, the dotted path of the node (e.g. "platforms.solr"), is kept
 * under the key "id".
 */
public class PlatformConfiguration extends DataObject {

    public static final String ID = "id";

    public String getId() {
        return getAsString(ID);
    }

    public void setId(String id) {
        put(ID, id);
    }
}
