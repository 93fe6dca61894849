/*
 * Outcome of an asynchronous cloud step; a failure carries its CloudResult reason.
 */
package com.pelrelio.cloud;

public interface CloudResultCallback {
    void onSuccess();

    void onFailure(CloudResult cloudResult);
}
