/*
 * Minimal contract for storing and fetching entities by a string id.
 */
package renretia.editor.service.persistence;

public interface BasicDAO<T> {

    T update(T entity);
    T create(T entity);
    T get(String id);

}
