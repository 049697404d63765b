package net.talterel.sdk.listener;

/**
 * ポイント付与通達イベントリスナーです。
 */

public interface AdcPointReceiveListener {
	/**
	 * ポイント付与通達イベントリスナーです。
	 * @param item_name 広告案件名
	 * @param point 加算ポイント
	 * @param reward 報酬金
	 */

	public void onAdcPointAssignment(String item_name, float point, int reward);

}
