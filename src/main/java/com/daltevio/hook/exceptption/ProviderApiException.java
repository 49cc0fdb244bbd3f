/*
 * Subclass of `ApiException` whose constructors hand a message, a cause, or both directly to the
 * matching superclass constructor.
 */
package com.daltevio.hook.exceptption;

public class ProviderApiException extends ApiException
{

    public ProviderApiException(String message) {
        super(message);
    }

    public ProviderApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProviderApiException(Throwable cause) {
        super(cause);
    }

}
