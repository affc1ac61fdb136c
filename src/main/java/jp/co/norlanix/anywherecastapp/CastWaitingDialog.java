/*
 * Builds a waiting dialog on CustomDialogBase that the user cannot dismiss. It takes the base
 * dialog, prepares it with initDialog, then adds a centered message and an indeterminate spinner
 * to the dialog_content area. Both views share one layout params object, so they get the same full
 * width and bottom margin.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

//==================================================================================================
// CastWaitingDialog
//==================================================================================================
public class CastWaitingDialog extends CustomDialogBase {

    //----------------------------------------------------------------------------------------------
    // Builder
    public static class Builder {

        /**
         * Has no options; create() only returns a new dialog.
         */
        public CastWaitingDialog create() {
            CastWaitingDialog dialog = new CastWaitingDialog();
            return dialog;
        }

    }

    //----------------------------------------------------------------------------------------------
    // Dialog Create
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The base dialog must hold a LinearLayout with id dialog_content, because both views are
        // added to it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Init
        initDialog(dialog);

        // Not cancelable
        setCancelable(false);

        // Get Content Area
        LinearLayout layout = dialog.findViewById(R.id.dialog_content);

        // Create size option
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        llp.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);

        // Message
        TextView content = createTextView(getString(R.string.ID_CST_Info_0005));
        content.setGravity(Gravity.CENTER);
        // This llp object is reused for the spinner, so changing it here also changes the
        // spinner's layout.
        content.setLayoutParams(llp);
        layout.addView(content);

        // Progress
        ProgressBar progress = new ProgressBar(getActivity());
        progress.setIndeterminate(true);
        // Tints the spinner's drawable directly; Drawable.setTint needs API level 21 or later.
        progress.getIndeterminateDrawable().setTint(ContextCompat.getColor(getContext(), R.color.progress_bar));
        progress.setLayoutParams(llp);
        layout.addView(progress);

        return dialog;

    }

}
