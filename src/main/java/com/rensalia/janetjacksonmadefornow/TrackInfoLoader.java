/*
 * Lets a caller stop a running tag read without depending on the task's class.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * A running track info task; AsyncTask.cancel implements it.
 */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
