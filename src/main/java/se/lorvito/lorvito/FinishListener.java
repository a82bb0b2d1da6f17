/*
 * Single-method callback whose finished() is called by the code that holds it.
 */
package se.lorvito.lorvito;

public interface FinishListener {
    public void finished();
}
