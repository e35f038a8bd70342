/*
 * Supplies the path pieces of one app's webapps endpoint to the URL building it inherits.
 */
package renretia.fusion.publish;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class FusionWebAppsApiRequestBuilder extends FusionWebserviceRequestBuilder {

  public static final String FUSION_APP = "fusion-app";

  public FusionWebAppsApiRequestBuilder(Fig fig) {
    super(fig);
  }

  @Override
  protected String getApi() {
    return "apps/";
  }

  /**
   * Reads the fusion-app parameter: a value of demo yields demo/webapps.
   */
  @Override
  protected String getExtension(Parameters params) {
    StringBuilder result = new StringBuilder();
    result.append(params.getParameterStringValue(FUSION_APP));
    result.append("/webapps");
    return result.toString();
  }

}
