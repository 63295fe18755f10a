/*
 * Keeps one running task and a single waiting slot. add starts a task at once when nothing is
 * running or waiting, and otherwise puts it in the slot; hasNext cancels the running task and
 * starts the waiting one if it has not yet run.
 */
package com.next.vula;

import android.os.AsyncTask;

public class Schedular {


    private final Object lock = new Object[0];
    private AsyncTask<Void, Void, GenericResult> currentTask;
    private AsyncTask<Void, Void, GenericResult> nextTask;


    public boolean add(AsyncTask<Void, Void, GenericResult> task){
        synchronized (lock){
            // A newer task overwrites any waiting one, so only the latest survives; add always
            // returns true.
            if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED || nextTask != null ){
                nextTask = task;
            } else {
                currentTask = task;
                currentTask.execute();
                nextTask = null;
            }
            return true;
        }
    }

    public boolean hasNext(){
        synchronized (lock){
            if (nextTask != null && nextTask.getStatus() == AsyncTask.Status.PENDING){
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                currentTask = nextTask;
                currentTask.execute();
                nextTask = null;
                return true;
            }
            return false;
        }
    }
}
