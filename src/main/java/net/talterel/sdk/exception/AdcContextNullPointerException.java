/*
 * Final unchecked exception type with only the default, message-less constructor.
 */
package net.talterel.sdk.exception;

/**
 * アプリ内ブラウザでのSDK初期化時のContextがnullの場合の通知例外です。
 */
public final class AdcContextNullPointerException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
