/*
 * Checks under Robolectric how CustomCheckboxPreference binds its view holder. A title view with
 * id android.R.id.title that was set to a single line ends up with no line limit. A holder whose
 * layout has no such view binds without an exception.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void singleLineTitleBecomesMultiLine() {
        FrameLayout item = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        new CustomCheckboxPreference(context).onBindViewHolder(new PreferenceViewHolder(item));
        // setSingleLine(true) above set the limit to one line, so Integer.MAX_VALUE here shows the
        // bind lifted it.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void holderWithoutTitleBindsWithoutError() {
        new CustomCheckboxPreference(context).onBindViewHolder(
                new PreferenceViewHolder(new FrameLayout(context)));
    }
}
