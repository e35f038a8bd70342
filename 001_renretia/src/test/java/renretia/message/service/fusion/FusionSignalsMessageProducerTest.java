/*
 * Sends signals through the injected MessageProducer and confirms they arrive, by fetching the
 * Fusion server's stored-signal list over plain HTTP and searching it for each signal's random id.
 * The shared injector comes from FusionTestStart, which points the message.service.fusion
 * configuration at FUSION_URL before the program starts. The back-off test edits that live Fig
 * configuration and passes each change to the producer through configurationChanged. It restores
 * the profile and the interval in finally because the producer is shared with every later test.
 */
package renretia.message.service.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.message.MessageProducer;
import renretia.model.DataObject;
import renretia.search.fusion.FusionTestStart;
import renretia.util.FigUtils;

/**
 * Sends signals through the bound message producer to the Fusion stand-in (-Dfusion.url, by default
 * http://127.0.0.1:8764) and reads them back from its signals list.
 */
public class FusionSignalsMessageProducerTest {

    /**
     * Built once in start and shared by every test in the class.
     */
    private static Injector injector;

    @BeforeClass
    public static void start() {
        // FusionTestStart.injector also puts this injector back into RenreTiaApplication, in case
        // another test class started the application with a different one.
        injector = FusionTestStart.injector();
    }

    /**
     * A fresh UUID lets received pick this signal out from any left by earlier runs. The first
     * test expects query and docId back nested under params, while id, type and timestamp stay at
     * the top level.
     */
    private static DataObject signal(String type) {
        DataObject signal = new DataObject();
        signal.put("id", UUID.randomUUID().toString());
        signal.put("type", type);
        signal.put("timestamp", 1700000000000L);
        signal.put("query", "novel");
        signal.put("docId", "2");
        return signal;
    }

    /**
     * @return the signal of the given id the stand-in keeps at the path, or null
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> received(String path, Object id) throws Exception {
        // Each lookup opens a new default client, and try-with-resources closes it even when
        // parsing fails.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The body must be a JSON array of objects. Each object becomes a map, and the first
            // one whose id equals the given id is returned. A signal that never arrived yields
            // null, which the back-off test asserts for the dropped signal.
            String body = EntityUtils.toString(client.execute(new HttpGet(FusionTestStart.FUSION_URL + path)).getEntity());
            for (Map<String, Object> signal : (List<Map<String, Object>>) new ObjectMapper().readValue(body, List.class)) {
                if (id.equals(signal.get("id"))) {
                    return signal;
                }
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSignalLandsInFusionWithItsFields() throws Exception {
        // MessageProducer is looked up by its raw class, which is why the unchecked warning is
        // suppressed.
        MessageProducer<DataObject> producer = injector.getInstance(MessageProducer.class);
        DataObject click = signal("click");
        producer.send(click);

        // The read follows send with no wait in between.
        Map<String, Object> received = received("/api/apollo/signals/renretia_signals", click.get("id"));
        assertEquals("click", received.get("type"));
        // Jackson parses a JSON number as Integer or Long depending on its size, so the value is
        // read through Number before it is compared.
        assertEquals(1700000000000L, ((Number) received.get("timestamp")).longValue());
        // Map.equals compares entries only, so the immutable Map.of matches whatever map
        // implementation Jackson produced.
        assertEquals(Map.of("query", "novel", "docId", "2"), received.get("params"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void afterAFailedSendSendingPausesForTheBackoff() throws Exception {
        // The cast exposes setBackoffInterval and configurationChanged. It throws
        // ClassCastException if another producer is bound.
        FusionSignalsMessageProducer producer = (FusionSignalsMessageProducer) injector.getInstance(MessageProducer.class);
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        // This is the same Config object FusionTestStart gave protocol, host and port, so changing
        // it here changes what the producer reads on reload.
        Config signals = fig.get("message", "service", "fusion");
        String profileSignals = "/api/apollo/query/renretia/signals";
        // The test passes only if an interval of 1 has run out within the 1100 ms sleep that
        // follows.
        producer.setBackoffInterval(1);
        try {
            // A query profile Fusion does not know answers 404: the send fails
            signals.set("query-profile", "nosuch");
            // Each set is followed by a FigReloadedEvent so the producer rereads the fusion
            // section.
            producer.configurationChanged(new FigReloadedEvent(fig));
            DataObject lost = signal("click");
            // No assertion is made for this signal; its failed send is what starts the back-off.
            producer.send(lost);

            // The profile is mended, but within the back-off the next signal is dropped
            signals.set("query-profile", "renretia");
            producer.configurationChanged(new FigReloadedEvent(fig));
            DataObject dropped = signal("click");
            producer.send(dropped);
            // The profile now works, so this null shows the signal was skipped during the
            // back-off, not refused by Fusion.
            assertNull(received(profileSignals, dropped.get("id")));

            Thread.sleep(1100);
            DataObject sent = signal("click");
            producer.send(sent);
            // Once the sleep has outlasted the back-off, sending resumes with the mended profile.
            assertEquals("click", received(profileSignals, sent.get("id")).get("type"));
        } finally {
            // Puts the interval, the profile and the producer's loaded configuration back the way
            // the shared injector had them.
            producer.setBackoffInterval(10);
            signals.set("query-profile", "");
            producer.configurationChanged(new FigReloadedEvent(fig));
        }
    }
}
