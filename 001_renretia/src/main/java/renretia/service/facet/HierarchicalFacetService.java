/*
 * Declares the one-level lookup of a hierarchical facet that subclasses implement. It also offers
 * a shared helper that turns the facet name used by pages into the platform's own field before a
 * subclass queries the platform.
 */
package renretia.service.facet;

import java.util.List;

import renretia.model.FacetFilter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.util.alias.AliasParameterMapper;

/**
 * Lists the nodes of a hierarchical facet one level at a time, so a tree can be opened node by
 * node.
 */
public abstract class HierarchicalFacetService extends Parameters {

    /**
     * @param query     the current search, whose results the counts are taken over
     * @param facetName the facet, by the name the pages use (an alias of the platform's field
     *                  when the platform has aliases)
     * @param path      the node whose children to list, e.g. "1/a/b"; "0/" for the top level
     * @return the children, each with the last segment of its path as display
     */
    public abstract List<FacetFilter> children(Query query, String facetName, String path);

    /**
     * @return the platform's own field for the facet name, through the platform's "aliases"
     * parameter; the name itself when it is no alias
     */
    public String translateFacetName(String aliasedFacetName, Platform platform) {
        // A new mapper is built on each call, and FROM_ALIASED is the direction that goes from the
        // page-side name to the platform's field.
        return new AliasParameterMapper(platform, AliasParameterMapper.Direction.FROM_ALIASED).map(aliasedFacetName);
    }
}
