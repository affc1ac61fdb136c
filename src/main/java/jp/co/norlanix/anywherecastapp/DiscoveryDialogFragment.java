/*
 * Shows a non-cancelable searching dialog with a message, an indeterminate spinner and a CANCEL
 * button, and looks for devices through the shared PS4Communication from AppManager.
 * onCreateDialog starts the service, and only after onServiceBegan does it start discovery with an
 * OnDiscoveryListener. When discovery completes with names, the dialog closes and reports
 * BUTTON_POSITIVE with them. With no names, the content is replaced by a reason message and CANCEL
 * by an OK button that reports BUTTON_POSITIVE with the empty list. onDestroy cancels discovery
 * and stops the service.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbezo.ps4communication.PS4Communication;

import java.util.ArrayList;

public class DiscoveryDialogFragment extends CustomDialogBase {
    interface OnResultListener {
        /**
         * result is a DialogInterface button constant. The outcomes are: CANCEL gives
         * (BUTTON_NEGATIVE, empty list), a search with no results then OK gives (BUTTON_POSITIVE,
         * empty list), and a successful search gives (BUTTON_POSITIVE, names).
         */
        void onSucceeded(int result, ArrayList<String> params);
        /**
         * Only reached through onCancel; with setCancelable(false) in onCreateDialog, back presses
         * and outside taps do not trigger it.
         */
        void onCanceled();
    }

    private OnResultListener resultListener;
    // PS4Communication holds the discovery listener weakly, so the fragment keeps it while it lives.
    private OnDiscoveryListener discoveryListener;

    /**
     * There is no fallback to a target fragment or the activity here, so results go nowhere unless
     * this is called. The field is not kept in arguments, so a recreated fragment has it null.
     */
    public void setOnResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        initDialog(dialog);

        // キャンセル不可能な状態を設定
        setCancelable(false);

        // 共通領域作成
        LinearLayout content = (LinearLayout)dialog.findViewById(R.id.dialog_content);

        // One LayoutParams object is shared by the message and the spinner, so both get full width
        // and the same bottom margin.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);
        TextView text = createTextView(getString(R.string.ID_CST_Dialog_0007));
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(layout);
        content.addView(text);

        ProgressBar progress = new ProgressBar(getActivity());
        progress.setIndeterminate(true);
        progress.getIndeterminateDrawable().setTint(ContextCompat.getColor(getContext(), R.color.progress_bar));
        progress.setLayoutParams(layout);
        content.addView(progress);

        // ボタン作成
        LinearLayout buttons = (LinearLayout)dialog.findViewById(R.id.dialog_buttons);

        // CANCELボタンを追加
        Button button = createNegativeButton();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ダイアログを終了
                dismiss();

                // 終了ハンドラをコールする
                if (resultListener != null) {
                    // CANCEL reports BUTTON_NEGATIVE with a new empty list rather than calling
                    // onCanceled. Discovery is stopped in onDestroy, not here.
                    resultListener.onSucceeded(DialogInterface.BUTTON_NEGATIVE, new ArrayList<String>());
                }
            }
        });
        buttons.addView(button);

        // サービス開始
        AppManager.getPS4Communication().startService(getActivity(), new PS4Communication.ServiceListener() {
            @Override
            public void onServiceBegan() {
                // ネットワークデバイスの検索を開始
                discoveryListener = new OnDiscoveryListener();
                // Discovery starts only once the service reports that it began. Storing the
                // listener in the field before startDiscovery keeps it alive for the whole search.
                AppManager.getPS4Communication().startDiscovery(discoveryListener);
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // キャンセルハンドラをコールする
        if (resultListener != null) {
            resultListener.onCanceled();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels discovery before stopping the service that discovery runs on; this runs however
        // the dialog ended, including CANCEL and a completed search.
        AppManager.getPS4Communication().cancelDiscovery();
        AppManager.getPS4Communication().stopService();
    }

    private class OnDiscoveryListener implements PS4Communication.DiscoveryListener {
        @Override
        public void onDiscoveryCompleted(final ArrayList<String> names, int reason) {
            // Once the fragment is detached, the result is dropped and no listener is called.
            if (isDetached()) {
                return;
            }

            // An empty list keeps the dialog open and rebuilds it in place: content and buttons
            // are cleared, then refilled with the reason message and a single OK button.
            if (names.size() == 0) {
                // ネットワークデバイスが見つからなかった場合、メッセージを変更してOKボタンに変更する
                LinearLayout content = (LinearLayout)getDialog().findViewById(R.id.dialog_content);
                content.removeAllViews();

                String message;
                // REASON_NO_WIFI selects ID_CST_Dialog_0012. Any other value selects
                // ID_CST_Dialog_0011.
                if (reason == PS4Communication.REASON_NO_WIFI) {
                    message = getString(R.string.ID_CST_Dialog_0012);
                }
                else {
                    message = getString(R.string.ID_CST_Dialog_0011);
                }

                TextView textView = createTextView(message);
                content.addView(textView);

                LinearLayout buttons = (LinearLayout)getDialog().findViewById(R.id.dialog_buttons);
                buttons.removeAllViews();
                Button button = createPositiveButton();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ダイアログを終了
                        dismiss();

                        // 終了ハンドラをコールする
                        if (resultListener != null) {
                            // names is empty here, so the caller gets BUTTON_POSITIVE with a list
                            // of size 0. The size is what separates this outcome from a successful
                            // search.
                            resultListener.onSucceeded(DialogInterface.BUTTON_POSITIVE, names);
                        }
                    }
                });
                buttons.addView(button);
            }
            else {
                // ネットワークデバイスが見つかった場合、正常終了と判断する
                dismiss();

                // 終了ハンドラをコールする
                if (resultListener != null) {
                    // Any non-empty list, even one with a single name, closes the dialog at once
                    // with no user confirmation.
                    resultListener.onSucceeded(DialogInterface.BUTTON_POSITIVE, names);
                }
            }
        }
    }

    /**
     * ダイアログを生成するビルダークラス
     *
     */
    public static class Builder {
        /**
         * DiscoveryDialogFragmentオブジェクトの生成
         *
         * @return 生成したDiscoveryDialogFragmentオブジェクト
         */
        public DiscoveryDialogFragment create() {
            // Takes no settings and sets no arguments, so every dialog it makes behaves the same.
            DiscoveryDialogFragment dialog = new DiscoveryDialogFragment();
            return dialog;
        }
    }
}
