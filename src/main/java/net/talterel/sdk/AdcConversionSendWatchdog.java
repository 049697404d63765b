/*
 * Sends stored conversion data for every properties suffix on a repeating Handler loop. start
 * schedules the first run one interval ahead. Each handled message runs doExec and schedules the
 * next one while isRepeat is true. stop ends the loop and sends once more at once; stopForce ends
 * it without sending.
 */
package net.talterel.sdk;

import android.os.Handler;
import android.os.Message;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

public final class AdcConversionSendWatchdog {

	/**
	 * Converts seconds to milliseconds once, when the class loads: 60 gives 60000.
	 */
	private static final int REPEAT_INTERVAL = AdcUtils.getConversionTimterInterval()*1000;
	
	private static boolean isRepeat = true;
	
	private static final int MESSAGE_WHAT = 100;
	
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (isRepeat) {
				doExec();
				sendMessageDelayed(obtainMessage(MESSAGE_WHAT), REPEAT_INTERVAL);
			}
		}

	};
	
	public static void start() {
		AdcLog.debug("AdcConversionSendWatchdog start.");
		isRepeat = true;
		// Clearing pending messages keeps a second start call from running two loops.
		handler.removeMessages(MESSAGE_WHAT);
		Message message = new Message();
		message.what = MESSAGE_WHAT;
		
		handler.sendMessageDelayed(message, REPEAT_INTERVAL);
	}
	
	public static void stop() {
		AdcLog.debug("AdcConversionSendWatchdog stop.");
		isRepeat = false;
		handler.removeMessages(MESSAGE_WHAT);
		
		doExec();
	}
	
	public static void stopForce() {
		AdcLog.debug("AdcConversionSendWatchdog stopForce.");
		isRepeat = false;
		handler.removeMessages(MESSAGE_WHAT);
	}

	private static void doExec( ) {
		// Suffix "" for index 0 and "1" onward after that. The network is checked before each
		// send.
		for (int i =0;i<AdcConstants.PROPERTIES_COUNT;i++){
			AdcConfig config = new AdcConfig();
			if (i == 0) {
				config.setPropertiesSuffix("");
			} else {
				config.setPropertiesSuffix(Integer.toString(i));
			}
			if(AdcUtils.isNextworkConnected()){
				AdcConversionController.sendConversionData( config );
			}
		}
	}
}
