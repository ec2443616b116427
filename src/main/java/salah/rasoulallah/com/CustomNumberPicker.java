/*
 * A NumberPicker that restyles each EditText child as it is added, giving it a custom typeface,
 * text size 20 and black text. It hooks all three addView overloads. The two overloads that take
 * layout params load the typeface from assets before styling, and the single-argument one reuses
 * whatever typeface is already set.
 */
package salah.rasoulallah.com;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    Typeface typeface;

    public CustomNumberPicker(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        // This overload does not load the typeface. The EditText gets whatever typeface holds then,
        // which is null before either other overload has run.
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index,
                        android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The font is read from assets again on every add through this overload.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "about.otf");
        updateView(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "about.otf");
        updateView(child);
    }

    private void updateView(View view) {
        // Children that are not EditText are added unchanged.
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setTypeface(typeface);
            // This setTextSize overload interprets 20 as scaled pixels (sp).
            editText.setTextSize(20);
            editText.setTextColor(Color.BLACK);


        }
    }
}
