/*
 * Shows a help dialog: a centered title, a list of five help entries, and an OK button that only
 * dismisses. createListView builds each entry as a map of icon, title, text and clickable flag. It
 * then converts the maps into HelpItem objects for a HelpItemAdapter and returns the ListView. The
 * last entry's text is a SpannableString whose embedded phrase, found by createClickableString,
 * opens the notification listener settings screen when tapped. Tapping any row shows or hides that
 * row's description view.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpDialogFragment extends CustomDialogBase {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        initDialog(dialog);

        LinearLayout viewport = (LinearLayout)dialog.findViewById(R.id.dialog_viewport);
        int helpDialogHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.help_dialog_horizontal_padding);
        int helpDialogVerticalPadding = getResources().getDimensionPixelSize(R.dimen.help_dialog_vertical_padding);
        // The viewport's padding is replaced with the help dialog's own sizes: the same value left
        // and right, and the same value top and bottom.
        viewport.setPadding(helpDialogHorizontalPadding, helpDialogVerticalPadding, helpDialogHorizontalPadding, helpDialogVerticalPadding);

        // 共通領域作成
        LinearLayout content = (LinearLayout)dialog.findViewById(R.id.dialog_content);

        // ヘルプ名称
        TextView title = createTextView(getString(R.string.ID_CST_TUT_0003));
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        // アイテム一覧
        ListView listView = createListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each row view must contain R.id.help_item_description. Visibility flips between
                // VISIBLE and GONE, so a hidden description takes no space; nothing is reported
                // and the dialog stays open.
                TextView desc = (TextView)view.findViewById(R.id.help_item_description);
                if (desc.getVisibility() == View.VISIBLE) {
                    desc.setVisibility(View.GONE);
                }
                else {
                    desc.setVisibility(View.VISIBLE);
                }
            }
        });
        content.addView(listView);

        // ボタン作成
        LinearLayout buttons = (LinearLayout)dialog.findViewById(R.id.dialog_buttons);

        // OKボタンを追加
        Button button = createButton(getString(R.string.button_positive));
        // OK only dismisses; this dialog has no result listener to notify.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ダイアログを終了
                dismiss();
            }
        });
        buttons.addView(button);

        return dialog;
    }

    ListView createListView() {
        // Serves as the tap action for the clickable phrase in the last entry, starting the
        // notification listener settings screen by its action string.
        final View.OnClickListener jumpToNotificationListenerSettings = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            }
        };

        // The ID_CST_TUT_0015 text is inserted into the ID_CST_TUT_0012 format. The same text is
        // then searched for in the result to place the clickable span.
        final String notificationDescription = String.format(getString(R.string.ID_CST_TUT_0012), getString(R.string.ID_CST_TUT_0015));

        // Double-brace initialisation: each list and map is an anonymous subclass whose
        // initializer calls getString on this fragment. It therefore needs the fragment attached,
        // as it is during onCreateDialog.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>> (){{
            add(new HashMap<String, Object>(){{
                put("icon", R.drawable.cast_config_icon1);
                put("title", getString(R.string.ID_CST_TUT_0004));
                put("text", getString(R.string.ID_CST_TUT_0005));
                put("clickable", false);
            }});
            add(new HashMap<String, Object>(){{
                put("icon", R.drawable.cast_config_icon3);
                put("title", getString(R.string.ID_CST_TUT_0006));
                put("text", getString(R.string.ID_CST_TUT_0007));
                put("clickable", false);
            }});
            add(new HashMap<String, Object>(){{
                put("icon", R.drawable.cast_config_icon2);
                put("title", getString(R.string.ID_CST_TUT_0008));
                put("text", getString(R.string.ID_CST_TUT_0009));
                put("clickable", false);
            }});
            add(new HashMap<String, Object>(){{
                put("icon", R.drawable.cast_config_icon4);
                put("title", getString(R.string.ID_CST_TUT_0010));
                put("text", getString(R.string.ID_CST_TUT_0011));
                put("clickable", false);
            }});
            add(new HashMap<String, Object>(){{
                put("icon", R.drawable.cast_before_infoicon1_01);
                put("title", getString(R.string.ID_CST_TUT_0014));
                put("text", createClickableString(notificationDescription, getString(R.string.ID_CST_TUT_0015), jumpToNotificationListenerSettings));
                // Only this entry has clickable true and a SpannableString text; the other four
                // hold plain Strings.
                put("clickable", true);
            }});
        }};

        HelpItemAdapter adapter = new HelpItemAdapter(getContext());
        for (Map<String, Object> map : list) {
            HelpItem helpItem = new HelpItem();
            // Values come back as Object, so the icon and clickable casts unbox them. Every map
            // above sets all four keys, and these casts rely on that.
            helpItem.icon = (int)map.get("icon");
            helpItem.title = (String)map.get("title");
            // text stays an Object because it is a String for most entries and a SpannableString
            // for the last, which matches HelpItem.text being typed Object.
            helpItem.text = map.get("text");
            helpItem.clickableText = (boolean)map.get("clickable");
            adapter.add(helpItem);
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setDivider(null);

        return listView;
    }

    private SpannableString createClickableString(String text, String clickable, final View.OnClickListener onClickListener) {
        SpannableString ss = new SpannableString(text);
        int start = 0;
        int end = 0;

        // The phrase is used as a regex with its square brackets escaped, so "[" and "]" in it
        // match literally instead of opening a character class.
        Pattern pattern = Pattern.compile(clickable.replaceAll("\\[", "\\\\\\[").replaceAll("\\]", "\\\\\\]"));
        Matcher matcher = pattern.matcher(text);
        // Only the first occurrence is marked. If the phrase is absent, start and end stay 0 and
        // the span covers no characters.
        if (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }

        ss.setSpan(new ClickableSpan() {
          @Override
          public void onClick(View widget) {
              // The null check lets a caller pass no listener, in which case tapping the span does
              // nothing.
              if (onClickListener != null) {
                  onClickListener.onClick(widget);
              }
          }
        }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return ss;
    }
}
