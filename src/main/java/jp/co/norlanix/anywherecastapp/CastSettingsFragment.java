/*
 * Hosts a settings panel whose inner frame shows one of two button sets, swapped by change() from
 * a status string: UncastingSettings while no cast runs and CastingSettings while one does. Each
 * setting button opens a CustomDialogFragment list. The list is preselected with the label of the
 * current value and uses the button's view id as its request code, so the choice comes back
 * through the owning fragment's onSucceeded. There the chosen index is mapped through a parallel
 * values array, then stored in preferences, applied through CastTask, or both, and the matching
 * label is announced. The static helpers at the bottom share this label/value array lookup, and
 * all of them read resources through AppManager.getContext().
 */
package jp.co.norlanix.anywherecastapp;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalbezo.ps4communication.CastTask;

import java.util.ArrayList;

//==================================================================================================
// CastSettingsFragment class
//==================================================================================================
public class CastSettingsFragment extends Fragment {

    //----------------------------------------------------------------------------------------------
    // Create instance
    public static CastSettingsFragment newInstance() {
        CastSettingsFragment fragment = new CastSettingsFragment();
        return fragment;
    }

    //----------------------------------------------------------------------------------------------
    // Cast settings change method
    public static void change(FragmentManager fm, String status) {

        // Only the two exact, case-sensitive strings act; any other status leaves the frame as it
        // is, and a null status throws NullPointerException from the string switch.
        switch (status) {
            case "UNCASTING":
                // replace drops whichever settings fragment was in the frame.
                // commitAllowingStateLoss lets the swap run even after the activity has saved its
                // state, but the change can then be lost if the activity is recreated.
                fm.beginTransaction()
                        .replace(R.id.cast_settings_frame, new UncastingSettings())
                        .commitAllowingStateLoss();
                break;
            case "CASTING":
                fm.beginTransaction()
                        .replace(R.id.cast_settings_frame, new CastingSettings())
                        .commitAllowingStateLoss();
                break;
            default:
                break;
        }

    }

    //----------------------------------------------------------------------------------------------
    // onCreateView callback
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cast_settings, container, false);
    }

    //==============================================================================================
    // UncastingSettings Class
    //==============================================================================================
    public static class UncastingSettings extends Fragment
            implements CustomDialogFragment.OnResultListener {

        //------------------------------------------------------------------------------------------
        // onCreateView callback
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_uncasting_settings, container, false);

            // ImageButton Click Listener
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stays null for the discovery button, which shows its own dialogs, so the
                    // shared show step at the end runs only for the three list settings.
                    CustomDialogFragment dialog = null;

                    switch (view.getId()) {
                        // Quality
                        case R.id.cast_quality_button:
                            // The request code is the button id, so onSucceeded can tell which
                            // setting answered; getDefaultItem supplies the label of the stored
                            // value to preselect.
                            dialog = new CustomDialogFragment.Builder()
                                    .setTitle(UncastingSettings.this.getString(R.string.ID_CST_Dialog_0001))
                                    .setItems(UncastingSettings.this.getResources().getStringArray(R.array.pref_quality_labels), CastSettingsFragment.getDefaultItem("pref_quality"))
                                    .setButtonType(CustomDialogFragment.ButtonType.CANCEL)
                                    .setRequestCode(view.getId())
                                    .setVerticalSliderStyle(true)
                                    .create();
                            break;
                        // Resolution
                        case R.id.cast_resolution_button:
                            // Resolution does not set the vertical slider style that quality and
                            // level use.
                            dialog = new CustomDialogFragment.Builder()
                                    .setTitle(UncastingSettings.this.getString(R.string.ID_CST_Dialog_0002))
                                    .setItems(UncastingSettings.this.getResources().getStringArray(R.array.pref_resolution_labels), CastSettingsFragment.getDefaultItem("pref_resolution"))
                                    .setButtonType(CustomDialogFragment.ButtonType.CANCEL)
                                    .setRequestCode(view.getId())
                                    .create();
                            break;
                        // Level
                        case R.id.cast_level_button:
                            // Level alone sets progress independence in addition to the vertical
                            // slider style.
                            dialog = new CustomDialogFragment.Builder()
                                    .setTitle(UncastingSettings.this.getString(R.string.ID_CST_Dialog_0000))
                                    .setItems(UncastingSettings.this.getResources().getStringArray(R.array.pref_level_labels), CastSettingsFragment.getDefaultItem("pref_level"))
                                    .setButtonType(CustomDialogFragment.ButtonType.CANCEL)
                                    .setRequestCode(view.getId())
                                    .setVerticalSliderStyle(true)
                                    .setProgressIndependence(true)
                                    .create();
                            break;
                        // PS4
                        case R.id.cast_ps4_button:
                            // Two-step flow: the discovery dialog reports the names it found, then
                            // a second list dialog picks one. Neither dialog gets a target
                            // fragment, so their results arrive through the anonymous listeners
                            // here, not through onSucceeded below.
                            final DiscoveryDialogFragment discovery = new DiscoveryDialogFragment.Builder().create();
                            discovery.setOnResultListener(new DiscoveryDialogFragment.OnResultListener() {
                                @Override
                                public void onSucceeded(int result, final ArrayList<String> items) {
                                    // An empty result opens nothing, so the stored name stays
                                    // unchanged.
                                    if (items.size() > 0) {
                                        CustomDialogFragment dialog = null;
                                        // No preselected item, button type or request code is set
                                        // for this list, unlike the setting dialogs.
                                        dialog = new CustomDialogFragment.Builder()
                                                .setTitle(UncastingSettings.this.getString(R.string.ID_CST_Dialog_0006))
                                                .setItems(items.toArray(new String[items.size()]))
                                                .create();
                                        dialog.setOnResultListener(new CustomDialogFragment.OnResultListener() {
                                            @Override
                                            public void onSucceeded(int requestCode, int result, Bundle params) {
                                                // The result is checked at both ends against the
                                                // captured list. For example, with three names only
                                                // results 0 to 2 store and announce a name; -1 or 3
                                                // is ignored.
                                                if (0 <= result && result < items.size()) {
                                                    AppManager.putPrefs("pref_ps4name", items.get(result));
                                                    AppManager.showAnnouncement(
                                                            UncastingSettings.this.getString(R.string.ID_CST_Info_0003),
                                                            items.get(result)
                                                    );
                                                }
                                            }

                                            @Override
                                            public void onCanceled(int requestCode, Bundle params) {

                                            }
                                        });
                                        // Shown under its own tag, separate from the "discover"
                                        // and "settings" dialogs.
                                        dialog.show(UncastingSettings.this.getFragmentManager(), "discovery_list");
                                    }
                                }

                                @Override
                                public void onCanceled() {

                                }
                            });
                            // The case breaks with dialog still null, so the shared show step
                            // below is skipped.
                            discovery.show(UncastingSettings.this.getFragmentManager(), "discover");
                            break;
                        default:
                            break;
                    }

                    if (dialog != null) {
                        // Unlike the discovery list, no listener is set on this dialog; the target
                        // is this fragment, which implements
                        // CustomDialogFragment.OnResultListener. The 0 here is not the request
                        // code that onSucceeded switches on; that one comes from setRequestCode.
                        dialog.setTargetFragment(UncastingSettings.this, 0);
                        dialog.show(UncastingSettings.this.getFragmentManager(), "settings");
                    }

                }
            };

            // Quality
            AppCompatImageButton quality_button = view.findViewById(R.id.cast_quality_button);
            // All four buttons get the same tint with SRC_IN, so the background keeps its shape
            // and alpha but is drawn in the uncasting colour.
            quality_button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.uncasting_primary));
            quality_button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            quality_button.setOnClickListener(listener);

            // Resolution
            AppCompatImageButton resolution_button = view.findViewById(R.id.cast_resolution_button);
            resolution_button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.uncasting_primary));
            resolution_button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            resolution_button.setOnClickListener(listener);

            // Level
            AppCompatImageButton level_button = view.findViewById(R.id.cast_level_button);
            level_button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.uncasting_primary));
            level_button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            level_button.setOnClickListener(listener);

            // PS4
            AppCompatImageButton ps4_button = view.findViewById(R.id.cast_ps4_button);
            ps4_button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.uncasting_primary));
            ps4_button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            ps4_button.setOnClickListener(listener);

            return view;
        }

        //------------------------------------------------------------------------------------------
        // onDestory callback
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        //------------------------------------------------------------------------------------------
        // CustomDialogFragment callback
        @Override
        public void onSucceeded(int requestCode, int result, Bundle params) {
            // Only non-negative results are handled. The index picks from the values array
            // parallel to the labels the dialog showed, so each labels/values pair must match in
            // order and length. For example, choosing label 2 of pref_quality_labels stores
            // pref_quality_values[2] under "pref_quality" and announces label 2.
            if (0 <= result) {
                String value = null;
                switch (requestCode) {
                    case R.id.cast_quality_button:
                        value = CastSettingsFragment.resArrayGet(R.array.pref_quality_values, result);
                        AppManager.putPrefs("pref_quality", value);
                        CastSettingsFragment.showSettingAnnouncement(R.array.pref_quality_labels, result);
                        break;
                    case R.id.cast_resolution_button:
                        value = CastSettingsFragment.resArrayGet(R.array.pref_resolution_values, result);
                        AppManager.putPrefs("pref_resolution", value);
                        CastSettingsFragment.showSettingAnnouncement(R.array.pref_resolution_labels, result);
                        break;
                    case R.id.cast_level_button:
                        value = CastSettingsFragment.resArrayGet(R.array.pref_level_values, result);
                        AppManager.putPrefs("pref_level", value);
                        CastSettingsFragment.showSettingAnnouncement(R.array.pref_level_labels, result);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Cancelling leaves every setting as it was.
         */
        @Override
        public void onCanceled(int requestCode, Bundle params) {

        }
    }

    //==============================================================================================
    // CastingSetttings Class
    //==============================================================================================
    public static class CastingSettings extends Fragment
            implements CustomDialogFragment.OnResultListener {

        //------------------------------------------------------------------------------------------
        // onCreateView callback
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            // Offers only quality and level; there is no resolution button while casting.
            View view = inflater.inflate(R.layout.fragment_casting_settings, container, false);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CustomDialogFragment dialog = null;

                    switch (view.getId()) {
                        // Same quality dialog as before casting, so both panels read and write the
                        // same "pref_quality" value.
                        case R.id.casting_quality_button:
                            dialog = new CustomDialogFragment.Builder()
                                    .setTitle(CastingSettings.this.getString(R.string.ID_CST_Dialog_0001))
                                    .setItems(CastingSettings.this.getResources().getStringArray(R.array.pref_quality_labels), CastSettingsFragment.getDefaultItem("pref_quality"))
                                    .setButtonType(CustomDialogFragment.ButtonType.CANCEL)
                                    .setRequestCode(view.getId())
                                    .setVerticalSliderStyle(true)
                                    .create();
                            break;
                        // Unlike the uncasting level, this dialog lists the casting_level labels
                        // and preselects from CastTask's current level instead of a stored
                        // preference.
                        case R.id.casting_level_button:
                            dialog = new CustomDialogFragment.Builder()
                                    .setTitle(CastingSettings.this.getString(R.string.ID_CST_Dialog_0000))
                                    .setItems(CastingSettings.this.getResources().getStringArray(R.array.casting_level_labels), CastSettingsFragment.getDefaultItem("casting_level"))
                                    .setButtonType(CustomDialogFragment.ButtonType.CANCEL)
                                    .setRequestCode(view.getId())
                                    .setVerticalSliderStyle(true)
                                    .create();
                            break;
                        default:
                            break;
                    }

                    if (dialog != null) {
                        dialog.setTargetFragment(CastingSettings.this, 0);
                        dialog.show(CastingSettings.this.getFragmentManager(), "settings");
                    }

                }
            };

            // Quality
            AppCompatImageButton quality_button = view.findViewById(R.id.casting_quality_button);
            quality_button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.casting_primary));
            quality_button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            quality_button.setOnClickListener(listener);

            // Level
            AppCompatImageButton level_button = view.findViewById(R.id.casting_level_button);
            level_button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.casting_primary));
            level_button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            level_button.setOnClickListener(listener);

            return view;
        }

        //------------------------------------------------------------------------------------------
        // CustomDialogFragment callback
        @Override
        public void onSucceeded(int requestCode, int result, Bundle params) {
            // Quality is both stored and applied to the running cast. Level is only applied
            // through CastTask.resetFrame and never written to preferences, so "pref_level" is not
            // touched.
            if (0 <= result) {
                String value = null;
                int level = 0;
                switch (requestCode) {
                    case R.id.casting_quality_button:
                        value = CastSettingsFragment.resArrayGet(R.array.pref_quality_values, result);
                        AppManager.putPrefs("pref_quality", value);
                        // The chosen value entry must be a decimal integer string; for example,
                        // "5" gives resetQuality(5). Any other text makes parseInt throw
                        // NumberFormatException.
                        level = Integer.parseInt(value);
                        CastTask.resetQuality(level);
                        CastSettingsFragment.showSettingAnnouncement(R.array.pref_quality_labels, result);
                        break;
                    case R.id.casting_level_button:
                        value = CastSettingsFragment.resArrayGet(R.array.casting_level_values, result);
                        // Same parse rule as quality; the casting_level_values entries must be
                        // integer strings.
                        level = Integer.parseInt(value);
                        CastTask.resetFrame(level);
                        CastSettingsFragment.showSettingAnnouncement(R.array.casting_level_labels, result);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCanceled(int requestCode, Bundle params) {

        }

    }

    //==============================================================================================
    // Common APIs
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    // res array valid index
    private static boolean resArrayValidIndex(int res_id, int index) {
        return (0 <= index) && (index < AppManager.getContext().getResources().getStringArray(res_id).length);
    }

    //----------------------------------------------------------------------------------------------
    // res array get
    private static String resArrayGet(int res_id, int index) {
        // The index must lie within the array; Java array access throws
        // ArrayIndexOutOfBoundsException otherwise.
        String[] values = AppManager.getContext().getResources().getStringArray(res_id);
        return values[index];
    }

    //----------------------------------------------------------------------------------------------
    // res array index of
    private static int resArrayIndexOf(int res_id, String value) {
        // Linear search with TextUtils.equals, which also treats two nulls as equal. The first
        // match wins, so a duplicate value resolves to its lowest index; -1 means the value is
        // absent.
        String[] values = AppManager.getContext().getResources().getStringArray(res_id);
        for (int i = 0; i < values.length; i++) {
            if (TextUtils.equals(value, values[i])) {
                return i;
            }
        }
        return -1;
    }

    // Label of the currently selected value for the given setting key
    private static String getDefaultItem(String key) {

        // An unrecognised key returns this initial value.
        String ret = "";

        Resources res = AppManager.getContext().getResources();
        switch (key) {
            case "pref_quality":
                // The stored preference, or the resource default when none is stored, is mapped to
                // its index in the values array, and that index picks the label from the parallel
                // labels array. For example, a stored value at position 1 of pref_quality_values
                // yields pref_quality_labels[1]. The value must appear in the values array for
                // this lookup to succeed.
                String defValue = res.getString(R.string.pref_quality_default);
                String value = AppManager.getPrefs(key, defValue);
                int index = CastSettingsFragment.resArrayIndexOf(R.array.pref_quality_values, value);
                ret = res.getStringArray(R.array.pref_quality_labels)[index];
                break;
            case "pref_resolution":
                // Same stored-value-to-label mapping as quality, using the resolution arrays and
                // default.
                defValue = res.getString(R.string.pref_resolution_default);
                value = AppManager.getPrefs(key, defValue);
                index = CastSettingsFragment.resArrayIndexOf(R.array.pref_resolution_values, value);
                ret = res.getStringArray(R.array.pref_resolution_labels)[index];
                break;
            case "pref_level":
                // Same mapping again, using the stored "pref_level" value, not the live casting
                // level.
                defValue = res.getString(R.string.pref_level_default);
                value = AppManager.getPrefs(key, defValue);
                index = CastSettingsFragment.resArrayIndexOf(R.array.pref_level_values, value);
                ret = res.getStringArray(R.array.pref_level_labels)[index];
                break;
            case "casting_level":
                // The casting level is not stored. The current level from CastTask is turned into
                // its decimal string so it can be compared with the string entries of
                // casting_level_values.
                value = String.valueOf(CastTask.getCurrentLevel());
                index = CastSettingsFragment.resArrayIndexOf(R.array.casting_level_values, value);
                ret = res.getStringArray(R.array.casting_level_labels)[index];
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Announces the fixed info title with the label at index, looked up through resArrayGet, so
     * index must be in range for resId's array.
     */
    private static void showSettingAnnouncement(int resId, int index) {
        AppManager.showAnnouncement(
                AppManager.getContext().getResources().getString(R.string.ID_CST_Info_0003),
                CastSettingsFragment.resArrayGet(resId, index)
        );
    }

}
