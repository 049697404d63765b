/*
 * Checked exception type with four constructors that pass a detail message, a cause, both or
 * nothing unchanged to Exception; callers must catch or declare it.
 */
package net.talterel.sdk.exception;

/**
 * 何らかのセキュリティリスクがあることを通知する例外です。
 */
public class AdcSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdcSecurityException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdcSecurityException(String detailMessage) {
        super(detailMessage);
    }

    public AdcSecurityException(Throwable throwable) {
        super(throwable);
    }

    public AdcSecurityException() {
        super();
    }

}
