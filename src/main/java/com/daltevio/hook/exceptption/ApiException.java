/*
 * Defines the checked exception for failed API calls, built from a message, a cause or both.
 */
package com.daltevio.hook.exceptption;

/**
 * Raised when an API call fails: the request, the response or its parsing.
 */
public class ApiException extends Exception
{

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

}
