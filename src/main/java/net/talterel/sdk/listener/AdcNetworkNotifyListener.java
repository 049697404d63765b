package net.talterel.sdk.listener;

/**
 * リクエスト実行時の ネットワーク状態を監視し、 ネットワークが通知可能な状態でない場合に通知します。
 * 
 */
public interface AdcNetworkNotifyListener {

    /**
     * リクエスト実行時にネットワークへの接続が確認できない場合に通知します。
     */
    public void onAdcRequestNotReachableStatusError();
}
