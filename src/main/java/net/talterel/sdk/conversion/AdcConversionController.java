/*
 * Keeps conversion records in a private SharedPreferences file and sends them when they are due.
 * The file name is a fixed prefix plus the config's properties suffix, and each record is stored
 * as a serialized AdcConversionData string keyed by article ID. saveConversionData turns ad data
 * into such a record and writes it. isSendedConversionData and isSavedConversionData read one
 * record back, and isSavedConversionData can also promote its installed flag. sendConversionData
 * walks every stored record, filters out the ones not yet ready, and hands the rest to
 * AdcConversionTask. The save and send methods are synchronized on the class; the two checks are
 * not.
 */
package net.talterel.sdk.conversion;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcConversionData;
import net.talterel.sdk.task.AdcConversionTask;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.StringSerializer;
import net.talterel.sdk.util.StringUtils;

/**
 * 成果送信処理制御クラス.
 */
public final class AdcConversionController implements AdcConstants {

    /**
     * 送信済みか確認します.
     * @param cvData ad data
     * @param config 広告ユニット設定情報
     * @return true if sended
     */
    public static boolean isSendedConversionData(final AdcAdData cvData, final AdcConfig config) {

        AdcConversionData scvData = null;
        // The file name must be built exactly as in the save methods so that lookups hit the same
        // preferences file; AdcConfig's constructor gives the suffix its default.
        StringBuffer cvFileName = new StringBuffer(CONVERSION_PREFERRENCES_FILE_NAME);
        cvFileName.append(config.getPropertiesSuffix());

        AdcLog.verbose("CONVERSION_PREFERRENCES_FILE_NAME:" + cvFileName.toString());
        final SharedPreferences pre =
                AdcUtils.getContext().getSharedPreferences(cvFileName.toString(), Context.MODE_PRIVATE);

        // A missing article ID yields null, which isEmpty treats as "not sent".
        String dataStr = pre.getString(cvData.getArticleId(), null);

        if (StringUtils.isEmpty(dataStr)) {
            return false;
        }

        try {
            // A stored string whose class can no longer be loaded counts as not sent instead of
            // propagating the exception.
            scvData = (AdcConversionData) StringSerializer.deserialize(dataStr);
            if (!scvData.isConversionSended()) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            AdcLog.error("AdcConversionController error:" + e);
            return false;
        }

        // Reached only when a record exists, deserializes, and has its sent flag set.
        return true;
    }

    /**
     * 端末に保持しているか確認します.
     * @param cvData ad data
     * @param config 広告ユニット設定情報
     * @return true if saved
     */
    public static boolean isSavedConversionData(final AdcAdData cvData, final AdcConfig config) {

        AdcConversionData scvData = null;
        StringBuffer cvFileName = new StringBuffer(CONVERSION_PREFERRENCES_FILE_NAME);
        cvFileName.append(config.getPropertiesSuffix());

        AdcLog.verbose("CONVERSION_PREFERRENCES_FILE_NAME:" + cvFileName.toString());
        final SharedPreferences pre =
                AdcUtils.getContext().getSharedPreferences(cvFileName.toString(), Context.MODE_PRIVATE);

        String dataStr = pre.getString(cvData.getArticleId(), null);

        if (StringUtils.isEmpty(dataStr)) {
            return false;
        }

        try {
            scvData = (AdcConversionData) StringSerializer.deserialize(dataStr);
            // Only a false-to-true change of the installed flag is written back. The install time
            // restarts at now, which also restarts the paid-app wait in sendConversionData, and
            // the action type is refreshed from the current ad data.
            if (!scvData.isInstalled() && cvData.isInstalled()) {

                AdcLog.verbose("update installed flag:" + scvData.getArticleId());
                scvData.setInstalled(true);
                scvData.setFirstInstallTime(new Date().getTime());
                scvData.setConversionActionType(cvData.getConversionActionType());
                saveConversionData(scvData, config);
            }

        } catch (ClassNotFoundException e) {
            AdcLog.error(e.getLocalizedMessage());
            return false;
        }

        // Any stored record that deserializes counts as saved, whether or not its installed flag
        // changed.
        return true;
    }

    /**
     * 成果を一時保存します.
     * @param cvData 成果情報
     * @param config 広告ユニット設定情報
     */
    public synchronized static void saveConversionData(final AdcAdData cvData, final AdcConfig config) {

        AdcLog.verbose("saveConversionData:" + cvData.toString());

        AdcConversionData scvData = new AdcConversionData();
        scvData.setArticleId(cvData.getArticleId());
        scvData.setPrice(cvData.getPrice());
        // appSearcher becomes the package name that sendConversionData later passes to
        // isPackageInstalled.
        scvData.setPackageName(cvData.getAppSearcher());
        scvData.setInstalled(cvData.isInstalled());
        // A record that is already installed when first saved is stored as sent, so
        // sendConversionData skips it; firstInstallTime stays 0 here.
        if (cvData.isInstalled()) {
            scvData.setConversionSended(true);
        }
        scvData.setConversionActionType(cvData.getConversionActionType());

        saveConversionData(scvData, config);
    }

    /**
     * 成果を一時保存します.
     * @param scvData 広告情報
     * @param config 広告ユニット設定情報
     */
    public synchronized static void saveConversionData(final AdcConversionData scvData, final AdcConfig config) {

        StringBuffer cvFileName = new StringBuffer(CONVERSION_PREFERRENCES_FILE_NAME);
        cvFileName.append(config.getPropertiesSuffix());

        AdcLog.verbose("CONVERSION_PREFERRENCES_FILE_NAME:" + cvFileName.toString());
        final SharedPreferences pre =
                AdcUtils.getContext().getSharedPreferences(cvFileName.toString(), Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = pre.edit();

        String dataStr = StringSerializer.serialize(scvData);

        // putString replaces any earlier record with the same article ID, so repeated saves
        // overwrite rather than duplicate; commit writes synchronously.
        editor.putString(scvData.getArticleId(), dataStr);
        editor.commit();
    }

    /**
     * 一時保存された成果を送信します.
     * @param config 広告ユニット設定情報
     */
    public synchronized static void sendConversionData(final AdcConfig config) {

        AdcLog.verbose("sendConversionData start.");

        StringBuffer cvFileName = new StringBuffer(CONVERSION_PREFERRENCES_FILE_NAME);
        cvFileName.append(config.getPropertiesSuffix());

        AdcLog.verbose("CONVERSION_PREFERRENCES_FILE_NAME:" + cvFileName.toString());
        final SharedPreferences pre =
                AdcUtils.getContext().getSharedPreferences(cvFileName.toString(), Context.MODE_PRIVATE);
        final Map<String, ?> map = pre.getAll();

        for (final Map.Entry<String, ?> entry : map.entrySet()) {

            final Object value = entry.getValue();

            try {
                // Every stored value is assumed to be a String holding a serialized
                // AdcConversionData.
                AdcConversionData cvData = (AdcConversionData) StringSerializer.deserialize((String) value);
                AdcLog.verbose("cv obj:" + cvData.toString());

                // 既に送信済みの場合
                if (cvData.isConversionSended()) {
                    continue;
                }

                // 未インストールの場合
                if (!cvData.isInstalled()) {
                    boolean isInstalled = AdcUtils.isPackageInstalled(cvData.getPackageName());
                    if (!isInstalled) {
                        // 未インストールの場合は処理しない
                        continue;
                    }
                    // The detected install is set only in memory; this method saves it only on the
                    // paid first-pass path or the non-sending action path below.
                    cvData.setInstalled(isInstalled);
                }

                // A paid app takes at least two passes. The first pass records the install time,
                // saves it and skips; later passes proceed only once
                // PAID_APP_INSTALL_COMPLETED_MINUTE minutes have elapsed. For example, with an
                // install recorded at 10:00 and a value of 30, passes before 10:30 skip.
                if (cvData.getPrice() > 0) {
                    // 有料アプリの場合は、インストール後から設定時間後以降に送信する。
                    if (cvData.getFirstInstallTime() == 0) {
                        cvData.setFirstInstallTime(new Date().getTime());

                        // installtime更新
                        AdcConversionController.saveConversionData(cvData, config);
                        continue;
                    } else {
                        Date now = new Date();
                        Calendar installedCal = Calendar.getInstance();
                        installedCal.setTime(new Date(cvData.getFirstInstallTime()));
                        installedCal.add(Calendar.MINUTE, PAID_APP_INSTALL_COMPLETED_MINUTE);

                        // before is strict, so a pass at exactly the deadline goes on to send.
                        if (now.before(installedCal.getTime())) {
                            // 送信時間を過ぎていないので処理しない
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            AdcLog.verbose("paid app skip articleId:" + cvData.getArticleId() + ",now date:"
                                    + sdf.format(now) + ",installed date:" + sdf.format(installedCal.getTime()));
                            continue;
                        }
                    }
                }

                // 送信しない成果のときは処理しない
                if (!StringUtils.isEmpty(cvData.getConversionActionType())
                        && !"0".equals(cvData.getConversionActionType())) {
                    AdcLog.verbose("no send cv:" + cvData.getArticleId());
                    cvData.setConversionSended(true);
                    saveConversionData(cvData, config);
                    continue;
                }

                // A new task is created for each record that passes every filter; this method does
                // not itself mark the record as sent.
                AdcConversionTask task = new AdcConversionTask(config);
                task.execute(cvData);

            } catch (ClassNotFoundException e) {
                // A record that fails to deserialize is logged and skipped, and the loop continues
                // with the next entry.
                AdcLog.error("AdcConversionController error:" + e);
            }
        }

        AdcLog.verbose("sendConversionData end.");

    }

}
