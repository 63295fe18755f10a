/*
 * Runs an array of tasks in parallel by recursively halving the index range until a piece holds at
 * most Constants.FIRE_HOST_SEQUENTIAL_CUTOFF tasks, then computing that piece sequentially. Every
 * thread writes into the same output array, each at its own task's index, so no two threads share
 * a slot; runAndGetResult starts the work on the caller's thread.
 */
package com.next.vula.firehose;

import com.next.vula.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class FireHoseNosel<T> extends Thread implements Runnable{
    private FireHoseTask[] dataIn;
    private T[] dataOut;
    private int min;
    private int max;

    /** Run FireHoseTasks until completed */
    public FireHoseNosel(FireHoseTask[] dataIn) {
        this.dataIn = dataIn;
        dataOut = (T[]) new Object[dataIn.length];
        min = 0;
        max = dataIn.length;
    }
    public FireHoseNosel(FireHoseTask[] dataIn, T[] dataOut, int min, int max) {
        this.dataIn = dataIn;
        this.dataOut = dataOut;
        this.min = min;
        this.max = max;
    }

    @Override
    public void run() {
        if(max-min<=Constants.FIRE_HOST_SEQUENTIAL_CUTOFF){
            for(int i = min; i < max; i++) {
                dataOut[i] = (T) dataIn[i].compute();
            }
        }else{
            // split the range in halves: one on a new thread, one on this thread
            Thread one = new FireHoseNosel(dataIn, dataOut, min, ((max+min)/2));
            // With min 0 and max 10 the split point is 5, giving halves [0,5) and [5,10).
            Thread two = new FireHoseNosel(dataIn, dataOut, ((max+min)/2), max);
            one.start();
            two.run();
            try {
                // Joining keeps run from returning before the started half has filled its slots.
                one.join();
            }catch (Exception ignore){}
        }
    }

    public ArrayList<T> runAndGetResult(){
        run();
        ArrayList<T> list =  new ArrayList<>(Arrays.asList(dataOut));
        // Tasks that returned null are removed, so result positions need not match task positions.
        list.removeAll(Collections.singleton(null));
        return list;
    }

}
