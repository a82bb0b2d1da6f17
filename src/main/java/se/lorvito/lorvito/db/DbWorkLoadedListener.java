package se.lorvito.lorvito.db;

import java.util.List;

import se.lorvito.lorvito.model.Work;

/**
 * Callback for work loads: a whole list, a single Work, or an error.
 */
public interface DbWorkLoadedListener {
    public void loaded(List<Work> work);
    public void loadedOne(Work work);
    public void error();
}
