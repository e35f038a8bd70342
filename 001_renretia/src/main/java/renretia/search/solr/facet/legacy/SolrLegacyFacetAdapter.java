/*
 * Converts the legacy facet sections of a SolrJ QueryResponse (field and date facets, facet
 * queries, pivots, intervals, ranges and field stats) into model Facet, FacetFilter and message
 * Group objects on a Response. Each public set method reads one section on its own and writes into
 * the same Response. The date/field, range and interval paths check response.getQuery() to drop
 * filters that are already applied when ignoreAppliedFilters is set. Range buckets in both
 * top-level and pivot facets share getToForRangeFacet and formatRange to get each bucket's upper
 * bound and label. Pivot trees are built recursively by addPivotFilter, and stats buckets are
 * turned into facts by mapStatsToFacts.
 */
package renretia.search.solr.facet.legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.IntervalFacet;
import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Facts;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.model.messages.Group;
import renretia.model.messages.Message;
import renretia.model.messages.QuerySuggestion;
import renretia.model.values.Range;
import renretia.search.solr.SolrResponseAdapter;
import renretia.search.solr.util.DateMathParser;
import renretia.search.solr.util.query.SolrQueryParser;
import renretia.search.solr.util.response.SolrUtils;
import renretia.util.DateUtils;
import renretia.util.StringUtils;

public class SolrLegacyFacetAdapter {
    
    private static final Logger logger = LoggerFactory.getLogger(SolrLegacyFacetAdapter.class);

    // One formatter per thread, since a SimpleDateFormat cannot be shared by requests at the same time
    private static final ThreadLocal<SimpleDateFormat> DEFAULT_DISPLAY_RANGE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));

    /**
     * When true, the date/field, range and interval paths leave out any filter that the current
     * query reports through hasFilter. Facet queries, pivots and stats never apply this check.
     * When false, every bucket is kept.
     */
    private boolean ignoreAppliedFilters;

    public SolrLegacyFacetAdapter(boolean ignoreAppliedFilters) {
        this.ignoreAppliedFilters = ignoreAppliedFilters;
    }

    public void setFacetQueries(Response response, QueryResponse engineResponse) {

        // Nothing is produced, not even an empty group, when the engine returned no facet queries.
        if (engineResponse.getFacetQuery() != null && engineResponse.getFacetQuery().size() > 0) {

            Group<QuerySuggestion> facetQueries = new Group<>();
            facetQueries.setLabel("facetQueries");
            facetQueries.setType("FACET_QUERIES");

            SolrQueryParser queryParser = new SolrQueryParser();

            // Every facet query becomes a QuerySuggestion in the facetQueries group, whatever its
            // form. Only expressions that fully match FACET_QUERY_PATTERN also feed a facet.
            for (Map.Entry<String, Integer> facetQuery : engineResponse.getFacetQuery().entrySet()) {

                Query fq = new Query();
                String facetQueryExpression = facetQuery.getKey();
                fq.setValue(facetQueryExpression);
                QuerySuggestion<String> qs = new QuerySuggestion<>();
                qs.setCount(facetQuery.getValue());
                qs.setQuery(fq);

                facetQueries.addValue(qs);

                Matcher m = SolrResponseAdapter.FACET_QUERY_PATTERN.matcher(facetQueryExpression);

                if (m.matches()) {
                    logger.trace("Facet query field {} and constraint {}", m.group(1), m.group(2));

                    String fieldName = m.group(1);
                    // Group 1 is taken as the field and group 2 as the term. For a field named
                    // category the facet id is fq_category, so all facet queries on one field
                    // collect as filters of one facet: it is created the first time and looked up
                    // from response.getFacets() afterwards.
                    String facetName = "fq_" + fieldName;

                    Facet queryFacet = response.getFacets().get(facetName);

                    if (queryFacet == null) {

                        queryFacet = new Facet();
                        queryFacet.setId(facetName);
                        queryFacet.setDisplayName(fieldName);
                        queryFacet.setField(fieldName);
                        response.addFacet(queryFacet);
                    }

                    String queryTerm = m.group(2);
                    FacetFilter queryFilter = new FacetFilter();
                    queryFilter.setField(fieldName);
                    // The term is turned into a model value by SolrQueryParser, and the filter
                    // count is the hit count of that facet query.
                    queryFilter.setValue(queryParser.parseTerm(queryTerm));
                    queryFilter.setCount(facetQuery.getValue());

                    queryFacet.addFilter(queryFilter);
                }

            }

            // The group is added only after the loop, so it already holds one suggestion per facet
            // query.
            response.addMessage(facetQueries);

        }
    }
    
    
    public void setPivotFacets(Response response, QueryResponse engineResponse) {

        if (engineResponse.getFacetPivot() != null) {

            // Each entry's key is the comma-separated list of pivot fields, and its value is the
            // top-level pivot values.
            Iterator<Map.Entry<String, List<PivotField>>> iterator = engineResponse.getFacetPivot().iterator();

            while (iterator.hasNext()) {

                Map.Entry<String, List<PivotField>> pivot = iterator.next();

                Facet facet = new Facet();

                // For a pivot key of cat,brand, the id becomes cat-brand and the display name cat
                // > brand, while the field keeps the raw comma-separated key.
                facet.setId(pivot.getKey().replaceAll(",", "-"));
                facet.setDisplayName(pivot.getKey().replaceAll(",", " > "));
                facet.setField(pivot.getKey());
                facet.setParameterValue("type", "hierarchical");

                // TODO: Set leaf count?

                for (PivotField pivotField : pivot.getValue()) {

                    // Each top-level pivot value starts a tree. Called with no parent,
                    // addPivotFilter returns the root filter with its nested values already
                    // attached as related filters.
                    facet.addFilter(addPivotFilter(null, pivotField));

                }

                response.addFacet(facet);
            }

        }
    }

    public void setDateFacets(Response response, QueryResponse engineResponse) {
        
        List<FacetField> engineFacets = engineResponse.getFacetFields();

        // Date facet names are gathered first because after the merge below, date and field facets
        // sit in one list, and only this name list tells which values to parse as dates.
        List<String> dateFacets = new ArrayList();
        if (engineResponse.getFacetDates() != null) {
            for (FacetField f : engineResponse.getFacetDates()) {
                dateFacets.add(f.getName());
            }
        }

        if (engineResponse.getFacetDates() != null) {
            if (engineFacets == null) {
                engineFacets = new ArrayList();
            }
            // Date facets are appended to the field facets, and a null field-facet list is
            // replaced by a new list so the append can happen.
            engineFacets.addAll(engineResponse.getFacetDates());
        }

        if (engineFacets != null && engineFacets.size() > 0) {

            for (FacetField f : engineFacets) {

                // Null facets and facets with a null value list are skipped. A facet with an empty
                // value list is still added, with no filters.
                if (f != null && f.getValues() != null) {

                    Facet facet = new Facet();
                    facet.setId(f.getName());
                    facet.setDisplayName(f.getName());
                    facet.setField(f.getName()); // TODO: Get original field name from metadata and add here

                    for (FacetField.Count count : f.getValues()) {

                        // Counts whose name is null produce no filter.
                        if (count.getName() != null) {

                            FacetFilter filter = new FacetFilter();
                            filter.setField(f.getName());

                            // For a date facet, the name is parsed with SOLR_RANGE_FORMAT and cast
                            // to Date. Every other facet keeps the name as a string value.
                            if (dateFacets.contains(f.getName())) {
                                logger.trace("Parsing date filter: {}", count.getName());

                                // TODO use actual format stored in metadata
                                filter.setValue(new Value<Date>((Date)
                                        StringUtils.parse(count.getName(), SolrResponseAdapter.SOLR_RANGE_FORMAT)));

                            } else {
                                logger.trace("Adding filter: {}", count.getName());
                                filter.setValue(new Value<String>(count.getName()));
                            }

                            filter.setCount(count.getCount());

                            // The filter is kept unless ignoreAppliedFilters is on and the query
                            // already holds an equal filter.
                            if (!ignoreAppliedFilters || 
                                    !response.getQuery().hasFilter(filter)) {
                                facet.addFilter(filter);
                            }
                        }
                    }

                    response.addFacet(facet);
                }
            }
        }
    }
    
    
    public void setIntervalFacets(Response response, QueryResponse engineResponse) {
        
        if (engineResponse.getIntervalFacets() != null) {

            // One facet per interval field, with the field name used as id, display name and
            // field.
            for (IntervalFacet intervalFacet : engineResponse.getIntervalFacets()) {
                
                Facet facet = new Facet();
                
                facet.setId(intervalFacet.getField());
                facet.setDisplayName(intervalFacet.getField());
                facet.setField(intervalFacet.getField()); // TODO: processInterval?
                
                for (IntervalFacet.Count interval : intervalFacet.getIntervals()) {
                    
                    // The interval key is passed as the display value, and addIntervalFilter also
                    // parses it into the filter's value.
                    addIntervalFilter(facet, interval.getCount(), intervalFacet, interval, interval.getKey(), response);
                }
                
                response.addFacet(facet);
            }  
        }        
    }
    
    public void setRangeFacets(Response response, QueryResponse engineResponse) {

        if (engineResponse.getFacetRanges() != null) {

            for (RangeFacet<Object, Object> range : engineResponse.getFacetRanges()) {

                Facet facet = new Facet();
                facet.setId(range.getName());
                facet.setDisplayName(range.getName());
                facet.setField(range.getName());

                // The before bucket comes first, and only when it has a positive count and the
                // range has a start. It has no lower bound and the start as its excluded upper
                // bound, and it is labelled with the start.
                if (range.getBefore() != null && range.getBefore().intValue() > 0 && range.getStart() != null) {
                    String label = formatRangeBoundary(range.getStart());
                    addRangeFilter(facet, range.getBefore().intValue(), null, range.getStart(), range, label, response);
                }

                Object gap = range.getGap();
                
                // Buckets are visited in engine order because getToForRangeFacet may read the next
                // bucket's start as this one's upper bound.
                for (int i = 0; i < range.getCounts().size(); i++) {
                    
                    RangeFacet.Count count = range.getCounts().get(i);

                    // Depending on whether the range is numeric or date the parsing will take care of 
                    // producing a date object if necessary           
                    Object from = StringUtils.parse(count.getValue());

                    Object to = getToForRangeFacet(range, gap, i, from, null, false);

                    // Gives a label of the form from - to, or an empty string when either bound
                    // could not be found.
                    String displayValue = formatRange(from, to);

                    addRangeFilter(facet, count.getCount(), from, to, range, displayValue, response);
                }

                // The after bucket has the range end as its lower bound and no upper bound.
                // Because to is null, createRangeFilter leaves toExcluded untouched here.
                if (range.getAfter() != null && range.getAfter().intValue() > 0 && range.getEnd() != null) {
                    String label = formatRangeBoundary(range.getEnd());
                    addRangeFilter(facet, range.getAfter().intValue(), range.getEnd(), null, range, label, response);
                }
                
                response.addFacet(facet);
            }
        }
    }
    
    
    
    public void setStats(Response response, QueryResponse engineResponse) {

        if (engineResponse.getFieldStatsInfo() != null) {

            logger.trace("Getting FieldStatsInfo");

            // Each stats field becomes its own Group named stats-<field>, added to the response's
            // messages at the end of this loop.
            for (FieldStatsInfo fieldStatsInfo : engineResponse.getFieldStatsInfo().values()) {

                logger.trace("Analysing: {}", fieldStatsInfo.getName());

                Group<Message> stats = new Group<>();
                stats.setName("stats-" + fieldStatsInfo.getName());
                stats.setType("stats");

                // Cardinality and distinct count go into the group's facts only when the engine
                // returned them.
                if (fieldStatsInfo.getCardinality() != null) {
                    stats.getFacts().addValue("cardinality", fieldStatsInfo.getCardinality());
                }

                if (fieldStatsInfo.getCountDistinct() != null) {
                    stats.getFacts().addValue("distinct_count", fieldStatsInfo.getCountDistinct());
                }

                // These values can be null based on what statistics where requested from the engine

                Message max = new Message();
                // Five messages (max, min, sum, mean and std_dev) are always added in that order,
                // even when their value is null. Each carries the field's cardinality as its count
                // only when one was returned.
                max.setLabel("max");
                max.setValue(fieldStatsInfo.getMax());
                if (fieldStatsInfo.getCardinality() != null) {
                    max.setCount(fieldStatsInfo.getCardinality());
                }
                stats.addValue(max);

                Message min = new Message();
                min.setLabel("min");
                min.setValue(fieldStatsInfo.getMin());
                if (fieldStatsInfo.getCardinality() != null) {
                    min.setCount(fieldStatsInfo.getCardinality());
                }
                stats.addValue(min);

                Message sum = new Message();
                sum.setLabel("sum");
                sum.setValue(fieldStatsInfo.getSum());
                if (fieldStatsInfo.getCardinality() != null) {
                    sum.setCount(fieldStatsInfo.getCardinality());
                }
                stats.addValue(sum);

                Message mean = new Message();
                mean.setLabel("mean");
                mean.setValue(fieldStatsInfo.getMean());
                if (fieldStatsInfo.getCardinality() != null) {
                    mean.setCount(fieldStatsInfo.getCardinality());
                }
                stats.addValue(mean);

                Message std_dev = new Message();
                std_dev.setLabel("std_dev");
                std_dev.setValue(fieldStatsInfo.getStddev());
                if (fieldStatsInfo.getCardinality() != null) {
                    std_dev.setCount(fieldStatsInfo.getCardinality());
                }
                stats.addValue(std_dev);

                // Now to add facets of this stats

                if (fieldStatsInfo.getFacets() != null
                        && fieldStatsInfo.getFacets().entrySet() != null
                        && fieldStatsInfo.getFacets().size() > 0) {

                    // Each map entry is one stats.facet field, and its list holds one
                    // FieldStatsInfo per value of that field.
                    for (Map.Entry<String, List<FieldStatsInfo>> fieldStatsFacets : fieldStatsInfo.getFacets().entrySet()) {

                        Facet facet = new Facet();
                        // With stats field price and facet field cat, the id is stats_price_cat
                        // and the display name cat/price.
                        facet.setId("stats_" + fieldStatsInfo.getName() + "_" + fieldStatsFacets.getKey());
                        facet.setDisplayName(fieldStatsFacets.getKey() + "/" + fieldStatsInfo.getName());
                        facet.setField(fieldStatsFacets.getKey());

                        // These facts describe the whole stats field, not the individual bucket.
                        if (fieldStatsInfo.getCardinality() != null) {
                            facet.getFacts().addValue("cardinality", fieldStatsInfo.getCardinality());
                        }

                        if (fieldStatsInfo.getCountDistinct() != null) {
                            facet.getFacts().addValue("distinct_count", fieldStatsInfo.getCountDistinct());
                        }

                        for (FieldStatsInfo fieldStatsFacet : fieldStatsFacets.getValue()) {
                            
                            FacetFilter filter = new FacetFilter();
                            filter.setField(fieldStatsFacets.getKey());
                            // Each bucket's name becomes the filter value, so each value of the
                            // facet field yields one filter.
                            filter.setValue(new Value<>(fieldStatsFacet.getName()));
                            
                            // The plain count takes precedence. Distinct count is used only when
                            // count is null, and the filter count stays unset when both are null.
                            if (fieldStatsFacet.getCount() != null) {
                                filter.setCount(fieldStatsFacet.getCount());
                            }
                            else if (fieldStatsFacet.getCountDistinct() != null) {
                                filter.setCount(fieldStatsFacet.getCountDistinct());
                            }
                            
                            // The bucket's own statistics are attached as unprefixed facts, such
                            // as max and mean.
                            filter.getFacts().putAll(mapStatsToFacts(fieldStatsFacet));
                            
                            facet.addFilter(filter);
                        }

                        response.addFacet(facet);
                    }
                }

                response.addMessage(stats);
            }
        }
    }
    
    /**
     * Builds the filter first so the applied-filter check can compare the finished value,
     * including its bounds.
     */
    private void addRangeFilter(Facet facet, int count, Object from, Object to, RangeFacet range, String displayValue, Response response) {
        FacetFilter filter = new FacetFilter();
        createRangeFilter(filter, count, from, to, range, displayValue);
        if (!ignoreAppliedFilters || 
                !response.getQuery().hasFilter(filter)) {
            logger.trace("Adding range filter: {}", filter.getValue().getActualAsString());
            facet.addFilter(filter);
        }
    }
    
    /**
     * Only non-null bounds are set, which leaves a Range open on that side. An upper bound is
     * always excluded, so adjacent buckets such as 0 to 10 and 10 to 20 do not both claim 10.
     */
    private void createRangeFilter(FacetFilter filter, int count, Object from, Object to, RangeFacet range, String displayValue) {
        filter.setField(range.getName());

        Range vr = new Range();

        if (from != null) {
            vr.setFrom(from);
        }

        if (to != null) {
            vr.setTo(to);
            vr.setToExcluded(true);
        }

        filter.setValue(new Value(vr, displayValue));
        filter.setCount(count);
    }
    
    /**
     * Same applied-filter rule as addRangeFilter. The filter's value is the interval key parsed by
     * SolrUtils.parseInterval, with the raw key kept as the display label.
     */
    private void addIntervalFilter(Facet facet, int count, IntervalFacet intervalFacet, IntervalFacet.Count interval, String displayValue, Response response) {
        FacetFilter filter = new FacetFilter();
        filter.setField(intervalFacet.getField());

        filter.setValue(new Value<>(SolrUtils.parseInterval(interval.getKey()), displayValue));
        filter.setCount(count);
        
        if (!ignoreAppliedFilters 
                || !response.getQuery().hasFilter(filter)) {
                logger.trace("Adding interval filter: {}", filter.getValue().getActualAsString());
                facet.addFilter(filter);
            }
    }
    
    /**
     * A Date is formatted with this thread's formatter, and anything else uses toString. Callers
     * check for null before calling, since a null argument would fail on toString.
     */
    private String formatRangeBoundary(Object rangeStartOrEnd) {
        return rangeStartOrEnd instanceof Date ? DEFAULT_DISPLAY_RANGE_FORMAT.get().format((Date) rangeStartOrEnd) : rangeStartOrEnd.toString();
    }    
    
    private Facts mapStatsToFacts(FieldStatsInfo statsInfo) {
        return mapStatsToFacts(null, statsInfo);
    }    
    
    /**
     * A null prefix adds no prefix, and the prefix price gives keys like price-max. Only the
     * statistics that are non-null become facts.
     */
    private Facts mapStatsToFacts(String prefix, FieldStatsInfo statsInfo) {
        
        Facts facts = new Facts();
        
        prefix = prefix == null ? "" : prefix + "-";
        
        if (statsInfo.getMax() != null) {
            facts.addValue(prefix + "max", statsInfo.getMax());
        }
        
        if (statsInfo.getMin() != null) {
            facts.addValue(prefix + "min", statsInfo.getMin());
        }
        
        if (statsInfo.getMean() != null) {
            facts.addValue(prefix + "mean", statsInfo.getMean());
        }
        
        if (statsInfo.getStddev() != null) {
            facts.addValue(prefix + "std_dev", statsInfo.getStddev());
        }
        
        if (statsInfo.getSum() != null) {
            facts.addValue(prefix + "sum", statsInfo.getSum());
        }
        
        if (statsInfo.getCardinality() != null) {
            facts.addValue(prefix + "cardinality", statsInfo.getCardinality());
        }
        
        if (statsInfo.getCountDistinct() != null) {
            facts.addValue(prefix + "distinct_count", statsInfo.getCountDistinct());
        }
        
        return facts;
    }
    
    /**
     * Builds one filter for a pivot value and, recursively, for its children. Each child attaches
     * itself to its parent as a related filter, so the root filter returned holds the whole tree.
     */
    private FacetFilter addPivotFilter(FacetFilter parent, PivotField pivotField) {

        FacetFilter filter = new FacetFilter();
        filter.setField(pivotField.getField());

        filter.setValue(new Value(pivotField.getValue()));
        filter.setCount(pivotField.getCount());

        // TODO: get existing filter and increment?
        if (pivotField.getFacetRanges() != null) {

            // Range facets nested under this pivot value become related filters of it. Their
            // bounds and labels are derived the same way as in setRangeFacets, but there is no
            // before or after bucket and no applied-filter check.
            for (RangeFacet<Object, Object> range : pivotField.getFacetRanges()) {
                
                Object gap = range.getGap();
                
                for (int i = 0; i < range.getCounts().size(); i++) {
                    
                    FacetFilter facetFilter = new FacetFilter();
                    facetFilter.setField(range.getName());

                    RangeFacet.Count count = range.getCounts().get(i);

                    Object from = StringUtils.parse(count.getValue());

                    Object to = getToForRangeFacet(range, gap, i, from, null, false);

                    String displayValue = formatRange(from, to);

                    createRangeFilter(facetFilter, count.getCount(), from, to, range, displayValue);

                    filter.addRelatedFilter(facetFilter);
                }
                
            }
        }

        // Stats computed under this pivot value are merged into its facts. Keys are prefixed with
        // the stats key, so a key of price gives price-max and price-mean.
        if (pivotField.getFieldStatsInfo() != null) {
            pivotField.getFieldStatsInfo().forEach((k,v) ->
              filter.getFacts().putAll(mapStatsToFacts(k, v))
            );
        }
        
        if (pivotField.getPivot() != null) {

            for (PivotField child : pivotField.getPivot()) {

                // The return value is not needed here, because the recursive call already attaches
                // the child to this filter through the parent argument.
                addPivotFilter(filter, child);
            }
        }

        // Only nested calls have a parent. The top-level call returns its filter for
        // setPivotFacets to add to the facet.
        if (parent != null) {

            parent.addRelatedFilter(filter);
        }

        return filter;
    }

    /**
     * Returns an empty label when either bound is missing. When the upper bound is a Date, both
     * bounds are formatted with DateUtils' UTC format, and otherwise both use toString.
     */
    private String formatRange(Object from, Object to) {
        if (from == null || to == null) {
            return "";
        }
        return to instanceof Date ? 
                DateUtils.getDateFormatInUTC().format(from)
                + " - " + DateUtils.getDateFormatInUTC().format(to) : from.toString()
                + " - " + to.toString();
    }
    
    /**
     * With a String gap such as +1DAY and a Date from, the gap is evaluated with from taken as
     * now, so the bucket ends one day later. If parsing throws, the error is logged and hasGap
     * stays false, so the fallback below is used instead.
     */
    private Object getToForRangeFacet(RangeFacet<Object, Object> range, Object gap, int i, Object from, Object to, boolean hasGap) {
        // For date ranges with a date math gap, apply the gap to the start; otherwise use the start of the
        // next count, or the range end for the last count
        if (gap != null 
                && gap instanceof String
                && from instanceof Date) {
            DateMathParser dmParser = new DateMathParser();
            dmParser.setNow((Date) from);
            try {
                to = dmParser.parseMath((String) gap);
                hasGap = true;
            } catch (ParseException e) {
               logger.error("Unable to compute end of range date with gap {}", gap, e);
            }
        }
        // Fallback example: for bucket starts 0, 10 and 20 and a range end of 30 with a non-String
        // gap, bucket i = 1 ends at the parsed start of bucket 2, and the last bucket ends at the
        // parsed range end.
        if (!hasGap) {
            to = i + 1 < range.getCounts().size() ? StringUtils.parse(range.getCounts().get(i+1).getValue())
                   : StringUtils.parse(range.getEnd());
        }
        return to;
    }

}
