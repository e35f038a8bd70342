package renretia.ui.jsp.tag.html.tabs;

import java.io.IOException;
import java.util.Locale;

import renretia.html.ContainerTag;
import renretia.html.HtmlCapabilityImpl;
import renretia.ui.jsp.tag.FacetFilterTag;
import renretia.util.DateUtils;
import renretia.util.FormatterImpl;
import renretia.util.html.Formatter;

/**
 * A single tab, rendered as a list item with a label and an optional count.
 * Subclasses supply the URL to navigate to and whether the tab is active.
 */
public abstract class Tab extends HtmlCapabilityImpl {
    public static final String METADATA_CLASS = "metadata";
    public static final String LABEL_CLASS = "label";
    public static final String ACTIVE_CLASS = "active";
    public static final String DISABLED_CLASS = "disabled";

    private Formatter formatter = new FormatterImpl(Locale.getDefault(), new DateUtils());
    private String label;
    /**
     * -1 means unknown: the tab is neither disabled nor unlinked, and no count is shown.
     */
    private long count = -1;
    private boolean countIsMinimum;

    private boolean alwaysEnabled = false;
    private String tooltip = null;
    private String tooltipClass = "hint--top";

    private FacetFilterTag.CountNumber countNumber = FacetFilterTag.CountNumber.FORMATTED;

    public Tab(String label) {
        this(label, false);
    }

    public Tab(String label, boolean alwaysEnabled) {
        this.label = label;
        this.alwaysEnabled = alwaysEnabled;
    }

    public void setCount(long count) {
        this.count = count;
    }

    private String getFormattedCount() {
        if (countNumber == FacetFilterTag.CountNumber.ROUNDED) {
            return formatter.toRoundedString(count);
        } else if (countNumber == FacetFilterTag.CountNumber.FORMATTED) {
            return formatter.formatNumber(count, "integer");
        } else {
            return Long.toString(count);
        }
    }

    public void setCountIsMinimum(boolean countIsMinimum) {
        this.countIsMinimum = countIsMinimum;
    }

    public void setCountNumber(FacetFilterTag.CountNumber countNumber) {
        this.countNumber = countNumber;
    }

    public void setTooltip(String text) {
        this.tooltip = text;
    }

    public void setTooltipClass(String text) {
        this.tooltipClass = text;
    }

    public boolean hasTooltip() {
        return tooltip != null && !tooltip.isEmpty();
    }

    /**
     * The URL the tab should navigate to on click
     *
     * @return the URL the tab should navigate to on click
     */
    public abstract String getURL();

    /**
     * Whether or not the tab is to be rendered as active
     *
     * @return true when rendered active, false when rendered inactive
     */
    public abstract boolean isActive();

    public ContainerTag html() throws IOException {
        if (tooltip != null && !tooltip.isEmpty()) {

        }
        // A count of exactly 0 disables the tab and drops its link unless alwaysEnabled is set.
        // The count span appears only for positive counts, with "+" when the count is a minimum.
        return li(
                cls(formatter.formatAsCssName(label)),
                when(isActive(), cls(ACTIVE_CLASS)),
                when((count == 0 && !alwaysEnabled), cls(DISABLED_CLASS)),
                when(hasTooltip(), cls(tooltipClass)),
                when(hasTooltip(), attr("data-hint", tooltip))
        ).with(
                span(cls(LABEL_CLASS)).with(
                        when((getURL() != null) && (count != 0 || alwaysEnabled)).use(
                                a(href(getURL())).with(label)
                        ).otherwise(text(label))
                ),
                when((count > 0 && countNumber != FacetFilterTag.CountNumber.NONE)).use(
                        span(cls(METADATA_CLASS)).with(text(getFormattedCount()),
                                when(countIsMinimum).use(text("+")).otherwise())
                ).otherwise()
        );
    }

}
