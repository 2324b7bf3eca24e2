// Stand-in for the support library's CheckBoxPreference, which no reachable registry serves. It
// hands on to the platform's CheckBoxPreference and binds it to the holder's view.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Parent is the platform class, unlike the library's.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        onBindView(holder.itemView);
    }
}
