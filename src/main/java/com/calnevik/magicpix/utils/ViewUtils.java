/*
 * Inflates the text_view layout and returns its root, with the inner TextView centered and set to
 * the given text.
 */
package com.calnevik.magicpix.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnevik.magicpix.R;

public class ViewUtils {
    public static View getTextView(Context context, ViewGroup parent, String text) {
        // attachToRoot is false, so parent only informs the inflated layout params; the caller
        // must add the returned view itself.
        View textViewContainer = LayoutInflater.from(context).inflate(R.layout.text_view, parent, false);

        TextView textView = (TextView)textViewContainer.findViewById(R.id.text_view);

        // These LinearLayout params replace the ones from the layout file. Their centered gravity
        // applies when the TextView's parent is a LinearLayout.
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewLayoutParams);
        textView.setText(text);
        return textViewContainer;
    }
}
