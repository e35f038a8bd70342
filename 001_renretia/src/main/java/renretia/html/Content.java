package renretia.html;

/**
 * Something written to the page by the HTML helpers: an element, a text or the outcome of a
 * condition. Content writes itself when it is created, so passing it to
 * {@link ContainerTag#with(Content...)} or {@link ContainerTag#append(Content...)} only orders
 * the calls; it is not written again.
 */
public interface Content {
}
