package se.lorvito.lorvito.db;

import se.lorvito.lorvito.model.Type;

/**
 * Callback delivering one loaded Type, or error without any failure detail.
 */
public interface DbTypeLoadedListener {
    public void loaded(Type type);
    public void error();
}
