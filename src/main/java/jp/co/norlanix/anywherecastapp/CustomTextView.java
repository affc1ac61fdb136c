/*
 * TextView that sets its typeface from AppManager when built. It uses the font named by the first
 * attribute of the CustomTextView styleable, or the default custom font when that attribute is
 * missing or empty, or when the view is created in code without attributes.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * カスタムフォントTextView
 *
 */
public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
        constructor();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructor(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructor(attrs);
    }

    private void constructor() {
        constructor(null);
    }

    private void constructor(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

            // Index 0 is the first attribute declared in the CustomTextView styleable, and
            // findCustomFont receives the name exactly as written.
            String font = array.getString(0);
            if (TextUtils.isEmpty(font)) {
                setTypeface(AppManager.getDefaultCustomFont());
            }
            else {
                setTypeface(AppManager.findCustomFont(font));
            }

            // Returns the TypedArray for reuse, so it must not be read after this line.
            array.recycle();
        }
        else {
            setTypeface(AppManager.getDefaultCustomFont());
        }
    }
}
