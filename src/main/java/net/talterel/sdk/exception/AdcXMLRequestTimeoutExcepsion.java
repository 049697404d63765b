/*
 * Checked exception type with four pass-through constructors for message, cause, both or none; it
 * stores nothing beyond what Exception keeps, and callers must catch or declare it.
 */
package net.talterel.sdk.exception;

/**
 * XMLの読み込みがタイムアウトした場合の通知例外です。
 */
public class AdcXMLRequestTimeoutExcepsion extends Exception {

    private static final long serialVersionUID = 1L;

    public AdcXMLRequestTimeoutExcepsion(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AdcXMLRequestTimeoutExcepsion(String detailMessage) {
        super(detailMessage);
    }

    public AdcXMLRequestTimeoutExcepsion(Throwable throwable) {
        super(throwable);
    }

    public AdcXMLRequestTimeoutExcepsion() {
        super();
    }

}
