package net.talterel.sdk.listener;

import net.talterel.sdk.banner.AdcBanner;
import net.talterel.sdk.data.AdcBannerData;

/**
 * アドクロス認証バナーのイベントを受け取るためのリスナー
 * 
 */
public interface AdcBannerListener {

    /**
     * <p>
     * 広告データの画像をロードされたときに呼び出されます。
     * </p>
     * 
     * @param bannerData
     */
    public void onAdcBannerDidFinishLoad(AdcBannerData bannerData);

    /**
     * <p>
     * 広告を受信されたときに呼び出されます。
     * </p>
     * 
     * @param bannerData
     */
    public void onAdcBannerDidReceiveAd(AdcBannerData bannerData);

    /**
     * <p>
     * 広告を受信失敗したときに呼び出されます。
     * </p>
     * 
     * @param bannerFailResult
     */
    public void onAdcBannerDidFailReceiveAd(AdcBanner.BannerFailResult bannerFailResult);

}
