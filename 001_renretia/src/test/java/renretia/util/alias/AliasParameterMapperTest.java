/*
 * Checks alias mapping in both directions, built from the Platform.ALIASES parameter, a
 * comma-separated list of alias=name pairs. In the FROM_ALIASED direction an alias maps to its
 * platform field name, and a name with no alias comes back as given. In the TO_ALIASED direction a
 * whole Response is rewritten back to aliases. That covers result fields, the fields of related
 * results, facet id and field, and facet filters down to their related filters.
 */
package renretia.util.alias;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.Parameters;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.platform.Platform;

public class AliasParameterMapperTest {

    @Test
    public void aliasesMapToPlatformNamesAndResponsesMapBack() {
        Parameters platform = new Parameters();
        // The space after the comma is not part of the second alias, since "author" is found
        // below.
        platform.setParameterValue(Platform.ALIASES, "title=dc_title_t, author=creator_s");

        AliasMapper fromAliased = new AliasParameterMapper(platform, AliasParameterMapper.Direction.FROM_ALIASED);
        assertEquals("creator_s", fromAliased.map("author"));
        // "id" has no alias, so it passes through unchanged instead of failing or mapping to null.
        assertEquals("id", fromAliased.map("id"));

        Result result = new Result();
        result.addField(new Field<>("id", "1"));
        result.addField(new Field<>("dc_title_t", "A title"));
        Result related = new Result();
        related.addField(new Field<>("creator_s", "Smith"));
        result.addRelated(related);

        Facet facet = new Facet();
        facet.setId("creator_s");
        facet.setField("creator_s");
        FacetFilter<String> filter = new FacetFilter<>();
        filter.setField("creator_s");
        filter.setValue(new Value<>("Smith"));
        FacetFilter<String> child = new FacetFilter<>();
        child.setField("dc_title_t");
        child.setValue(new Value<>("A title"));
        filter.addRelatedFilter(child);
        facet.addFilter(filter);

        Response response = new Response();
        response.addResult(result);
        response.addFacet(facet);

        // The assertions below read the result, facet and filters built above, not objects taken
        // from the returned response, so the mapper renames them in place.
        response = new AliasParameterMapper(platform, AliasParameterMapper.Direction.TO_ALIASED).map(response);

        // Field order is kept, and each field carries its new name.
        assertEquals("[id, title]", new ArrayList<>(result.getFields().keySet()).toString());
        assertEquals("title", result.getFields().get("title").getName());
        assertEquals("author", related.getFields().get("author").getName());

        // The facet is found under its new id, so the response's facet lookup follows the rename
        // as well.
        assertEquals(facet, response.getFacet("author"));
        assertEquals("author", facet.getId());
        assertEquals("author", facet.getField());
        assertEquals("author", filter.getField());
        assertEquals("title", child.getField());
    }
}
