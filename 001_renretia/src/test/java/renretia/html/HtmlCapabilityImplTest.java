/*
 * Drives HtmlCapabilityImpl writing into a StringWriter and checks the exact markup. Tags are
 * written when created and ended when closed, conditions write only the branch taken, and validate
 * reports a parent closed over an open child, naming the writing class.
 */
package renretia.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.StringWriter;

import org.junit.Test;

public class HtmlCapabilityImplTest {

    private final StringWriter out = new StringWriter();

    /**
     * The class given here is the writer that validate names in its error.
     */
    private final HtmlCapabilityImpl html = new HtmlCapabilityImpl(out, HtmlCapabilityImplTest.class);

    @Test
    public void writesEachElementWhenItIsCreatedAndEndsItWhenClosed() throws Exception {
        // Null and empty class names are dropped, and several cls calls on one element join into
        // one class attribute.
        ContainerTag list = html.ul(html.cls("list", null, ""), html.id("results"));
        // A null title writes nothing, while an empty data attribute is still written. The href is
        // written as given, with no second escaping.
        html.li(html.cls("item"), html.title(null), html.cls("first"), html.attr("data-hits", ""))
                .with(html.a(html.href("?q=cats&amp;page=2"), html.cls("")).with(html.text("Cats")));
        // A null attribute is ignored, and closing input writes no end tag.
        html.input(html.attr("type", "hidden"), null).close();
        list.close().validate();

        assertEquals("<ul class=\"list\" id=\"results\">"
                + "<li class=\"item first\" data-hits=\"\"><a href=\"?q=cats&amp;page=2\">Cats</a></li>"
                + "<input type=\"hidden\">"
                + "</ul>", out.toString());
    }

    @Test
    public void writesOnlyTheBranchTaken() throws Exception {
        boolean[] ran = {false};

        // The false condition skips its span even though its inner true branch was built, and
        // otherwise writes only "else".
        html.div().with(
                html.when(false).use(html.span().with(html.when(true).use(html.text("nested")).otherwise())).otherwise(html.text("else")),
                html.when(true).use(html.text("then")).otherwise(html.p().with("not"), html.exec(() -> ran[0] = true)),
                html.text("!"));

        assertEquals("<div>elsethen!</div>", out.toString());
        // The exec in the branch not taken never runs.
        assertFalse(ran[0]);
    }

    @Test
    public void validateRejectsAnElementClosedOverAnOpenOne() throws Exception {
        ContainerTag list = html.ol();
        html.li();
        // Closing ol while li is still open is accepted here, and only validate reports it.
        list.close();

        try {
            list.validate();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("<ol> closed while <li> inside it was still open (written by " + getClass().getName() + ")", e.getMessage());
        }
    }
}
