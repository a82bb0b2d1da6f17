package se.lorvito.lorvito.db;

import se.lorvito.lorvito.model.UserModel;

/**
 * Callback delivering a UserModel or an error; StartActivity treats null as failure.
 */
public interface DbUserLoadedListener {
    public void loaded(UserModel model);
    public void error();
}
