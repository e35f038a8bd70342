/*
 * A ResponseTag whose platform can be set directly from the page.
 */
package renretia.ui.jsp.tag.platform;

import renretia.platform.Platform;

/**
 * A response tag over any platform: one given as an object (e.g. by EL) as well as a configured
 * one named platformName. Subclasses wrap the platform they are given by overriding
 * {@link #setPlatform(Platform)}.
 */
public class GenericPlatformTag extends ResponseTag {

    public GenericPlatformTag() {
        super(GenericPlatformTag.class);
    }

    /**
     * This override only widens the protected setter of ResponseTag to public, so the platform
     * becomes a settable tag attribute.
     */
    @Override
    public void setPlatform(Platform platform) {
        super.setPlatform(platform);
    }
}
