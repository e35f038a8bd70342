package renretia.ui.jsp.tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.JspTag;

import renretia.model.Filter;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;

/**
 * Extends the <code>AbstractTag</code> and only executes its body
 * when certain conditions are met.
 *
 * <p>
 *  For example,
 *  <pre>
 *    &lt;t:conditional response="${response}"&gt;
 *    ...
 *    Only when the response is set and has at least one matching result
 *    is this block of code executed.
 *    ...
 *    &lt;/t:conditional&gt;
 *  </pre>
 *  </p>
 * <p>
 * Dynamic attributes are treated as filters that are matched against the
 * current result; the body is executed when any of them matches.
 * </p>
 * <p>
 * The <code>tab</code> attribute executes the body when it names the active tab
 * or a registered tab.
 * </p>
 * <p>
 *  In addition to other methods to handle conditional logic, the test attribute can
 *  be supplied like so:
 *  <pre>
 *  &lt;t:conditional test="${test}"&gt;
 *  ...
 *  Only when "test" is <code>true</code> then this execute this block of code.
 * </pre>
 * </p>
 * @see renretia.ui.jsp.tag.AbstractTag
 */
public class ConditionalTag extends AbstractTag implements DynamicAttributes {
    private Response response;
    private Result result;
    private final List<Filter> filters = new ArrayList<Filter>();
    private String tab;
    private boolean hasResponse;
    private boolean hasTest;
    private boolean test;

    public ConditionalTag() {
        super("", ConditionalTag.class);
    }

    @Override
    public void execute() throws JspException, IOException {

        // The checks run in order and later ones can override earlier ones. The test attribute has
        // the final say, apart from the hit count check.
        boolean allow = false;

        if (hasResponse) {
            allow = response != null;
        }

        boolean hasResultAndFilters = false;

        if (result != null && filters != null && filters.size() > 0) {
            hasResultAndFilters = true;
            for (Filter filter : filters) {
                // The assignment inside the condition stops at the first match. If no filter
                // matches, allow ends false, even after a response check that passed.
                if (allow = filter.matches(result))
                    break;
            }
        }

        // A tab match can only grant, never deny. Inside a TabsTag the active tab must match;
        // elsewhere any registered tab value does.
        if (tab != null) {
            if (getParent() != null && getParent() instanceof TabsTag) {
                if (((TabsTag) getParent()).getActiveTab().equalsIgnoreCase(tab)) {
                    allow = true;
                }
            } else {
                if (globalSettings != null && globalSettings.containsKey("tabs") && globalSettings.get("tabs") != null) {
                    Map<String, String> tabRegistry = (Map<String, String>)globalSettings.get("tabs");
                    for (String value : tabRegistry.values()) {
                        if (value.equalsIgnoreCase(tab)) {
                            allow = true;
                        }
                    }
                }
            }
        }

        if (hasTest) {
            // An explicit test replaces every check made above.
            allow = test;
        }

        // Only a response-based or tab-based pass must also have at least one hit. The hits value
        // must be a Long.
        if (allow && !hasTest && !hasResultAndFilters && response != null) {
            allow = response.getHits().getActual() > 0;
        }

        if (allow) getJspBody().invoke(null);
    }

    @Override
    public void setParent(JspTag parent) {
        super.setParent(parent);

        boolean resultFound = false;

        // Looks for the nearest enclosing ResultTag first. A ResultListTag direct parent skips
        // that search.
        if (parent != null && !(parent instanceof ResultTag) && !(parent instanceof ResultListTag)) {
            JspTag ancestor = findAncestorWithClass(this, ResultTag.class);
            if (ancestor != null) {
                parent = ancestor;
            }
        }

        if (parent != null) {
            if (parent instanceof ResultTag) {
                result = ((ResultTag) parent).getResult();
                resultFound = true;
            }
        }

        // Falls back to the current item of the enclosing result list, if that item carries a
        // result.
        if (!resultFound) {
            if (parent != null && !(parent instanceof ResultListTag)) {
                parent = findAncestorWithClass(this, ResultListTag.class);
            }
            if (parent != null) {
                if (parent instanceof ResultListTag) {
                    ResultListTag rlt = (ResultListTag)parent;
                    if (rlt.getCurrentItem() != null) {
                        if (rlt.getCurrentItem().result != null) {
                            result = rlt.getCurrentItem().result;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setDynamicAttribute(String uri, String name, Object value) throws JspException {
        // Any attribute the tag does not declare becomes a filter, with the attribute name as its
        // field. The namespace is ignored.
        filters.add(new Filter(name, new Value(value)));
    }

    public void setResponse(Response response) {
        // hasResponse is set even for a null response, so passing null explicitly denies the body.
        this.hasResponse = true;
        this.response = response;
    }

    public void setTest(boolean test) {
        // Marks the test as given, so a false value still overrides the other checks.
        this.hasTest = true;
        this.test = test;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

}
