package net.talterel.sdk.data;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * view holder.
 */
public final class AdcViewHolder {

    /** text view(アプリ名). */
    public TextView appName;
    /** image view(アプリアイコン). */
    public ImageView appIcon;
    /** text view(アプリ説明文). */
    public TextView description;
    /** button view(ボタンアクション). */
    public Button button;
    /** text view(アプリ価格). */
    public TextView price;
    /** image view(上昇). */
    public ImageView arrowUpIcon;
    /** image view(下降). */
    public ImageView arrowDownIcon ;
}
