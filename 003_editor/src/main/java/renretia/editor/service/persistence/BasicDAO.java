package renretia.editor.service.persistence;

/**
 * Persistence contract behind the REST resources; objects are keyed by a string id.
 */
public interface BasicDAO<T> {

    T update(T obj);
    T create(T obj);
    T get(String id);

}
