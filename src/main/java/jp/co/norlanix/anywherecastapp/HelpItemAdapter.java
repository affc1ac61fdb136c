/*
 * Turns each HelpItem into one list row, inflating item_help_custom only when no recycled row is
 * passed in and then refilling its icon, title and description.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpItemAdapter extends ArrayAdapter<HelpItem> {

    LayoutInflater mInflater;

    public HelpItemAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null == convertView) {
            // 共通項目のカスタムレイアウトを指定
            convertView =
                    mInflater.inflate(R.layout.item_help_custom, parent, false);
        }

        // 表示データを取得
        HelpItem item = getItem(position);

        // アイコンを設定
        ImageView icon = (ImageView)convertView.findViewById(R.id.help_item_icon);
        // An icon value of -1 marks an item without an icon, and clearing the drawable keeps a
        // recycled row from showing the previous item's image.
        if (item.icon != -1) {
            icon.setImageResource(item.icon);
        } else {
            icon.setImageDrawable(null);
        }

        // 名前を設定
        TextView name = (TextView)convertView.findViewById(R.id.help_item_title);
        name.setText(item.title);

        // 説明を設定
        TextView description = (TextView) convertView.findViewById(R.id.help_item_description);
        // When clickableText is true, text must be a SpannableString, and otherwise a String, or
        // the cast throws ClassCastException; LinkMovementMethod makes the link spans in the text
        // respond to taps.
        if (item.clickableText) {
            description.setText((SpannableString)item.text);
            description.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            description.setText((String)item.text);
            description.setClickable(false);
            description.setFocusable(false);
        }

        // Every row ends with its description hidden, whichever branch filled it.
        description.setVisibility(View.GONE);

        return convertView;
    }
}
