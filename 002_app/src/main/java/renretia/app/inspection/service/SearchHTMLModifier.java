package renretia.app.inspection.service;

/**
 * Replaces the facet-list and result-list elements in views/search.html with supplied markup.
 */
public class SearchHTMLModifier extends FileModifier {

    public final static String[] FILE_PATH = new String[] { "views", "search.html" };
    
    /**
     * This method prepares and writes the search.html file
     */
    @Override
    public void change() {
        // prepare data for substitution
        String facetListMarkup = getParameters().getParameterStringValue("facet_list");
        String resultListMarkup = getParameters().getParameterStringValue("result_list");

        String html = read(FILE_PATH);

        // replace and format facet-list snippets
        html = replaceAndFormat("<search:facet-list .*?>.*</search:facet-list>", html, facetListMarkup);

        // replace and format result-list snippets
        html = replaceAndFormat("<search:result-list .*?></search:result-list>", html, resultListMarkup);

        write(html, FILE_PATH);
    }
}
