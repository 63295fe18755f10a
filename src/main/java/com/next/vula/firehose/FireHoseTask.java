/*
 * One unit of work returning a single result; FireHoseNosel calls compute on each task.
 */
package com.next.vula.firehose;

public interface FireHoseTask<T> {
    T compute();
}
