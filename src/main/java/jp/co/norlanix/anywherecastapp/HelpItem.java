/*
 * Plain data holder for one help row; text holds a String or SpannableString.
 */
package jp.co.norlanix.anywherecastapp;

public class HelpItem {
    public int icon = -1;
    public String title;
    public boolean clickableText;
    public Object text;
}
