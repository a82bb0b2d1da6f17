package se.lorvito.lorvito;

/**
 * Callback for a request that answers with a message: result on success, error with the reason.
 */
public interface ResultListener {
    public void result(String message);
    public void error(String message);
}
