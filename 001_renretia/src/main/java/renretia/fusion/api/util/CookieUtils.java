/*
 * Converts a servlet cookie into an Apache HttpClient cookie. It copies the name and value, copies
 * each optional attribute only when it is set, and turns the relative max age into an absolute
 * expiry date.
 */
package renretia.fusion.api.util;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieUtils {

  /**
   * Returns null for null input, so a cookie that may be absent can be passed straight through.
   */
  public static Cookie apacheCookieFromServletCookie(javax.servlet.http.Cookie servletCookie) {
    if (servletCookie == null) {
      return null;
    }

    String stringValue = servletCookie.getValue();
    BasicClientCookie apacheCookie = new BasicClientCookie(servletCookie.getName(), stringValue);

    stringValue = servletCookie.getDomain();

    if (stringValue != null) {
      apacheCookie.setDomain(servletCookie.getDomain());
    }

    stringValue = servletCookie.getPath();

    if (stringValue != null) {
      apacheCookie.setPath(servletCookie.getPath());
    }

    int maxAge = servletCookie.getMaxAge();

    // a negative max age marks a session cookie without an expiry date
    if (maxAge >= 0) {
      // The multiply is done in long so large ages cannot overflow int; a max age of 3600 gives
      // now plus 3,600,000 ms, and zero gives an expiry of now.
      apacheCookie.setExpiryDate(new Date(System.currentTimeMillis()+(maxAge*1000L)));
    }

    apacheCookie.setSecure(servletCookie.getSecure());

    stringValue = servletCookie.getComment();

    if (stringValue != null) {
      apacheCookie.setComment(servletCookie.getComment());
    }

    apacheCookie.setVersion(servletCookie.getVersion());

    return apacheCookie;
  }
}
