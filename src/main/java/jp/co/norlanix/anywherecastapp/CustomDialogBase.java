/*
 * Gives dialog fragments a shared frame: initDialog drops the title bar, sets the dialog_base
 * layout and paints the window background. Its two-argument form then inflates a given layout into
 * the dialog_content container. createTextView and createButton build views for subclasses to
 * place, and createButton sets weights so that buttons share a row.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 共通ダイアログの基底クラス
 * タイトルなしのダイアログに、共通の枠(dialog_viewport, dialog_content, dialog_buttons)を設定します。
 */
public class CustomDialogBase extends DialogFragment {

    /**
     * ダイアログの初期化
     *
     * @param dialog 共通の枠を設定するダイアログ
     */
    protected void initDialog(Dialog dialog) {
        // The title feature has to be requested before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_base);
        // getContext is used here, so the fragment has to be attached when this runs.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.dialog_background)));
    }

    /**
     * コンテンツ付きのダイアログの初期化
     *
     * @param dialog 共通の枠を設定するダイアログ
     * @param layout dialog_contentに展開するレイアウト
     */
    protected void initDialog(Dialog dialog, int layout) {
        initDialog(dialog);
        // The frame from dialog_base is already in place because of the call above. The cast needs
        // dialog_content to be a LinearLayout.
        LinearLayout content = (LinearLayout)dialog.findViewById(R.id.dialog_content);
        // attachToRoot is true, so the inflated views go straight into content and take layout
        // params from that LinearLayout.
        LayoutInflater.from(getActivity()).inflate(layout, content, true);
    }

    /**
     * テキストビューの生成
     */
    protected TextView createTextView(String text) {
        // The text colour is set to white after construction, so it overrides any colour that
        // CustomTextView sets.
        TextView textView = new CustomTextView(getActivity());
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        return textView;
    }

    /**
     * ボタンの生成(ボタン領域を均等に分け合う)
     */
    protected Button createButton(String text) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setTypeface(AppManager.getDefaultCustomFont());
        // A width of 0 with weight 1.0 splits a horizontal row evenly. For example, three buttons
        // each get a third of the row, however long their text is.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        return button;
    }

    /**
     * The positive and negative buttons differ only in their string resource.
     */
    protected Button createPositiveButton() {
        return createButton(getString(R.string.button_positive));
    }

    protected Button createNegativeButton() {
        return createButton(getString(R.string.button_negative));
    }
}
