/*
 * Declares a callback with a failure hook and a success hook that takes a result string and a
 * request code.
 */
package com.ps.journal.net;

public interface NetTwitterback {

    void onFailure();

    void onSuccess(String result, int requestcode);

}
