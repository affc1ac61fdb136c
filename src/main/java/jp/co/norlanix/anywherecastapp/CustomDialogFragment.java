/*
 * Shows a configurable dialog built from argument values: an optional centered title and message,
 * then either a vertical slider or a list when items are given, then content from an
 * OnCustomContent handler, then CANCEL and/or OK buttons. The nested Builder writes each setting
 * into the fragment's arguments Bundle, and onCreateDialog reads them back by the same string
 * keys, so the two sides must keep matching keys. Each way of finishing (list tap, slider release,
 * CANCEL, OK) dismisses the dialog and then reports to OnResultListener with the request code and
 * the caller's params Bundle. onCancel reports cancellation separately. The listener comes from
 * setOnResultListener, or onAttach falls back to the target fragment or the activity.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * カスタムダイアログ用フラグメント
 *
 */
public class CustomDialogFragment extends CustomDialogBase {
    /** ボタンタイプ */
    public static enum ButtonType {
        /** ボタン非表示 */
        NONE,
        /** OK */
        OK,
        /** CANCEL */
        CANCEL,
        /** OK/CANCEL */
        OK_CANCEL
    }

    /**
     * ダイアログが閉じられた事のリスナ
     *
     */
    interface OnResultListener {
        /**
         * ダイアログ終了時に呼び出される
         *
         * @param requestCode リクエストコード
         * @param result リストの場合は選択位置、スライダーの場合はつまみの位置の値、それ以外はボタンの種別をDialogInterfaceの値で返す。
         * @param params パラメータ
         */
        void onSucceeded(int requestCode, int result, Bundle params);

        /**
         * ダイアログがキャンセルされた時に呼び出される
         *
         * @param requestCode リクエストコード
         * @param params パラメータ
         */
        void onCanceled(int requestCode, Bundle params);
    }

    /**
     * ダイアログにコンテンツを追加する場合のリスナ
     *
     */
    interface OnCustomContent {
        /**
         * コンテンツ領域作成時に呼び出される
         *
         * @param context コンテキスト
         * @param viewGroup コンテンツ領域
         */
        void onCreateContent(Context context, LinearLayout viewGroup);
    }

    /** ダイアログ終了を応答するインターフェースの登録リスナ */
    private OnResultListener resultListener;
    /** ダイアログにコンテンツを追加する場合のリスナ */
    private OnCustomContent customContent;

    /**
     * 結果リスナの登録
     *
     * @param listener OnResultListenerインターフェースのリスナ
     */
    public void setOnResultListener(OnResultListener listener) {
        // A listener set here before the fragment attaches wins, because onAttach only looks for a
        // fallback while resultListener is still null. It is a plain field, not an argument, so a
        // fragment the system recreates starts with it null.
        resultListener = listener;
    }

    /**
     * コンテンツ領域作成ハンドラの登録
     *
     * @param custom OnCustomContentインターフェースを実装した、コンテンツ領域作成時のリスナ
     */
    public void setOnCustomContent(OnCustomContent custom) {
        // onCreateDialog calls this handler after the list or slider and before the buttons, so
        // its views sit between them. Like resultListener it is not stored in the arguments, so a
        // recreated fragment has it null until it is set again.
        customContent = custom;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When a target fragment is set, only that fragment is considered; the activity is checked
        // only when there is no target fragment. If the chosen candidate does not implement
        // OnResultListener, the field stays null and every result callback below is skipped by its
        // null check.
        if (resultListener == null) {
            Fragment targetFragment = getTargetFragment();
            // onAttachよりも先にsetOnResultListener()が呼ばれていなければリスナが設定されていないため、ここで設定する
            if (targetFragment != null) {
                // フラグメントからの呼び出しの場合、フラグメントのターゲットからコールバックを取得する
                if (targetFragment instanceof OnResultListener) {
                    resultListener = (OnResultListener)targetFragment;
                }
            }
            else {
                // コンテキストのアクティビティからコールバックを取得する
                if (activity instanceof OnResultListener) {
                    resultListener = (OnResultListener)activity;
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is dereferenced directly throughout, so arguments must be set as
        // Builder.create() does. The dialog_content and dialog_buttons lookups below depend on the
        // view that initDialog gives this new Dialog, so initDialog must run first.
        Dialog dialog = new Dialog(getActivity());
        initDialog(dialog);

        // キャンセル可能な状態を設定
        setCancelable(getArguments().getBoolean("cancelable"));

        // 共通領域作成
        LinearLayout content = (LinearLayout)dialog.findViewById(R.id.dialog_content);

        // タイトル作成
        String title = getArguments().getString("title");
        // Title and message share one layout: full width, centered text, and the common bottom
        // margin. Each is skipped when it is null or empty.
        if (!TextUtils.isEmpty(title)) {
            TextView text = createTextView(title);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);
            text.setLayoutParams(layout);
            content.addView(text);
        }

        // メッセージ作成
        String message = getArguments().getString("message");
        // Added after the title, so it comes below it in the content container.
        if (!TextUtils.isEmpty(message)) {
            TextView text = createTextView(message);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);
            text.setLayoutParams(layout);
            content.addView(text);
        }

        // Items decide the middle section: null or an empty array adds neither a slider nor a
        // list. With items, vertical_slider chooses between a slider whose position is the item
        // index and a tappable list.
        String[] items = getArguments().getStringArray("items");
        if (items != null && items.length > 0) {
            boolean bVerticalSlider = getArguments().getBoolean("vertical_slider");
            if (bVerticalSlider) {
                // 縦方向スライダーを追加
                SeekBar seekBar = createVerticalSeekBar(items);
                // Only onStopTrackingTouch reacts. Progress changes while dragging report nothing,
                // and the result is sent once, when the user lets go of the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ダイアログを終了
                        dismiss();

                        // 終了ハンドラをコールする
                        if (resultListener != null) {
                            // Progress is the item index because the slider's max is items.length
                            // - 1; with items {"Low","Mid","High"}, releasing on the last stop
                            // reports 2.
                            resultListener.onSucceeded(getRequestCode(), seekBar.getProgress(), getArguments().getBundle("params"));
                        }
                    }
                });

                content.addView(seekBar);
            }
            else {
                // リストを追加
                ListView list = createListView(items);
                // One tap both selects and finishes: the tapped position is reported at once, with
                // no OK confirmation needed.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // ダイアログを終了
                        dismiss();

                        // 終了ハンドラをコールする
                        if (resultListener != null) {
                            // position is 0-based and never negative, so it cannot collide with
                            // the negative DialogInterface button codes that the button handlers
                            // pass in the same result parameter (BUTTON_POSITIVE is -1,
                            // BUTTON_NEGATIVE is -2).
                            resultListener.onSucceeded(getRequestCode(), position, getArguments().getBundle("params"));
                        }
                    }
                });
                content.addView(list);
            }
        }

        // Runs after the list or slider exists and before the buttons are made, so anything the
        // handler adds to content appears below them.
        if (customContent != null) {
            // カスタムコンテンツ生成ハンドラをコールする
            customContent.onCreateContent(getActivity(), content);
        }

        // ボタン作成
        LinearLayout buttons = (LinearLayout)dialog.findViewById(R.id.dialog_buttons);
        // A missing button_type matches neither test below, so no buttons are shown, the same as
        // NONE. The Builder's default for button_type is null.
        ButtonType buttonType = (ButtonType)getArguments().getSerializable("button_type");
        // CANCEL is added before OK, so with OK_CANCEL it is the first child of the buttons
        // container.
        if (buttonType == ButtonType.CANCEL || buttonType == ButtonType.OK_CANCEL) {
            // CANCELボタンを追加
            Button button = createNegativeButton();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ダイアログを終了
                    dismiss();

                    // 終了ハンドラをコールする
                    if (resultListener != null) {
                        // Pressing CANCEL goes through onSucceeded with BUTTON_NEGATIVE, not
                        // through onCanceled; onCanceled is only reached through onCancel.
                        resultListener.onSucceeded(getRequestCode(), DialogInterface.BUTTON_NEGATIVE, getArguments().getBundle("params"));
                    }
                }
            });
            buttons.addView(button);
        }
        if (buttonType == ButtonType.OK || buttonType == ButtonType.OK_CANCEL) {
            // OKボタンを追加
            Button button = createPositiveButton();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ダイアログを終了
                    dismiss();

                    // 終了ハンドラをコールする
                    if (resultListener != null) {
                        // Reports BUTTON_POSITIVE (-1). A caller can tell it apart from a list or
                        // slider result by its negative sign.
                        resultListener.onSucceeded(getRequestCode(), DialogInterface.BUTTON_POSITIVE, getArguments().getBundle("params"));
                    }
                }
            });
            buttons.addView(button);
        }

        return dialog;
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // DialogFragment calls this when the dialog is cancelled, such as by a back press while
        // cancelable is true. The button, list and slider handlers close with dismiss(), which
        // does not lead here.
        super.onCancel(dialog);

        // キャンセルハンドラをコールする
        if (resultListener != null) {
            // params is null when the Builder was given none, because create() only stores it when
            // it is non-null; the same holds for every onSucceeded call.
            resultListener.onCanceled(getRequestCode(), getArguments().getBundle("params"));
        }
    }

    /**
     * リクエストコードを取得
     *
     * @return リクエストコード
     */
    private int getRequestCode() {
        // Gives -1 when the Builder's setRequestCode was never called, and 0 if the arguments lack
        // the key entirely.
        return getArguments().getInt("request_code");
    }

    /**
     * リストに項目を追加したレイアウトの生成
     *
     * @param items リスト項目
     * @return 生成されたビュー
     */
    private ListView createListView(String[] items) {
        ListView listView = new ListView(getActivity());

        String defaultItem = getArguments().getString("default_item");
        // With a default item, the list uses a SimpleAdapter over custom_single_choice_item rows
        // and CHOICE_MODE_SINGLE. Without one, it uses a plain ArrayAdapter over item_simple_text
        // rows with no choice mode.
        if (!TextUtils.isEmpty(defaultItem)) {
            // 初期選択がある場合は、SingleChoiceModeに設定し、初期化する
            String[] from = new String[]{"label"};
            // from and to pair up by index: the map key "label" built by makeItemList fills the
            // view R.id.label in each row.
            int[] to = new int[]{R.id.label};
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), makeItemList(items), R.layout.custom_single_choice_item, from, to);
            listView.setAdapter(simpleAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // 指定したラベルに一致する項目を初期選択する
            for (int i = 0; i < items.length; i++) {
                // Only the first exact match is checked; for items {"A","B","B"} with default "B",
                // row 1 is checked. If nothing matches, no row starts checked.
                if (TextUtils.equals(items[i], defaultItem)) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
        else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_simple_text, items);
            listView.setAdapter(adapter);
        }

        // Rows get no divider, and the list uses the same full-width layout and bottom margin as
        // the title and message.
        listView.setDivider(null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);
        listView.setLayoutParams(layout);

        return listView;
    }

    /**
     * 縦方向スライダーの生成
     *
     * @param items リスト項目
     * @return 生成されたビュー
     */
    private SeekBar createVerticalSeekBar(String[] items) {
        VerticalSeekBar seekbar = new VerticalSeekBar(getActivity());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER;
        layout.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_content_bottom_margin);
        seekbar.setLayoutParams(layout);
        seekbar.setLabels(items);
        // The range 0..items.length-1 makes each stop one item: 4 items give progress 0 to 3. A
        // single item gives max 0, so the thumb has one position.
        seekbar.setMax(items.length - 1);
        // Starts at the first item; the default lookup below may move it.
        seekbar.setProgress(0);
        seekbar.setProgressDrawIndependence(getArguments().getBoolean("progress_independence"));

        // 指定したラベルに一致する項目を初期選択する
        String defaultItem = getArguments().getString("default_item");
        // With no default item, progress stays at 0. Otherwise the first matching label sets
        // progress to its index, and a label with no match also leaves it at 0.
        if (TextUtils.isEmpty(defaultItem)) {
            return seekbar;
        }

        for (int i = 0; i < items.length; i++) {
            if (TextUtils.equals(items[i], defaultItem)) {
                seekbar.setProgress(i);
                break;
            }
        }

        return seekbar;
    }

    /**
     * 項目リストを生成
     *
     * @param items 項目リスト
     * @return 項目データ
     */
    private ArrayList<Map<String, Object>> makeItemList(String[] items) {
        // Each item becomes its own map with one "label" entry, the key that createListView's
        // SimpleAdapter reads. Order follows the items array, so list positions equal item
        // indexes.
        ArrayList<Map<String, Object>> list = new ArrayList();
        for (String item : items) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("label", item);
            list.add(map);
        }
        return list;
    }

    /**
     * ダイアログを生成するビルダークラス
     *
     */
    public static class Builder {
        /** リクエストコード */
        private int requestCode = -1;

        /** キャンセル可能 */
        private boolean cancelable = true;

        /** タイトル */
        private String title;

        /** メッセージ */
        private String message;

        /** 項目一覧 */
        private String[] items;

        /** 初期選択項目のラベル */
        private String defaultItem;

        /** 縦スライダースタイル */
        private boolean verticalSliderStyle = false;

        /** ドラッグ中もつまみ破片の表示状態を変更しない */
        private boolean progressIndependence = false;

        /** ボタンの種別 */
        private ButtonType buttonType;

        /** 引数に設定するパラメータ */
        private Bundle params;

        /**
         * タイトルの設定
         *
         * @param title タイトル
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * メッセージの設定
         *
         * @param message メッセージ
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 選択項目の設定
         *
         * @param items 項目一覧
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setItems(String... items) {
            // Called with no arguments, this stores an empty array, which onCreateDialog treats
            // the same as no items.
            this.items = items;
            return this;
        }

        /**
         * 項目と初期選択項目の設定
         *
         * @param items 項目一覧
         * @param defaultItem 初期選択項目のラベル
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setItems(String[] items, String defaultItem) {
            this.items = items;
            // defaultItem is matched against items by exact string equality when the dialog is
            // built, for both the list and the slider.
            this.defaultItem = defaultItem;
            return this;
        }

        /**
         * ボタン種別の設定
         *
         * @param buttonType ボタンタイプ
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setButtonType(ButtonType buttonType) {
            this.buttonType = buttonType;
            return this;
        }

        /**
         * 引数に設定するパラメータ
         *
         * @param params パラメータ
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setParams(Bundle params) {
            // Copies the given Bundle's entries, so later changes to the caller's Bundle do not
            // reach the dialog. This copy is what the listeners later receive as params.
            this.params = new Bundle(params);
            return this;
        }

        /**
         * リクエストコードの設定
         *
         * @param requestCode 識別するためのリクエストコード
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * キーまたは戻るキー押下でキャンセル可能かどうかの設定
         *
         * @param cancelable キーまたは戻るキー押下で、キャンセル可能かどうかを設定
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 縦スライダーで表示するかどうかの設定
         *
         * @param enabled 縦スライダーで表示するかどうかの設定
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setVerticalSliderStyle(boolean enabled) {
            verticalSliderStyle = enabled;
            return this;
        }

        /**
         * ドラッグ中もつまみ破片の表示状態を変更しない
         *
         * @param enabled ドラッグ中もつまみ破片の表示状態を変更しない
         * @return Builderオブジェクト。設定を有効にするには、create()を呼び出して、CustomDialogを取得する必要がある
         */
        public Builder setProgressIndependence(boolean enabled) {
            progressIndependence = enabled;
            return this;
        }

        /**
         * CustomDialogオブジェクトの生成
         *
         * @return 生成したCustomDialogオブジェクト
         */
        public CustomDialogFragment create() {
            // Each setting goes into the arguments Bundle under the keys onCreateDialog reads,
            // which lets the values survive when the system recreates the fragment. The result
            // listener and the custom content handler are not included.
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putStringArray("items", items);
            args.putString("default_item", defaultItem);
            args.putSerializable("button_type", buttonType);
            args.putInt("request_code", requestCode);
            args.putBoolean("cancelable", cancelable);
            args.putBoolean("vertical_slider", verticalSliderStyle);
            args.putBoolean("progress_independence", progressIndependence);
            if (params != null) {
                args.putBundle("params", params);
            }

            CustomDialogFragment dialog = new CustomDialogFragment();
            dialog.setArguments(args);

            return dialog;
        }
    }
}
