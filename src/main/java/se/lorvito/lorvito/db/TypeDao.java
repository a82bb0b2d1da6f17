/*
 * Defines persistence operations for TypeDB rows, including listing by group, single lookup and
 * counting.
 */
package se.lorvito.lorvito.db;

import java.util.List;

public interface TypeDao {

    void insert(TypeDB type);

    void delete(TypeDB... type);

    void update(TypeDB type);

    List<TypeDB> getAll(int groupId);

    List<TypeDB> getAll();

    TypeDB get(int id);

    int count();
}
