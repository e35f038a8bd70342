package renretia.media.csv;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.media.export.ExportBatchPlatform;
import renretia.model.Field;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.Platform;

public class CSVExportBatchPlatform extends ExportBatchPlatform {

    private static final Logger logger = LoggerFactory.getLogger(CSVExportBatchPlatform.class);

    /**
     * This is set by each response. printRow walks it for both the header and data rows, so all
     * rows share one column order.
     */
    protected ColumnHeaders columnHeaders;
    protected String delimiter;

    private class ColumnHeaders {

        private List<String> columnHeaders;

        public ColumnHeaders() {

        }

        public void add(String columnHeader) {
            columnHeaders.add(columnHeader);
        }

        public List<String> getColumnHeaders() {
            return columnHeaders;
        }

        public void setColumnHeaders(List<String> columnHeaders) {
            this.columnHeaders = columnHeaders;
        }
    }

    public CSVExportBatchPlatform(final Platform platform, final EventBus eventBus, final String delimiter) {
        super(platform, eventBus);
        this.columnHeaders = new ColumnHeaders();
        this.delimiter = delimiter;
    }

    @Override
    public void onResponse(final Response response) {

        logger.debug("Got response");

        List<String> headerNames = new ArrayList<String>();

        // Write out header row with field names
        if (response.getQuery().getFields().length() > 0 && !response.getQuery().getFields().equals("*")) {

            // The fields are defined in the query as a comma-separated list
            // This is the most accurate reflection of which fields will be
            // paginated through.
            headerNames = Arrays.asList(response.getQuery().getFields().split(","));
        } else {

            // If * is used for the fields then find a result with the most fields.
            List<Result> results = response.getResults();
            if (results != null && !results.isEmpty()) {
                // Try to find a results record that contains the largest number of fields
                Result result = getResultWithMaximumNumberOfFields(results);
                for (Field field : result.getFields().values()) {
                    headerNames.add(field.getName());
                }
            }
        }

        // With no header names, no printer is created and no header row is written.
        if (headerNames != null && !headerNames.isEmpty()) {
            // Store the header names for when we need to write them out
            columnHeaders.setColumnHeaders(headerNames);
            printHeaderRow();
        }
    }

    private CSVPrinter printer;

    private void printHeaderRow() {

        try {
            // A new printer is created on the inherited writer for each response, replacing any
            // earlier one.
            printer = new CSVPrinter(writer, delimiter == null || delimiter.isEmpty() ? CSVFormat.DEFAULT : CSVFormat.DEFAULT.builder().setDelimiter(delimiter).build());

            printRow(null, true);

        } catch (IOException ex) {
            logger.error("Unable to print header row to the CSV printer", ex);
        }
    }

    /**
     * The list must be non-empty. Ties keep the earlier result, so field counts 3, 5, 5 pick the
     * second result.
     */
    public Result getResultWithMaximumNumberOfFields(List<Result> results) {
        Result thisResult = results.get(0);
        int numberOfFields = 0;
        for (Result result : results) {
            if (result.getFields().size() > numberOfFields) {
                thisResult = result;
                numberOfFields = result.getFields().size();
            }
        }
        return thisResult;
    }

    @Override
    public void addResults(final List<Result> results, long page) {

        logger.debug("Got results for page {}", page);

        try {
            for (Result result : results) {
                printRow(result);
            }
        } catch (IOException ex) {
            logger.error("Unable to print result row to the CSV printer", ex);
        }
    }

    private void printRow(final Result result) throws IOException {
        printRow(result, false);
    }

    private void printRow(final Result result, boolean isHeader) throws IOException {

        for (String headerName : columnHeaders.getColumnHeaders()) {
            if (isHeader) {
                printer.print(headerName);
            } else {
                // A field missing from a result is printed as an empty cell, so the row still
                // lines up with the header.
                String fieldValue = "";
                // Now find this field name in the map of result fields, and get the value if it exists
                Field field = result.getFields().get(headerName);
                if (field != null) {
                    fieldValue = field.getValue().getActualAsString();
                }
                printer.print(fieldValue);
            }
        }

        // Ends the record after one cell per header name.
        printer.println();
    }

}
