/*
 * Callback taking one status message per progress update.
 */
package com.next.vula;

public interface LoginProgressIndicator {

    void updateProgress(String msg);

}
