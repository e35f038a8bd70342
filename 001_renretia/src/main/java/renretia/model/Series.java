/*
 * Holds tabular data as a header of column names and a list of rows, each row a list of values.
 * Rows are either added whole with add, or built value by value with buffer and then committed
 * with flush. The buffer is XmlTransient, so only the header and rows take part in XML binding.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class Series implements Serializable {

    private List<String> header;
    private List<List<Object>> series;

    @XmlTransient
    private List<Object> buffer;

    public Series(String... headers) {
        header = new ArrayList<String>(Arrays.asList(headers));
        series = new ArrayList<List<Object>>();
        buffer = new ArrayList<Object>(headers.length);
    }

    public List<String> getHeader() {
        return header;
    }

    public void header(String... headers) {
        header.addAll(Arrays.asList(headers));
    }

    public List<List<Object>> getSeries() {
        return series;
    }

    public void setSeries(List<List<Object>> series) {
        this.series = series;
    }

    /**
     * Only rows longer than the header are rejected and shorter rows are stored as given, e.g.
     * with a two-column header add(1) and add(1, 2) succeed but add(1, 2, 3) throws.
     */
    public void add(Object... values) throws RuntimeException {
        if (values.length > header.size()) {
            throw new RuntimeException("Attempting to add a greater number of columns than specified by header");
        }
        // Arrays.asList returns a fixed-size list, so a stored row cannot later grow or shrink.
        series.add(Arrays.asList(values));
    }

    public void buffer(Object... values) {
        buffer.addAll(Arrays.asList(values));
    }

    public void flush() throws RuntimeException {
        // Because flush goes through add, an overlong buffer throws before the reset below and
        // keeps its values; on success a fresh empty buffer replaces it.
        add(buffer.toArray(new Object[buffer.size()]));
        buffer = new ArrayList<Object>(getHeader().size());
    }
}
