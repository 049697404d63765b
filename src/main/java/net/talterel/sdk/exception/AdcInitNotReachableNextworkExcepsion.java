/*
 * Checked exception type whose four constructors hand a message, a cause, both or neither straight
 * to Exception, so any method that throws it must declare it and its callers must catch or
 * re-declare it.
 */
package net.talterel.sdk.exception;

/**
 * インターネット接続が利用できないことを通知する例外です。
 */
public class AdcInitNotReachableNextworkExcepsion extends Exception {

    private static final long serialVersionUID = 1L;

    public AdcInitNotReachableNextworkExcepsion(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdcInitNotReachableNextworkExcepsion(String detailMessage) {
        super(detailMessage);
    }

    public AdcInitNotReachableNextworkExcepsion(Throwable throwable) {
        super(throwable);
    }

    public AdcInitNotReachableNextworkExcepsion() {
        super();
    }

}
