/*
 * Generic lookup from name to instance: get finds or makes an instance by name, and set registers
 * one under a name.
 */
package renretia.conf;

/**
 * Hands out named instances of T, and keeps the ones registered under a name.
 */
public interface ConfigurationProvider<T> {

    /**
     * @param name the name of the instance, e.g. the dotted path of its configuration
     * @return the instance, or null when none can be found or made
     */
    T get(String name);

    void set(String name, T instance);

}
