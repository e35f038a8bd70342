/*
 * Supplies the Fusion session API parts that FusionAuthenticator uses to build its endpoint URL
 * from Parameters. The API is "session?realmName=", the path prefix is empty, and the realm is the
 * extension. getParam chooses the realm from the "realm" parameter, the realm configured under
 * security.fusion and the "native" default.
 */
package renretia.security.fusion;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class SessionsApiRequestBuilder extends FusionWebserviceRequestBuilder {

    public static final String REALM_FIELD = "realm";
    public static final String SESSION_TIMEOUT_FIELD = "session-timeout";

    @Configure.Value(with = "security.fusion", name = "realm")
    private String realm;

    /**
     * Protected so a subclass can change the realm used when none is given or configured.
     */
    protected String defaultRealm = "native";

    @Inject
    public SessionsApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "session?realmName=";
    }

    @Override
    protected String getExtension(Parameters params) {
        return getParam(params, REALM_FIELD, realm, defaultRealm);
    }

    @Override
    protected String getPathPrefix(Parameters params) {
        return "";
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

}
