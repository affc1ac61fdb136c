/*
 * Shows a non-cancelable, multi-page tutorial dialog. Each page's title and message come from
 * string array resources, and its image comes from a fixed drawable list. The button's click
 * handler advances pageIndex and updates the three views. After the last page it dismisses the
 * dialog and notifies the optional OnCompletedListener.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TutorialDialogFragment extends CustomDialogBase {

    /**
     * Index of the page shown. pageMax is the page count, taken from the shorter of the two string
     * arrays.
     */
    private int pageIndex;
    private int pageMax;
    private String[] titles;
    private String[] texts;
    private int[] imageIds;

    private TextView title;
    private TextView message;
    private ImageView image;

    private OnCompletedListener onCompletedListener;

    public void setOnCompletedListener(OnCompletedListener listener) {
        onCompletedListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        initDialog(dialog, R.layout.dialog_tutorial_content);
        // With cancel disabled, back presses and outside taps do not close the dialog, so the
        // button is the only way out.
        setCancelable(false);

        // Layout Params.
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);

        // Get view objects.
        title = (TextView)dialog.findViewById(R.id.tutorial_title_text);
        message = (TextView)dialog.findViewById(R.id.tutorial_message_text);
        image = (ImageView)dialog.findViewById(R.id.tutorial_image);
        Button nextBtn = (Button)dialog.findViewById(R.id.tutorial_button);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is advanced before the check, so a click on the last page makes it
                // equal pageMax and finishes the tutorial.
                pageIndex++;
                if (pageIndex >= pageMax) {
                    dismiss();
                    // The listener is optional; without one the dialog just closes.
                    if (onCompletedListener != null) {
                        onCompletedListener.onCompleted();
                    }
                } else {
                    title.setText(titles[pageIndex]);
                    message.setText(texts[pageIndex]);
                    image.setImageDrawable(ContextCompat.getDrawable(getContext(), imageIds[pageIndex]));

                    String buttonText;
                    // Every page except the last shows the next label. With three pages, indexes 0
                    // and 1 say next and index 2 says exit.
                    if (pageIndex < (pageMax - 1)) {
                        buttonText = getString(R.string.button_next);
                    } else {
                        buttonText = getString(R.string.button_exit);
                    }

                    Button nextBtn = (Button)v;
                    nextBtn.setText(buttonText);
                }
            }
        });
        nextBtn.setTypeface(AppManager.getDefaultCustomFont());

        // Initialize dialog contents.
        titles = getResources().getStringArray(R.array.tutorial_titles);
        texts = getResources().getStringArray(R.array.tutorial_texts);
        pageIndex = 0;
        // Taking the shorter array keeps each page index valid in both the title and text arrays.
        pageMax = Math.min(titles.length, texts.length);
        title.setText(titles[pageIndex]);
        message.setText(texts[pageIndex]);
        imageIds = new int[] {
                R.drawable.cast_tutorial,
                R.drawable.cast_tutorial,
                R.drawable.cast_tutorial2
        };
        image.setImageDrawable(ContextCompat.getDrawable(getContext(), imageIds[pageIndex]));
        String buttonText;
        // Same label rule as the click handler, so a single-page tutorial starts on the exit
        // label.
        if (pageIndex < (pageMax - 1)) {
            buttonText = getString(R.string.button_next);
        } else {
            buttonText = getString(R.string.button_exit);
        }
        nextBtn.setText(buttonText);

        return dialog;
    }

    /**
     * Only the base state is saved. onCreateDialog resets pageIndex to 0, so a recreated dialog
     * starts again at the first page.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Completed event listener.
    interface OnCompletedListener {
        void onCompleted();
    }
}
