/*
 * List row view that wraps the item_single_choice layout and exposes its radio button through
 * Checkable. A ListView in single-choice mode can then check and uncheck the row by calling
 * setChecked. Each constructor ends in constructor(), which inflates the layout and keeps the
 * radio button that isChecked and setChecked forward to.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;

/**
 * チェック可能なリストアイテム
 *
 */
public class CustomSingleChoiceItem extends FrameLayout implements Checkable {
    /** ラジオボタン */
    private RadioButton radioButton;

    /** Dynamically Creates CustomSingleChoiceItem Instance */
    public CustomSingleChoiceItem(Context context) {
        super(context);
        constructor();
    }

    /** Dynamically Creates CustomSingleChoiceItem Instance */
    public CustomSingleChoiceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructor();
    }

    /** Dynamically Creates CustomSingleChoiceItem Instance */
    public CustomSingleChoiceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructor();
    }

    /**
     * コンストラクタ
     */
    private void constructor() {
        // The inflated layout must contain R.id.radio_button; otherwise radioButton stays null and
        // isChecked and setChecked throw.
        addView(inflate(getContext(), R.layout.item_single_choice, null));

        radioButton = (RadioButton)findViewById(R.id.radio_button);
    }

    /* (非 Javadoc)
     * @see android.widget.Checkable#isChecked()
     */
    @Override
    public boolean isChecked() {
        return radioButton.isChecked();
    }

    /* (非 Javadoc)
     * @see android.widget.Checkable#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    /* (非 Javadoc)
     * @see android.widget.Checkable#toggle()
     */
    @Override
    public void toggle() {
        // ON/OFFの切り替えではないため、無視する
    }
}
