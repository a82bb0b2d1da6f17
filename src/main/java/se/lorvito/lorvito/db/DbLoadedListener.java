package se.lorvito.lorvito.db;

/**
 * Callback for a load without result: loaded on success, else error.
 */
public interface DbLoadedListener {
    public void loaded();
    public void error();
}
