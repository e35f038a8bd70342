/*
 * Immutable bundle of the options a FacetFilterPattern renders a facet filter with: labels, count
 * and select styles, which of include, exclude and metadata are enabled, ordering, format, and how
 * many related filters to show. clone copies every option and changes only the filter's place,
 * meaning whether it is part of a list and whether it is first or last, so one set of options
 * serves each filter of a list. getShow folds showRelated into the count, since showRelated has no
 * getter of its own.
 */
package renretia.ui.jsp.tag.html.filter;

import renretia.ui.jsp.tag.FacetFilterTag;
import renretia.ui.jsp.tag.FilterFormBuilder;

/**
 * How a {@link FacetFilterPattern} renders a filter.
 */
public class FacetFilterPatternParameters {

    private final String showLessLabel;
    private final boolean relatedInheritFilter;
    private final FacetFilterTag.CountNumber countNumber;
    private final FilterFormBuilder.SelectType selectType;
    private final int maxCharacters;
    /**
     * First, last and partOfList mark the filter's place in its list, and they are the only values
     * clone replaces.
     */
    private final boolean first;
    private final boolean last;
    private final boolean partOfList;
    /**
     * Read only through getShow, which turns the count to 0 when this is false.
     */
    private final boolean showRelated;
    private final String excludeLabel;
    private final String includeLabel;
    private final boolean enableMetadata;
    private final boolean enableExclude;
    private final boolean enableInclude;
    private final boolean showEmpty;
    private final boolean weight;
    private final String order;
    private final String format;
    private final int show;
    /**
     * Unlike show, showMore is returned as given whatever showRelated is.
     */
    private final int showMore;
    private final String showMoreLabel;

    /**
     * @param relatedInheritFilter true when the links of related filters keep this filter
     * @param partOfList           true to render as a list item, false as a div
     * @param showRelated          true when related filters are part of the rendering
     * @param show                 how many related filters to show
     * @param showMore             how many more related filters to render, marked "more"
     */
    public FacetFilterPatternParameters(String showLessLabel,
                                        boolean relatedInheritFilter,
                                        FacetFilterTag.CountNumber countNumber,
                                        FilterFormBuilder.SelectType selectType,
                                        int maxCharacters,
                                        boolean even,
                                        boolean first,
                                        boolean last,
                                        boolean partOfList,
                                        boolean showRelated,
                                        String excludeLabel,
                                        String includeLabel,
                                        boolean enableMetadata,
                                        boolean enableExclude,
                                        boolean enableInclude,
                                        boolean showEmpty,
                                        boolean weight,
                                        String order,
                                        String format,
                                        int show,
                                        int showMore,
                                        String showMoreLabel) {
        this.showLessLabel = showLessLabel;
        this.relatedInheritFilter = relatedInheritFilter;
        this.countNumber = countNumber;
        this.selectType = selectType;
        this.maxCharacters = maxCharacters;
        this.first = first;
        this.last = last;
        this.partOfList = partOfList;
        this.showRelated = showRelated;
        this.excludeLabel = excludeLabel;
        this.includeLabel = includeLabel;
        this.enableMetadata = enableMetadata;
        this.enableExclude = enableExclude;
        this.enableInclude = enableInclude;
        this.showEmpty = showEmpty;
        this.weight = weight;
        this.order = order;
        this.format = format;
        this.show = show;
        this.showMore = showMore;
        this.showMoreLabel = showMoreLabel;
    }

    /**
     * @return the same parameters for another filter at another place
     */
    public FacetFilterPatternParameters clone(boolean partOfList, boolean even, boolean first, boolean last) {
        // Every other option is carried over unchanged, so a clone renders the same way as this
        // one except for its place in the list.
        return new FacetFilterPatternParameters(showLessLabel, relatedInheritFilter, countNumber, selectType, maxCharacters,
                even, first, last, partOfList, showRelated, excludeLabel, includeLabel, enableMetadata, enableExclude,
                enableInclude, showEmpty, weight, order, format, show, showMore, showMoreLabel);
    }

    public String getShowLessLabel() {
        return showLessLabel;
    }

    public boolean isRelatedInheritFilter() {
        return relatedInheritFilter;
    }

    public FacetFilterTag.CountNumber getCountNumber() {
        return countNumber;
    }

    public FilterFormBuilder.SelectType getSelectType() {
        return selectType;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isPartOfList() {
        return partOfList;
    }

    public String getExcludeLabel() {
        return excludeLabel;
    }

    public String getIncludeLabel() {
        return includeLabel;
    }

    public boolean isEnableMetadata() {
        return enableMetadata;
    }

    public boolean isEnableExclude() {
        return enableExclude;
    }

    public boolean isEnableInclude() {
        return enableInclude;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isWeight() {
        return weight;
    }

    public String getOrder() {
        return order;
    }

    public String getFormat() {
        return format;
    }

    /**
     * @return how many related filters to show; 0 when related filters are left out
     */
    public int getShow() {
        // Example: show 5 with showRelated false gives 0; with showRelated true it gives 5.
        return showRelated ? show : 0;
    }

    public int getShowMore() {
        return showMore;
    }

    public String getShowMoreLabel() {
        return showMoreLabel;
    }
}
