package com.pelrelio.base.error;

/**
 * Error callback of screens and monitors. Implementers override the name they use;
 * dispatchers call onError, which reaches handleError.
 */
public interface ErrorHandler {
    default boolean handleError(int errId, int errCode) {
        return false;
    }

    default boolean handleAccountError(int errId, int errCode) {
        return handleError(errId, errCode);
    }

    default boolean handleErrorCode(int errId, int errCode) {
        return handleError(errId, errCode);
    }

    default boolean onError(int errId, int errCode) {
        return handleError(errId, errCode);
    }

    default boolean onErrorCode(int errId, int errCode) {
        return handleError(errId, errCode);
    }

    default boolean onOtherEvent(int errId, int errCode) {
        return handleError(errId, errCode);
    }
}
