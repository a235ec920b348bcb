/*
 * Unchecked exception with a fixed message, stored by ApiTask when there is no connectivity.
 */
package com.ralbelor.net;

public class NoInternetConnectionException extends RuntimeException {

    public NoInternetConnectionException() {
        super("No internet connection");
    }
}
