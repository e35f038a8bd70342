/*
 * Renders one facet as a header followed by a filter list, wrapped in an li inside a FacetListTag
 * and in a div elsewhere. The facet can come from setFacet or from the response by facetName in
 * init. Inside a list, setParent also takes the facet, query and first/last flags from the list's
 * current item. shouldRender and open work with the list's facetRendered flag so that each list
 * item is drawn at most once. html passes the display and paging settings, set one by one or
 * loaded from a named config through setConf, to a FacetHeaderTag and a FilterListTag.
 */
package renretia.ui.jsp.tag;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.html.attr.Attribute;
import renretia.model.Facet;
import renretia.model.Query;
import renretia.model.Response;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.Functions;
import renretia.util.Encoder;

public class FacetTag extends AbstractTag {

    @Inject
    private Fig fig;

    private Response response;
    private String facetName;
    private Facet facet;
    private Query query;
    private int maxCharacters = 0;
    /**
     * Number of filters shown; setShow stores "all" as -1.
     */
    private int show = 10;
    private int showMore;
    private String showMoreLabel = FilterListTag.DEFAULT_SHOW_MORE_LABEL;
    private String showLessLabel = FilterListTag.DEFAULT_SHOW_LESS_LABEL;
    private boolean collapsible;
    private boolean collapsedByDefault;
    private boolean showEmpty = false;
    private String displayName;
    private String buttonLabel = "Apply Filters";
    private String action;
    private FacetFilterTag.CountNumber countNumber = FacetFilterTag.CountNumber.FORMATTED;

    private FacetListTag facetListTag;
    private FacetListFormTag facetListFormTag;
    /**
     * True once setParent finds an enclosing FacetListTag; it chooses li over div and turns on the
     * list checks in shouldRender.
     */
    private boolean isInFacetList = false;
    private FilterFormBuilder.SelectType selectType;
    private boolean first;
    private boolean last;
    private String format;
    

    @Inject
    private Encoder encoder;

    public FacetTag() {
        super("facet", FacetTag.class);
    }

    /**
     * Looks the facet up by name only when none was given. If the response's map lacks that name,
     * facet stays null and shouldRender returns false.
     */
    @Override
    public void init() {
        // If the facet does not exist, get it from the response object
        if (facet == null && response != null && facetName != null) {
            facet = response.getFacets().get(facetName);
        }
    }

    /**
     * Outside a list, any facet renders. Inside one, nothing renders once the item is marked
     * drawn. Otherwise facetName, if set, is a comma-separated list of ids compared ignoring case,
     * and a matched facet renders only if it has filters. For example, with facetName
     * "brand,color", id "Color" with two filters gives true, and id "size" gives false.
     */
    @Override
    public boolean shouldRender() {
        if (facet != null) {
            if (isInFacetList) {
                if (!facetListTag.isFacetRendered()) {
                    if (facetName != null) {
                        String[] useFor = facetName.split(",");
                        for (String f : useFor) {
                            if (f.equalsIgnoreCase(facet.getId())) {
                                return !facet.getFilters().isEmpty();
                            }
                        }

                        return false;
                    } else {
                        return true;
                    }
                }

                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void open() throws JspException, IOException {
        
    	// Marks the item drawn so any later FacetTag for the same list item gets false from
    	// shouldRender.
    	if (isInFacetList) {
            facetListTag.setFacetRendered(true);
        }

        // A display name set directly or by config wins over the facet's own.
        if (displayName == null) {
            displayName = facet.getDisplayName();
        }

        CssClassAggregator css = getCssClassAggregator();

        if (first) css.addCssClass("first");
        if (last) css.addCssClass("last");

        if (collapsible) {
            css.addCssClass("collapsible");
            if (collapsedByDefault) css.addCssClass("collapsed-facet");
        }

        // Besides the aggregated classes, the element gets a class built from "facet-" plus the
        // display name, so renaming a facet changes this class.
        Attribute.Class aClass = new Attribute.Class(css.getAggregated(), Functions.formatAsCssName("facet-" + displayName));
        
        if (isInFacetList) {
            container = li(aClass);

        } else {
            container = div(aClass);
        }
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {
        
    	// The header is invoked before the filter list, so it is written first; each child gets
    	// only the fields it needs.
    	FacetHeaderTag facetHeaderTag = new FacetHeaderTag();
        facetHeaderTag.setBundleName(bundleName);
        facetHeaderTag.setCollapsible(collapsible);
        facetHeaderTag.setDisplayName(displayName);
        facetHeaderTag.invokeFrom(this);
        
        FilterListTag tag = new FilterListTag();
        tag.setFacet(facet);
        tag.setQuery(query);
        tag.setMaxCharacters(maxCharacters);
        tag.setShow(show);
        tag.setShowMore(showMore);
        tag.setShowMoreLabel(showMoreLabel);
        tag.setShowLessLabel(showLessLabel);
        tag.setSelectType(selectType);
        tag.setButtonLabel(buttonLabel);
        tag.setShowEmpty(showEmpty);
        tag.setBundleName(bundleName);
        // The enum name is passed as text, for example FORMATTED.
        tag.setCountNumber(countNumber.toString());
        tag.setFormat(format);
        tag.setAction(action);

        // The locale is forwarded only when one is set, in its string form.
        if (getLocale() != null) {
            tag.setLocale(getLocale().toString());
        }

        tag.invokeFrom(this);
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public void setFacetName(String facetName) {
        this.facetName = facetName;
    }

    public Facet getFacet() {
        return facet;
    }

    public void setFacet(Facet facet) {
        this.facet = facet;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    /**
     * Anything but "all" in any case must parse as an integer, or Integer.parseInt throws
     * NumberFormatException. For example, "ALL" gives -1 and "25" gives 25.
     */
    public void setShow(String show) {
        this.show = show.equalsIgnoreCase("all") ? -1 : Integer.parseInt(show);
    }

    public void setShowMore(int showMore) {
        this.showMore = showMore;
    }

    public void setShowMoreLabel(String showMoreLabel) {
        this.showMoreLabel = showMoreLabel;
    }

    public void setShowLessLabel(String showLessLabel) {
        this.showLessLabel = showLessLabel;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setCollapsedByDefault(boolean collapsedByDefault) {
        this.collapsedByDefault = collapsedByDefault;
    }

    public void setSelect(String select) {
        setSelectType(FilterListTag.getSelectType(select));
    }

    public FilterFormBuilder.SelectType getSelectType() {
        return selectType;
    }

    public void setSelectType(FilterFormBuilder.SelectType selectType) {
        this.selectType = selectType;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    /**
     * The input is trimmed and upper-cased before the enum lookup, so " formatted " gives
     * FORMATTED; an unknown name makes valueOf throw IllegalArgumentException.
     */
    public void setCountNumber(String countNumber) {
        this.countNumber = FacetFilterTag.CountNumber.valueOf(countNumber.trim().toUpperCase());
    }

    /**
     * When the direct parent is not a FacetListTag, ancestors are searched for one. If one is
     * found, facet, query, first and last are taken from its current item, replacing any values
     * set on this tag before setParent ran.
     */
    @Override
    public void setParent(JspTag parent) {
        super.setParent(parent);
        if ((parent != null) && (!(parent instanceof FacetListTag))) {
            parent = findAncestorWithClass(this, FacetListTag.class);
        }
        if (parent != null && parent instanceof FacetListTag) {
            isInFacetList = true;
            facetListTag = (FacetListTag) parent;
            facetListFormTag = facetListTag.getFacetListFormTag();
            facet = facetListTag.getCurrentItem().facet;
            query = facetListTag.getCurrentItem().query;
            first = facetListTag.getCurrentItem().first;
            last = facetListTag.getCurrentItem().last;
        }
    }

    public void setFormat(String format) {
    	this.format = format;
    }
    
    public void setAction(String action) {
    	this.action = action;
    }
    
    /**
     * Config values are applied at once, so they overwrite settings made before setConf and are
     * overwritten by setters called after it.
     */
    public void setConf(String conf) {
        readValuesFromConfig(conf);
    }

    private void readValuesFromConfig(String name) {
     
    	// The dotted name is split into path segments, so "facets.brand" becomes facets and brand.
    	Config config = fig.get(name.split("\\."));
        
        if (config != null) {
            for (Value v : config.values()) {			
            				
            	// Missing or empty values are skipped so they cannot reset a setting, and labels
            	// not matched below are ignored.
            	if (v.as_string() != null && v.as_string().length () > 0) {
            			
            		String label = v.label();
            		
            		// Force maxCharacters to be an integer
            		if (label.equals("maxCharacters")) {
            			// Each label goes to its setter with the matching conversion; show stays a
            			// string so setShow can handle "all".
            			setMaxCharacters(v.as_int());
            		
            		// Force show to be string
            		} else if (label.equals("show")) {
            			setShow(v.as_string());
            		
            		// Force showMore to be an integer	
            		} else if (label.equals("showMore")) {
            			setShowMore(v.as_int());
            		
            		// Force showMoreLabel to be a string
            		} else if (label.equals("showMoreLabel")) {
            			setShowMoreLabel(v.as_string());
	
            		// Force showLessLabel to be a string
            		} else if (label.equals("showLessLabel")) {
            			setShowLessLabel(v.as_string());
            		
            		// Force collapsible to be a boolean
            		} else if (label.equals("collapsible")) {
            			setCollapsible(v.as_boolean());	

            		// Force collapsedByDefault to be a boolean
            		} else if (label.equals("collapsedByDefault")) {
            			setCollapsedByDefault(v.as_boolean());
            		
            		// Force showEmpty to be a boolean
            		} else if (label.equals("showEmpty")) {
            			setShowEmpty(v.as_boolean());
            		
            		// Force displayName to be a string
            		} else if (label.equals("displayName")) {
            			setDisplayName(v.as_string());
            		
            		// Force buttonLabel to be a string
            		} else if (label.equals("buttonLabel")) {
            			setButtonLabel(v.as_string());

            		// Force select to be a string
                    } else if (label.equals("select")) {
                    	setSelect(v.as_string());

                	// Force format to be a string
                	} else if (label.equals("format")) {
                		setFormat(v.as_string());

                	// Force action to be a string for a URL
                	} else if (label.equals("action")) {
                		setAction(v.as_string());		            		
            			
                	}							
            	}
            }
        }
    }

    
    public FacetListFormTag getFacetListFormTag() {
        return facetListFormTag;
    }

}
