/*
 * Renders a search response's facets as a ul list. prepare picks the facets: all of them, or those
 * named in facetNames, which can also carry display names. It passes each facet with at least one
 * filter to render, along with position flags, and html draws an item through a fresh FacetTag.
 * The facetRendered flag is shared with nested FacetTags: it is cleared before each facet and set
 * when a FacetTag opens, so each item is drawn at most once. After the loop, the query and the
 * chosen facets go to an enclosing FacetListFormTag, if there is one.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import renretia.model.Facet;
import renretia.model.Query;
import renretia.model.Response;
import renretia.ui.jsp.util.Functions;
import renretia.util.AttributeUtils;

public class FacetListTag extends AbstractListTag<FacetListTag.ItemDTO> {

    public static final String FACET = "facet";
    public static final String RESPONSE = "response";
    public static final String EVEN = "even";
    public static final String FIRST = "first";
    public static final String LAST = "last";

    private Response response;
    private Query query;
    private String facetNames;
    private int maxCharacters = 0;
    /**
     * Set only when the direct parent is a FacetListFormTag; prepare hands it the query and facets
     * once every item is done.
     */
    private FacetListFormTag facetListFormTag;
    private FilterFormBuilder.SelectType selectType = FilterFormBuilder.SelectType.CLICK;

    private String format;
    private String action;

    private boolean facetRendered;

    public FacetListTag() {

        super("facet-list", FacetListTag.class);

        setStyle("advanced");
    }

    @Override
    public void setParent(JspTag parent) {
        super.setParent(parent);
        if (parent != null && parent instanceof FacetListFormTag) {
            facetListFormTag = (FacetListFormTag) parent;
        }
    }

    /**
     * A response with a facet map is required, which prepare relies on when it reads
     * response.getFacets().
     */
    @Override
    public boolean shouldRender() {
        return ((response != null) && (response.getFacets() != null));
    }

    @Override
    public void open() throws JspException, IOException {
        container = ul(cls(getCssClassAggregator().getAggregated()));
    }

    @Override
    public void prepare(Writer writer) throws JspException, IOException {

        List<Facet> facetsToOutput;
        Map<String, String> displayNames = null;

        // With no names, every facet of the response is listed. With names, the list follows
        // facetNames, and the same string is parsed as comma-separated key=value pairs of display
        // names.
        if (facetNames == null) {
            facetsToOutput = new ArrayList<Facet>(response.getFacets().values());
        } else {
            facetsToOutput = new AttributeUtils<Facet>().namedListFromCollection(facetNames, response.getFacets());
            displayNames = Functions.parseKeyValuePairs(facetNames, ",", "=");
        }

        Iterator<Facet> facetIterator = facetsToOutput.iterator();
        int numberOfFacetsToOutput = facetsToOutput.size();
        int position = 0;

        // Facets without filters are not rendered, so they are taken off the total before the
        // first is rendered and the last rendered facet is the one flagged last.
        for (Facet facet : facetsToOutput) {
            if (facet.getFilters().size() == 0) {
                numberOfFacetsToOutput--;
            }
        }

        while (facetIterator.hasNext()) {
            Facet facet = facetIterator.next();

            // A mapped name replaces the display name only when it differs from the id ignoring
            // case, so mapping color to COLOR leaves it as it was. The facet object from the
            // response is changed in place.
            if (displayNames != null && displayNames.containsKey(facet.getId()) && !displayNames.get(facet.getId()).equalsIgnoreCase(facet.getId()) ) {
                facet.setDisplayName(displayNames.get(facet.getId()));
            }

            // Cleared for every facet so one FacetTag drawn for this item passes shouldRender;
            // FacetTag.open sets it again.
            facetRendered = false;

            if (facet.getFilters().size() > 0) {
                // Position counts only facets that have filters, out of the total of those.
                // Example: A (3 filters), B (0), C (2) gives a total of 2 and A position 1 and
                // first. C gets position 2, so it is even and last.
                position++;
                render(
                        writer,
                        new FacetListTag.ItemDTO(
                                facet,
                                query,
                                (position % 2 == 0),
                                (position == 1),
                                (position == numberOfFacetsToOutput)));
            }
        }

        // The form tag gets the full chosen list, including facets with no filters that were never
        // rendered.
        if (facetListFormTag != null) {
            facetListFormTag.setQuery(query);
            facetListFormTag.setFacets(facetsToOutput);
        }

    }

    @Override
    public void html(Writer writer, FacetListTag.ItemDTO item) throws JspException, IOException {
        // The facet and query come from the item, and the display settings come from this list.
        FacetTag tag = new FacetTag();
        tag.setResponse(response);
        tag.setFacet(item.facet);
        tag.setQuery(item.query);
        tag.setMaxCharacters(maxCharacters);
        tag.setSelectType(selectType);
        tag.setFormat(format);
        tag.setAction(action);

        tag.invokeFrom(this);
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    /**
     * A query is adopted from the response only if none is set yet. A query set before setResponse
     * is kept, and a later setQuery still replaces the adopted one.
     */
    public void setResponse(Response response) {
        this.response = response;

        if ((query == null) && (response != null) && (response.getQuery() != null)) {
            query = response.getQuery();
        }
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public void setFacetNames(String facetNames) {
        this.facetNames = facetNames;
    }

    public boolean isFacetRendered() {
        return facetRendered;
    }

    public void setFacetRendered(boolean facetRendered) {
        this.facetRendered = facetRendered;
    }

    public FilterFormBuilder.SelectType getSelectType() {
        return selectType;
    }

    public void setSelectType(FilterFormBuilder.SelectType selectType) {
        this.selectType = selectType;
    }
    
    public void setFormat(String format) {
    	this.format = format;
    }
    
    public void setAction(String action) {
    	this.action = action;
    }

    public FacetListFormTag getFacetListFormTag() {
        return facetListFormTag;
    }

    /**
     * Per-facet values handed to render; the annotated fields are body variables, with the query
     * named facetQuery.
     */
    public static class ItemDTO {

        @BodyVariable
        protected Facet facet;

        @BodyVariable(var = "facetQuery")
        protected Query query;

        @BodyVariable
        protected boolean even;

        @BodyVariable
        protected boolean first;

        @BodyVariable
        protected boolean last;

        public ItemDTO(Facet facet, Query query, boolean even, boolean first, boolean last) {
            this.facet = facet;
            this.query = query;
            this.even = even;
            this.first = first;
            this.last = last;
        }
    }

}
