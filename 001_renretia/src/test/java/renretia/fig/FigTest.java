/*
 * Loads the conf configuration files through PropertiesLoader and checks lookup of nested config
 * nodes and their values. It then checks that configure fills fields annotated with Configure from
 * a Fig.
 */
package renretia.fig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renretia.fig.annotation.Configure;
import renretia.fig.loader.PropertiesLoader;

public class FigTest {

    static class Target {
        /**
         * Receives the whole figtest.inner node rather than a single value.
         */
        @Configure(with = "figtest.inner")
        Config inner;

        @Configure.Value(with = "figtest", name = "title")
        String title = "none";

        /**
         * The config text is converted to int, 7 in the conf files.
         */
        @Configure.Value(with = "figtest", name = "count")
        int count;

        @Configure.Value(with = "figtest", name = "absent")
        String absent = "kept";

        /**
         * With no with or name given, the conf files leave it null, but a Fig holding a servlet
         * config with an id key fills it.
         */
        @Configure.Value
        String id;
    }

    @Test
    public void readsNestedConfFiles() {
        Fig fig = Fig.getInstance(new PropertiesLoader("conf"));

        assertEquals("Top", fig.get("figtest").value("title").as_string());
        assertTrue(fig.get("figtest", "inner").value("flag").as_boolean());
        assertEquals("yes", fig.get("figtest", "inner").value("own").as_string());
        assertEquals(3, fig.get("figtest", "inner", "deep").value("depth").as_int());
        assertEquals("dotted", fig.get("figtest", "dotted", "name").value("from").as_string());
        // extension builds the dotted name of a child node from its parent's name.
        assertEquals("figtest.inner.deep", fig.get("figtest").extension("inner", "deep").toString());

        assertNull(fig.get("figtest", "missing"));
        assertNull(fig.get("nothing"));
        // has is false for a key that only a child node sets, and value then reads as an empty
        // string rather than null.
        assertFalse(fig.get("figtest").has("flag"));
        assertEquals("", fig.get("figtest").value("flag").as_string());
    }

    @Test
    public void configureFillsAnnotatedFields() {
        Target target = new Target();
        Fig.getInstance(new PropertiesLoader("conf")).configure(target);

        // A boolean value reads back as the text true.
        assertEquals("true", target.inner.value("flag").as_string());
        assertEquals("Top", target.title);
        assertEquals(7, target.count);
        // A missing value leaves the field's initial value in place.
        assertEquals("kept", target.absent);
        assertNull(target.id);

        Config conf = new Config("servlet");
        conf.set("id", "42");
        // Configuring again with another Fig only changes fields that this Fig can fill.
        Fig.with(conf).configure(target);
        assertEquals("42", target.id);
    }
}
