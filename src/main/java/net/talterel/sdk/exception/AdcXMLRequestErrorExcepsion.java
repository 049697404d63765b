/*
 * Checked exception type whose constructors forward a message, a cause, both or neither to
 * Exception without adding state, so throwing methods must declare it.
 */
package net.talterel.sdk.exception;

/**
 * XMLの読み込みに失敗した場合の通知例外です。
 */
public class AdcXMLRequestErrorExcepsion extends Exception {

    private static final long serialVersionUID = 1L;

    public AdcXMLRequestErrorExcepsion(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdcXMLRequestErrorExcepsion(String detailMessage) {
        super(detailMessage);
    }

    public AdcXMLRequestErrorExcepsion(Throwable throwable) {
        super(throwable);
    }

    public AdcXMLRequestErrorExcepsion() {
        super();
    }

}
