/*
 * Kinds under which the aggregator keeps separate, ordered URI lists.
 */
package renretia.web;

/**
 * The kinds of web resources a {@link ResourceProvider} contributes.
 */
public enum ResourceType {
    JS,
    CSS
}
