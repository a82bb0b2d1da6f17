/*
 * Callback with one method for each answer to a yes-or-no question.
 */
package se.lorvito.lorvito;

public interface ConfirmListener {
    public void yes();
    public void no();
}
