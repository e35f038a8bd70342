/*
 * Lets the wrapped platform be read and replaced after construction.
 */
package renretia.platform;

/**
 * A platform that hands its work on to another platform.
 */
public interface WrapperPlatform extends Platform {

    void setPlatform(Platform platform);

    Platform getPlatform();

}
