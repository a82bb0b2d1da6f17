package se.lorvito.lorvito.db;

import java.util.List;

public interface UserDao {
    void insert(final UserDB user);

    void delete(final UserDB user);

    /**
     * A call with a single UserDB binds to delete(UserDB), because Java picks the fixed-arity
     * overload before this varargs one.
     */
    void delete(final UserDB... users);

    void insert(final AttendantDB attendant);

    void update(final UserDB user);

    void update(final AttendantDB attendant);

    int count();

    UserDB get(final int uid);

    List<UserDB> getAll();

    AttendantDB getAttendant(final int aid);

    List<AttendantDB> getAttendants(final int uid);

    UserDB getWithEmail(final String email);

    void delete(final AttendantDB... attendants);

    List<AttendantDB> getAllAttendants();

    UserDB get();
}
