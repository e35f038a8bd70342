/*
 * Resolves localized strings and Values from one named resource bundle for a fixed locale through
 * Localisation. Each lookup passes the same LocalizerControl, whose cache time-to-live comes from
 * the bundleTimeToLive property of the renretia config, read once at construction.
 */
package renretia.util;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.Value;
import renretia.util.html.Localizer;

public class LocalizerImpl implements Localizer {

    private static final Logger logger = LoggerFactory.getLogger(LocalizerImpl.class);

    /**
     * Configuration property to set the time to live of the localization bundle in milliseconds.
     */
    public static final String TIME_TO_LIVE_PROPERTY = "bundleTimeToLive";

    private final Locale locale;

    private final String bundleName;

    private LocalizerControl control;
    
    public LocalizerImpl(Locale locale, String bundleName, Fig fig) {
        
        this.locale = locale;
        this.bundleName = bundleName;

        // -1 marks the TTL as unset; LocalizerControl treats any negative value read from config
        // the same way.
        long timeToLive = -1L;

        // The TTL is read only from the "renretia" config. A missing Fig, config or property keeps
        // the default.
        if (fig != null && fig.get("renretia") != null) {

            Config conf = fig.get("renretia");

            if (conf.has(TIME_TO_LIVE_PROPERTY)) {

                timeToLive = conf.value(TIME_TO_LIVE_PROPERTY).as_long();

                if (logger.isTraceEnabled()) {
                    logger.trace("Using {} ms as resource bundle TTL", timeToLive);
                }

            }

        }


        control = new LocalizerControl(timeToLive);

        if (logger.isTraceEnabled()) {
            logger.trace("Created Localizer for [{}]", locale.getLanguage());
        }
    }
    
    @Override
    public Value getLocalized(Value value) {
        return Localisation.localize(Localisation.getBundle(bundleName, locale, control), value);
    }

    @Override
    public String getLocalized(String key) {
        return Localisation.get(bundleName, locale, key, control);
    }

    /**
     * Extends the UTF-8 bundle control only to override the cache TTL. A non-negative configured
     * value, in milliseconds, is returned as is; a negative one defers to the parent control's
     * TTL.
     */
    static class LocalizerControl extends Localisation.UTF8Control {

        private long timeToLive;

        LocalizerControl(long timeToLive) {
            this.timeToLive = timeToLive;
        }

        @Override
        public long getTimeToLive(String baseName, Locale locale) {

            return timeToLive >= 0L ? timeToLive : super.getTimeToLive(baseName, locale);

        }
    }
    
}
