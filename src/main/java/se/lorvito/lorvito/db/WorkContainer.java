/*
 * Holds the work list as sent by the server. getWork replaces a missing list with an empty one
 * that it keeps, so callers never get null.
 */
package se.lorvito.lorvito.db;

import java.util.ArrayList;
import java.util.List;

import se.lorvito.lorvito.model.Work;

/**
 * The work list as the server sends it.
 */
public class WorkContainer {
    private List<Work> work;

    public List<Work> getWork() {
        if (work == null) {
            work = new ArrayList<>();
        }
        return work;
    }

    public void setWork(List<Work> work) {
        this.work = work;
    }
}
