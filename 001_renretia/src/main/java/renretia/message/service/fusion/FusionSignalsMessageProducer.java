/*
 * Sends DataObject messages as JSON signals by HTTP POST to an endpoint built from the
 * "message/service/fusion" configuration. configure() runs at construction and again on each
 * FigReloadedEvent. It refreshes the credentials and rebuilds the endpoint, picking the
 * query-profile URL builder when that parameter is present. send() posts each message. After a
 * failed post it disables the channel for backoffInterval seconds and drops messages until
 * isEnabled() sees that the time has passed and an endpoint exists. Requests use Basic
 * authentication when service account credentials exist and a session-cookie context otherwise.
 */
package renretia.message.service.fusion;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.auth.AuthenticationRouter;
import renretia.message.MessageProducer;
import renretia.message.service.fusion.util.QueryProfileSignalsApiRequestBuilder;
import renretia.message.service.fusion.util.SignalsApiRequestBuilder;
import renretia.model.DataObject;
import renretia.model.Parameters;

@Singleton
public class FusionSignalsMessageProducer implements MessageProducer<DataObject> {

    private static Logger logger = LoggerFactory.getLogger(FusionSignalsMessageProducer.class);

    private static final int DEFAULT_BACKOFF_INTERVAL_SECONDS = 10;

    /**
     * This starts as true, so the first send attempts a post before isEnabled ever checks
     * signalsEndpoint.
     */
    private boolean enabled = true;

    /**
     * It starts at Long.MIN_VALUE, so the time check in isEnabled passes until the first failure
     * sets a real time.
     */
    private long nextActivationTime = Long.MIN_VALUE;

    private String signalsEndpoint;

    private UsernamePasswordCredentials credentials;

    /**
     * The value is in seconds; send converts it to milliseconds when scheduling reactivation.
     */
    private int backoffInterval = DEFAULT_BACKOFF_INTERVAL_SECONDS;

    private SignalsApiRequestBuilder signalUrlBuilder;

    private QueryProfileSignalsApiRequestBuilder queryProfileSignalsUrlBuilder;

    private AuthenticationRouter authenticationRouter;

    @Inject
    public FusionSignalsMessageProducer(
            Fig fig,
            AuthenticationRouter authenticationRouter,
            SignalsApiRequestBuilder signalUrlBuilder,
            QueryProfileSignalsApiRequestBuilder queryProfileSignalsUrlBuilder) {

        this.authenticationRouter = authenticationRouter;
        this.signalUrlBuilder = signalUrlBuilder;
        this.queryProfileSignalsUrlBuilder = queryProfileSignalsUrlBuilder;
        configure(fig);
    }

    private void configure(Fig fig) {

        // The builders are configured here, before getSignalsUrl calls them below.
        fig.configure(signalUrlBuilder);
        fig.configure(queryProfileSignalsUrlBuilder);
        // Credentials are read again on every reload. A null value switches postMessage to
        // session-cookie authentication.
        credentials = authenticationRouter.getServiceAccountCredentials();

        Config config = fig.get("message", "service", "fusion");

        // When this config is absent, signalsEndpoint keeps its earlier value: null at startup, or
        // the previous endpoint after a reload.
        if (config != null) {

            Parameters parameters = new Parameters();

            // Every config entry is copied into Parameters, so the builders see the whole
            // "message/service/fusion" section.
            config.map().forEach((k, v) -> parameters.addParameterValue(k, v));

            try {
                signalsEndpoint = getSignalsUrl(parameters);
            } catch (IllegalArgumentException ex) {
                logger.error("Unable to construct a valid URL to the Signals API: {}", ex);
                // A null endpoint stops isEnabled from turning the channel back on after a
                // backoff.
                signalsEndpoint = null;
            }

            logger.trace("Sending Fusion signals to the Signals API endpoint {}", signalsEndpoint);
        }
    }

    @Override
    public void send(final DataObject msg) {

        if (msg != null) {

            if (isEnabled()) {

                boolean posted = postMessage(msg);

                if (!posted) {

                    logger.warn("Error when sending message - disabling message channel and trying again after {}s", backoffInterval);

                    enabled = false;

                    // Example: with the default of 10 seconds, sending resumes once the clock
                    // reaches failure time + 10000 ms.
                    nextActivationTime = System.currentTimeMillis() + (backoffInterval * 1000);
                }
            } else {

                if (logger.isTraceEnabled()) {

                    logger.trace("Message channel is disabled - dropping message");
                }
            }
        }
    }

    public void setBackoffInterval(int backoffInterval) {
        this.backoffInterval = backoffInterval;
    }

    private boolean isEnabled() {

        if (enabled) {

            return true;
        } else {

            if (System.currentTimeMillis() >= nextActivationTime) {

                // Once the backoff has passed, the channel is turned back on only if an endpoint
                // exists. Otherwise it stays off, and the check repeats on the next send.
                enabled = (signalsEndpoint != null);
            }

            return enabled;
        }
    }

    private boolean postMessage(DataObject msg) {

        boolean posted = false;

        try {
            // A new client is built for each message and closed by try-with-resources when the
            // post finishes.
            try (final CloseableHttpClient client = HttpClientBuilder.create().build()) {

                URL fusionURL = new URL(signalsEndpoint);
                HttpPost httpPost = new HttpPost(fusionURL.toString());

                FusionSignalEncoder encoder = new FusionSignalEncoder();
                // If encoding fails, the payload is "" and is still posted.
                String payload = encoder.encode(msg);

                logger.trace("Posting signal {} to {}", payload, signalsEndpoint);

                HttpClientContext httpContext = null;

                httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

                if (credentials != null) {

                    logger.trace("Authenticating against Fusion with Basic auth");

                    // BasicScheme turns the credentials into an Authorization header added to the
                    // request.
                    httpPost.addHeader(new BasicScheme().authenticate(credentials, httpPost, null));
                } else {

                    logger.trace("Authenticating against Fusion using a session cookie");

                    httpContext = authenticationRouter.populateContextWithSessionCookie();
                }

                // httpContext stays null on the Basic authentication path.
                final HttpResponse response = client.execute(httpPost, httpContext);

                // Only 204 No Content counts as success. Any other status, including 200, returns
                // false, which makes send disable the channel.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {

                    logger.warn("Received {} status code from Fusion with reason phrase: {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                } else {

                    logger.trace("Successfully posted a signal to {}", signalsEndpoint);

                    posted = true;
                }
            }
        } catch (MalformedURLException ex) {

            logger.error("The URL {} is malformed", signalsEndpoint, ex);
        } catch (JsonProcessingException ex) {

            logger.error("Unable to construct JSON", ex);
        } catch (AuthenticationException ex) {

            logger.error("Unable to authenticate against Fusion", ex);
        } catch (IOException ex) {

            logger.error("Unable to send signal to Fusion", ex);
        }

        return posted;
    }

    /**
     * When a "query-profile" parameter is present, the query-profile builder is used; otherwise
     * the plain builder is used. The method throws IllegalArgumentException when the parameters
     * are null or empty or no builder applies, and configure() catches it.
     */
    private String getSignalsUrl(Parameters params) throws IllegalArgumentException {

        if (params != null && !params.isEmpty()) {

            if (queryProfileSignalsUrlBuilder != null && params.hasParameter("query-profile")) {

                return queryProfileSignalsUrlBuilder.build(params);
            } else if (signalUrlBuilder != null) {

                return signalUrlBuilder.build(params);
            }
        }

        throw new IllegalArgumentException("The Fusion Signals configuration is not provided - unable to construct a valid URL to the Signals API");
    }

    /**
     * EventBus calls this once the module has registered this instance, so a reload reconfigures
     * the same producer that sends messages.
     */
    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {

        logger.debug("Fig hierarchy reloaded - resetting Fusion message producer settings");
        configure(event.getFig());
    }
}
