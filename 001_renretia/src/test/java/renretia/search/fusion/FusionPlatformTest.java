/*
 * Searches through the configured Fusion platform against the server at FUSION_URL, whose answers
 * come from Solr data. It covers query-pipeline and query-profile searches, per-user session
 * cookies, a single resend on a session timeout, licence enforcement in a real start, and how
 * FusionResponseAdapter turns a fusion section into messages and facts. start logs admin in once
 * and stores that session, while other users' sessions are set per test. fusion() calls
 * FusionTestStart.injector() each time so the application holds this class's injector again even
 * after the licence test replaced it. Tests that set query-profile on the shared platform remove
 * it in finally.
 */
package renretia.search.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.RenreTiaApplication;
import renretia.Start;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.http.model.RenretiaContext;
import renretia.license.LicenseException;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.auth.User;
import renretia.model.messages.Message;
import renretia.platform.Platform;
import renretia.platform.PlatformException;

/**
 * Searches the sample collection through the Fusion stand-in (-Dfusion.url, by default
 * http://127.0.0.1:8764), which hands the queries on to Solr's "renretia" core.
 */
public class FusionPlatformTest {

    /**
     * Shared by all tests; the Fusion sessions are stored in its FusionSessionStore.
     */
    private static Injector injector;

    @BeforeClass
    public static void start() throws Exception {
        injector = FusionTestStart.injector();
        // admin's session comes from a real login. No other user logs in: bob is later given a
        // stale cookie and carol gets no session at all.
        injector.getInstance(FusionSessionStore.class).set("admin", FusionTestStart.login("admin", "password123"));
    }

    /**
     * The result of the first call is dropped; it runs for the setInjector it does on every call.
     */
    private static Platform fusion() {
        FusionTestStart.injector();
        return injector.getInstance(ConfiguredPlatformProvider.class).get("platforms.fusion");
    }

    /**
     * The user name is the key that FusionSessionStore holds sessions under, as "admin" and "bob"
     * show.
     */
    private static Query query(String text, String user) {
        Query query = new Query();
        query.setValue(text);
        query.setUser(new User(user));
        return query;
    }

    /**
     * The ids are sorted so the assertions do not depend on the order in which results are ranked.
     */
    private static List<String> ids(Response response) {
        List<String> ids = new ArrayList<String>();
        for (Result result : response.getResults()) {
            ids.add(result.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void searchesThroughAQueryPipelineOrAQueryProfile() {
        Platform fusion = fusion();
        assertTrue(fusion instanceof FusionPlatform);
        // The context is set for this thread only and cleared in finally, so later tests on the
        // thread see no session value.
        RenretiaContext.set(new RenretiaContext());
        RenretiaContext.get().put("session", "activity-session-1");
        try {
            Response response = fusion.search(query("whale", "admin"));
            // Only document "2" matches whale.
            assertEquals(List.of("2"), ids(response));
            assertEquals("Moby Dick", response.getResults().get(0).getFields().get("title").getValue().getActual());
            assertSame(fusion, response.getPlatform());
            // Fusion's query id is kept with the response
            assertEquals(1, response.getFacts().get("fusionQueryId").size());

            // The platform is itself a Parameters, so the profile is set directly on the shared
            // instance and must be removed afterwards.
            Parameters parameters = (Parameters) fusion;
            try {
                parameters.setParameterValue("query-profile", "renretia");
                Response profiled = fusion.search(query("novel", "admin"));
                // With the renretia profile, novel matches 8 documents.
                assertEquals(8L, (long) profiled.getHits().getActual());
            } finally {
                parameters.removeParameter("query-profile");
            }
        } finally {
            RenretiaContext.set(null);
        }
    }

    @Test
    public void searchesWithNoSignedInUser() {
        // A user's session cookie goes with that user's searches only: bob's, which the stand-in
        // does not know, is refused for him, and then not sent for carol, who has no Fusion
        // session, nor for a query without a user (security off: no user parameters either).
        BasicClientCookie stale = new BasicClientCookie("id", "stale-session");
        injector.getInstance(FusionSessionStore.class).set("bob", FusionSessionUtils.fromCookies("bob", Arrays.asList(stale)));
        try {
            // The refusal comes back wrapped in a PlatformException; rootMessage walks its cause
            // chain to reach the session-timeout text.
            fusion().search(query("whale", "bob"));
            fail("a timed-out session was answered");
        } catch (PlatformException timedOut) {
            assertTrue(rootMessage(timedOut), rootMessage(timedOut).contains("session-timeout"));
        }
        // carol has no stored session, and her search succeeds, which shows bob's cookie was not
        // sent for her.
        assertEquals(List.of("2"), ids(fusion().search(query("whale", "carol"))));
        Query query = new Query();
        query.setValue("whale");
        // A query with no user at all is answered the same way.
        Response response = fusion().search(query);
        assertEquals(List.of("2"), ids(response));
    }

    @Test
    public void aSessionTimeoutIsResentOtherErrorsAreNot() {
        Platform fusion = fusion();
        Parameters parameters = (Parameters) fusion;

        // An unknown query profile: Fusion's 404 comes back as it is, without a resend
        try {
            parameters.setParameterValue("query-profile", "nosuch");
            fusion.search(query("novel", "admin"));
            fail("an unknown query profile answered");
        } catch (PlatformException refused) {
            // String.valueOf turns a null message into the text "null", so contains cannot throw
            // here.
            assertFalse(refused.getMessage(), String.valueOf(refused.getMessage()).contains("re-submit"));
            // The 404 shows up in the cause's message as not-found.
            assertTrue(refused.getCause().getMessage(), refused.getCause().getMessage().contains("not-found"));
        } finally {
            parameters.removeParameter("query-profile");
        }

        // A session the stand-in does not know: refused with session-timeout, re-sent once, then given up
        BasicClientCookie stale = new BasicClientCookie("id", "stale-session");
        injector.getInstance(FusionSessionStore.class).set("bob", FusionSessionUtils.fromCookies("bob", Arrays.asList(stale)));
        try {
            fusion.search(query("novel", "bob"));
            fail("a timed-out session was answered");
        } catch (PlatformException timedOut) {
            // Giving up after the resend is reported as INTERNAL_ERROR. The message gives the
            // attempt count, where the 404 case above must not mention re-submit at all.
            assertEquals(PlatformException.Type.INTERNAL_ERROR, timedOut.getType());
            assertTrue(timedOut.getMessage(), timedOut.getMessage().contains("after 1 attempts"));
            assertTrue(rootMessage(timedOut), rootMessage(timedOut).contains("session-timeout"));
        }
    }

    /**
     * Walks to the last cause in the chain and returns its message. For example, a
     * PlatformException caused by an exception with the message "session-timeout" gives that text.
     * String.valueOf turns a missing message into "null", so callers can call contains without a
     * null check.
     */
    private static String rootMessage(Throwable t) {
        String message = null;
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            message = cause.getMessage();
        }
        return String.valueOf(message);
    }

    @Test
    public void theProgramKeepsFusionBehindTheLicence() {
        try {
            RenreTiaApplication.getInstance().start(new Start());
            // fail throws an AssertionError. As an Error, it escapes the RuntimeException catch
            // and fails the test.
            fail("the start went through without a licence");
        } catch (RuntimeException refused) {
            // the licence manager ends the real start, once the injector is built
        }
        // From here on the application holds the real start's injector, until fusion() or
        // FusionTestStart.injector() puts the test one back.
        Injector program = RenreTiaApplication.getInstance().getInjector();
        assertNotSame("the real start built no injector", injector, program);
        Platform fusion = program.getInstance(ConfiguredPlatformProvider.class).get("platforms.fusion");
        try {
            // The same platform that answers in the other tests refuses this search with a
            // LicenseException.
            fusion.search(query("whale", "admin"));
            fail("Fusion was searched without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage() != null);
        }
    }

    @Test
    public void fusionSectionEntriesBecomeMessages() throws Exception {
        // Builds the shape of a Solr response body by hand: the fusionQueryId sits under
        // responseHeader.params, and the fusion section holds a string, a list, an empty list and
        // a nested NamedList.
        NamedList<Object> fusionSection = new NamedList<Object>();
        fusionSection.add("banner", "Welcome");
        fusionSection.add("landing-page", Arrays.asList("/sale", "/new"));
        fusionSection.add("none", new ArrayList<Object>());
        NamedList<Object> rule = new NamedList<Object>();
        rule.add("id", "r1");
        fusionSection.add("rule", rule);
        NamedList<Object> params = new NamedList<Object>();
        params.add("fusionQueryId", "q-1");
        NamedList<Object> header = new NamedList<Object>();
        header.add("params", params);
        NamedList<Object> body = new NamedList<Object>();
        body.add("responseHeader", header);
        body.add("fusion", fusionSection);
        // The QueryResponse is filled directly, so no server is involved in this test.
        QueryResponse engineResponse = new QueryResponse();
        engineResponse.setResponse(body);

        Response response = new Response();
        // custom is called on its own, outside any search.
        new FusionResponseAdapter().custom(response, engineResponse);

        assertEquals("Welcome", response.getMessages("banner").get(0).getValue());
        List<Object> pages = new ArrayList<Object>();
        // A list entry becomes one message per element, in the list's order. The empty list
        // produces no message at all.
        for (Message message : response.getMessages("landing-page")) {
            pages.add(message.getValue());
        }
        assertEquals(Arrays.asList("/sale", "/new"), pages);
        assertTrue(response.getMessages("none").isEmpty());
        // A nested NamedList becomes a Map value, which is why it is cast before the lookup.
        assertEquals("r1", ((java.util.Map) response.getMessages("rule").get(0).getValue()).get("id"));
        // The query id from the header becomes a one-element fact list rather than a message.
        assertEquals(List.of("q-1"), response.getFacts().get("fusionQueryId"));
    }
}
