/*
 * Renders filters as Solr query syntax and reports each filter query it produces to the subclass
 * through addFilterQuery. build walks the groups from getRefinementGroups in order;
 * writeRefinementGroup handles one group, writeFieldExpression one field's required and optional
 * filters, writeOptionalExpression OR-joined filters, and filterToString a single clause. With one
 * group each field expression becomes its own tagged filter query and build returns an empty
 * string; with several, each group becomes one tagged filter query and build returns them joined
 * by AND. The backwardsCompatible flag is passed down every level and only changes range brackets.
 */
package renretia.search.solr.util.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Filter;
import renretia.model.values.Range;
import renretia.search.solr.SolrPlatform;
import renretia.util.query.FieldExpression;
import renretia.util.query.QueryExpressionBuilder;
import renretia.util.query.RefinementGroup;

public abstract class SolrQueryExpressionBuilder extends QueryExpressionBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SolrQueryExpressionBuilder.class);

    public static final String COMBINE_OR = " OR ";
    public static final String COMBINE_AND = " AND ";
    public static final String OPEN_PARANTHESES = "(";
    public static final String CLOSE_PARANTHESES = ")";

    public SolrQueryExpressionBuilder(Filter... filters) {
        this(Arrays.asList(filters), false);
    }

    public SolrQueryExpressionBuilder(boolean backwardsCompatible, Filter... filters) {
        this(Arrays.asList(filters), backwardsCompatible);
    }

    /**
     * Every constructor runs build once, so addFilterQuery is first called during construction,
     * before any subclass constructor body or field initialiser has run; the built string is not
     * kept.
     */
    public SolrQueryExpressionBuilder(List<Filter> filters) {
        super(filters);
        build(false);
    }

    public SolrQueryExpressionBuilder(List<Filter> filters, boolean backwardsCompatible) {
        super(filters);
        build(backwardsCompatible);
    }

    public abstract void addFilterQuery(String filterQuery);

    public String build() {
        return build(false);
    }

    /**
     * multipleGroups is fixed once per call from the group count and switches every level between
     * per-field and per-group tagging. Each call reports its filter queries through addFilterQuery
     * again, so calling build after construction reports them a second time.
     */
    public String build(boolean backwardsCompatible) {
        boolean multipleGroups = getRefinementGroups().size() > 1;
        StringBuilder buf = new StringBuilder();

        Iterator<RefinementGroup> refinementGroups = getRefinementGroups().iterator();

        while (refinementGroups.hasNext()) {
            RefinementGroup refinementGroup = refinementGroups.next();
            writeRefinementGroup(buf, refinementGroup, multipleGroups, backwardsCompatible);

            if (refinementGroups.hasNext()) {
                buf.append(COMBINE_AND);
            }
        }

        return buf.toString();
    }

    public String toString(boolean backwardsCompatible) {
        return build(backwardsCompatible);
    }

    protected void writeRefinementGroup(StringBuilder buf, RefinementGroup refinementGroup, boolean multipleGroups) {
        writeRefinementGroup(buf, refinementGroup, multipleGroups, false);
    }

    protected void writeRefinementGroup(StringBuilder buf, RefinementGroup refinementGroup, boolean multipleGroups, boolean backwardsCompatible) {
        StringBuilder local = new StringBuilder();

        // With several groups the tag goes on the whole group, and writeFieldExpression then
        // leaves its expressions untagged.
        if (multipleGroups) {
            local.append("{!tag=group_");
            local.append(refinementGroup.getGroup());
            local.append("}");
        }

        Iterator<FieldExpression> fieldExpressions = refinementGroup.getFieldExpressions().iterator();

        // write the field expressions
        while (fieldExpressions.hasNext()) {
            writeFieldExpression(local, fieldExpressions.next(), multipleGroups, backwardsCompatible);

            // A trailing AND is left when optional filters follow, joining the last field
            // expression to the optional expression.
            if (fieldExpressions.hasNext() || refinementGroup.getOptionalFilters().size() > 0) {
                local.append(COMBINE_AND);
            }
        }

        // write the optional expression
        if (refinementGroup.getOptionalFilters().size() > 0) {
            if (multipleGroups) {
                // For group value 1 this yields e.g. {!tag=group_1}color:(red) AND (size:(S) OR
                // size:(M)), reported as one filter query and appended to buf.
                writeOptionalExpression(local, refinementGroup.getOptionalFilters(), backwardsCompatible);
                addFilterQuery(local.toString());

                buf.append(local);
            } else {
                // With a single group the field expressions were already reported one by one in
                // writeFieldExpression, so local is replaced, dropping them and the trailing AND,
                // and the optional filters become a separate filter query; nothing reaches buf.
                local = new StringBuilder();
                writeOptionalExpression(local, refinementGroup.getOptionalFilters(), backwardsCompatible);
                addFilterQuery(local.toString());
            }
        } else {
            if (multipleGroups) {
                addFilterQuery(local.toString());
                buf.append(local);
            }
        }
    }

    protected void writeFieldExpression(StringBuilder buf, FieldExpression fieldExpression, boolean multipleGroups) {
        writeFieldExpression(buf, fieldExpression, multipleGroups, false);
    }

    protected void writeFieldExpression(StringBuilder buf, FieldExpression fieldExpression, boolean multipleGroups, boolean backwardsCompatible) {
        StringBuilder local = new StringBuilder();

        // The field tag is used only with a single group, since several groups are tagged per
        // group in writeRefinementGroup.
        if (!multipleGroups) {
            local.append("{!tag=");
            local.append(escapeFieldName(fieldExpression.getField()));
            local.append("}");
        }

        // Parentheses wrap the expression only when both kinds exist: required color:(red) with
        // optional color:(blue) and color:(green) gives {!tag=color}(color:(red) AND (color:(blue)
        // OR color:(green))).
        if (fieldExpression.getRequired().size() > 0 && fieldExpression.getOptional().size() > 0) {
            local.append(OPEN_PARANTHESES);
        }

        Iterator<Filter> requiredIterator = fieldExpression.getRequired().iterator();

        while (requiredIterator.hasNext()) {
            Filter filter = requiredIterator.next();
            filterToString(local, filter, backwardsCompatible);

            if (requiredIterator.hasNext()) {
                local.append(COMBINE_AND);
            }
        }

        if (fieldExpression.getRequired().size() > 0 && fieldExpression.getOptional().size() > 0) {
            local.append(COMBINE_AND);
        }

        writeOptionalExpression(local, fieldExpression.getOptional(), backwardsCompatible);

        if (fieldExpression.getRequired().size() > 0 && fieldExpression.getOptional().size() > 0) {
            local.append(CLOSE_PARANTHESES);
        }

        if (!multipleGroups) {
            addFilterQuery(local.toString());
        }

        buf.append(local);
    }

    protected static void writeOptionalExpression(StringBuilder buf, Collection<Filter> filters) {
        writeOptionalExpression(buf, filters, false);
    }

    /**
     * Joins filters with OR, parenthesised only for two or more; one filter is written bare and an
     * empty collection writes nothing.
     */
    protected static void writeOptionalExpression(StringBuilder buf, Collection<Filter> filters, boolean backwardsCompatible) {
        if (filters.size() > 1) {
            buf.append(OPEN_PARANTHESES);
        }

        if (filters.size() > 0) {
            Iterator<Filter> optionalFilter = filters.iterator();

            while (optionalFilter.hasNext()) {
                Filter filter = optionalFilter.next();
                filterToString(buf, filter, backwardsCompatible);

                if (optionalFilter.hasNext()) {
                    buf.append(COMBINE_OR);
                }
            }
        }

        if (filters.size() > 1) {
            buf.append(CLOSE_PARANTHESES);
        }
    }

    public static String filterToString(Filter filter) {
        return filterToString(filter, false);
    }

    public static String filterToString(Filter filter, boolean backwardsCompatible) {
        StringBuilder buf = new StringBuilder();
        filterToString(buf, filter, backwardsCompatible);

        return buf.toString();
    }

    public static void filterToString(StringBuilder buf, Filter filter) {
        filterToString(buf, filter, false);
    }

    public static void filterToString(StringBuilder buf, Filter filter, boolean backwardsCompatible) {
        if (filter.isExclude()) {
            buf.append("-");
        }

        buf.append(escapeFieldName(filter.getField()));

        if (filter.getValue().getActual() instanceof Range) {
            Range range = (Range) filter.getValue().getActual();

            // Excluded bounds use curly brackets unless backwardsCompatible forces square ones,
            // and an empty bound becomes *, so price from 10 excluded with no upper bound gives
            // price:{10 TO *].
            if (range.isFromExcluded() & !backwardsCompatible) {
                buf.append(":{");
            } else {
                buf.append(":[");
            }

            if (!range.isFromEmpty()) {
                buf.append(valueToString(range.getFrom()));
            } else {
                buf.append("*");
            }

            buf.append(" TO ");

            if (!range.isToEmpty()) {
                buf.append(valueToString(range.getTo()));
            } else {
                buf.append("*");
            }

            if (range.isToExcluded() && !backwardsCompatible) {
                buf.append("}");
            } else {
                buf.append("]");
            }
        } else {
            buf.append(":(");

            // PARTIAL puts * on both sides, LEFT_PARTIAL only before and RIGHT_PARTIAL only after
            // the value.
            if (filter.getMatch().equals(Filter.Match.PARTIAL) || filter.getMatch().equals(Filter.Match.LEFT_PARTIAL)) {
                buf.append("*");
            }

            // The value is escaped by valueToString first; if it holds whitespace, spaces get a
            // backslash unless the match is EXACT, which quotes it instead, so PARTIAL new york on
            // city gives city:(*new\ york*).
            if (StringUtils.containsWhitespace(valueToString(filter.getValue().getActual()))) {
                if (!filter.getMatch().equals(Filter.Match.EXACT)) {
                    buf.append(valueToString(filter.getValue().getActual()).replaceAll(" ", "\\\\ "));
                } else {
                    buf.append(renretia.util.StringUtils.quote(valueToString(filter.getValue().getActual())));
                }
            } else {
                buf.append(valueToString(filter.getValue().getActual()));
            }

            if (filter.getMatch().equals(Filter.Match.PARTIAL) || filter.getMatch().equals(Filter.Match.RIGHT_PARTIAL)) {
                buf.append("*");
            }

            buf.append(")");
        }
    }

    /**
     * Backslash-escapes every colon, so field name a:b is written a\:b.
     */
    public static String escapeFieldName(String fieldName) {
        return fieldName.replaceAll(":", "\\\\:");
    }

    /**
     * Dates are formatted with SolrPlatform.dateFormat first; every value then goes through
     * QueryParser.escape, so -5 becomes \-5, and null gives an empty string.
     */
    public static String valueToString(Object o) {
        if (o instanceof Date) {
            return QueryParser.escape(SolrPlatform.dateFormat().format((Date) o));
        } else if (o != null) {
            return QueryParser.escape(o.toString());
        } else {
            return "";
        }
    }

}
