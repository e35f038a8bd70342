/*
 * Signal subtype whose constructor passes the TYPE "annotation" to Signal, so its instances carry
 * that type.
 */
package renretia.activity.signals;

/**
 * Signal of an annotation (bookmark, comment or link) being made; built by AnnotationEventSubscriber.
 */
public class AnnotationSignal extends Signal {

    public static final String TYPE = "annotation";

    public AnnotationSignal() {
        super(TYPE);
    }
}
