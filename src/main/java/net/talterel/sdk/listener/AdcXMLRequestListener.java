package net.talterel.sdk.listener;

/**
 * XML要求に関する処理が完了したときに実行するためのリスナーです。
 */
public interface AdcXMLRequestListener {

    /**
     * XMLリクエスト処理が成功したときに呼び出されます。
     */
    public void onAdcXMLRequestSucceful();

    /**
     * XMLリクエストでタイムアウトが発生した場合に呼び出されます。
     * 
     * @param e
     */
    public void onAdcXMLRequestTimeout(Exception e);

    /**
     * XMLリクエスト処理でエラーが起きた場合に呼び出されます。
     */
    public void onAdcXMLRequestError(Exception e);
}
