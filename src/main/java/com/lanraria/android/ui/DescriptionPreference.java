/*
 * Read-only preference that shows its title and summary as one paragraph in a single TextView from
 * a custom layout.
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanraria.android.IdRes;
import com.lanraria.android.LayoutRes;

public class DescriptionPreference extends Preference {
    public DescriptionPreference(Context context, AttributeSet s) {
        super(context, s);
        // Disabled so the row cannot be clicked; it only displays text.
        setEnabled(false);
        setLayoutResource(LayoutRes.description_preference);
    }

    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        TextView text = (TextView) view.findViewById(IdRes.text);
        CharSequence title = getTitle();
        CharSequence summary = getSummary();
        // A null or empty title shows the summary alone. Otherwise the text is the title, one
        // space, then the summary: for title Mode and summary Auto it reads "Mode Auto", and the
        // span covers indexes 0 to 4, which is just the title.
        if (title == null || title.length() <= 0) {
            text.setText(summary);
        } else {
            // Title is shown in bold, followed by the summary
            SpannableString content = new SpannableString(String.format("%s %s", new Object[]{title, summary}));
            content.setSpan(new StyleSpan(1), 0, title.length(), 0);
            text.setText(content);
        }
        return view;
    }
}
