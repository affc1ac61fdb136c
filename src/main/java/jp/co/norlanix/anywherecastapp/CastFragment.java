/*
 * Switches a cast frame between a casting view with a stop button and an idle view with a start
 * button, optionally animating the change with a circular reveal. The outer fragment inflates a
 * layout holding the idle child fragment, stores that child in the static uncasting field and asks
 * MainActivity to pick the frame for the current cast state. TransactionBuilder.commit then adds,
 * shows or hides the casting fragment, disables both buttons during an animation and re-enables
 * the target button when it ends. currentMode, nextMode and replacement are static, so every
 * instance and the builder share one transition state.
 */
package jp.co.norlanix.anywherecastapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import com.zalbezo.ps4communication.CastTask;

public class CastFragment extends Fragment {
    /**
     * Mode strings are compared with == in several places, so callers must pass these constants
     * and not equal strings built elsewhere.
     */
    public static final String CASTING = "CASTING";
    public static final String UNCASTING = "UNCASTING";
    public static final String MODE_SETTINGS = "SETTINGS";

    /**
     * Empty until the first commit. During an animation it names the fragment leaving the frame,
     * while nextMode names the one arriving.
     */
    private static String currentMode = "";
    private static String nextMode = "";

    // 置換処理
    private static boolean replacement = false;

    protected OnSubmitButtonListener submitButtonListener;

    /**
     * Set from the outer fragment's child manager; commit uses it as the idle fragment whenever
     * replacement is false.
     */
    public static UncastingFragment uncasting;

    /**
     * Set by commit on a newly added fragment, so onStart runs the reveal once after its first
     * layout.
     */
    private boolean transitAnimationEnabled = false;

    /**
     * Only the outer fragment's onCreateView sets this; both subclasses override onCreateView, so
     * they never call changeCastFrame.
     */
    private boolean changeFrame = false;

    public static CastFragment newInstance() {
        return new CastFragment();
    }

    public void setOnSubmitButtonListener(OnSubmitButtonListener onSubmitButtonListener) {
        this.submitButtonListener = onSubmitButtonListener;
    }

    interface OnSubmitButtonListener {
        void onClicked();
    }

    /**
     * The base version does nothing because the outer fragment has no button; both subclasses
     * override it.
     */
    public void setButtonClickable(boolean clickable) {

    }

    public CastFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cast, container, false);

        // Looked up in the child manager right after fragment_cast is inflated, and kept
        // statically for commit.
        uncasting = (UncastingFragment) getChildFragmentManager().findFragmentById(R.id.fragment_uncasting);
        changeFrame = true;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (changeFrame) {
            // Restores the frame that matches the live cast state, for example after the activity
            // is recreated during a cast.
            if (CastTask.isCasting()) {
                ((MainActivity) getActivity()).changeCastFrame(CASTING, true, false);
            } else {
                ((MainActivity) getActivity()).changeCastFrame(UNCASTING, true, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener waits for the next layout so the view has its size when the reveal starts;
        // clearing the flag makes the reveal run only once.
        if (transitAnimationEnabled) {
            View view = getView();
            if (view != null) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener is removed first so later layouts do not restart the
                        // animation.
                        v.removeOnLayoutChangeListener(this);
                        startTransitAnimation(v, 1);
                    }
                });
            }
            transitAnimationEnabled = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Runs a circular reveal from the view's centre. When it ends, it retires the outgoing
     * fragment and re-enables the incoming button.
     */
    private void startTransitAnimation(View v, int direction) {
        // The centre is the midpoint of the view's edges; for example, left 0 and right 1080 give
        // cx 540.
        int cx = (v.getLeft() + v.getRight()) / 2;
        int cy = (v.getTop() + v.getBottom()) / 2;

        // direction 1 reveals (0 -> max), -1 hides (max -> 0)
        int maxRadius = Math.max(v.getWidth(), v.getHeight());
        int minRadius = 0;
        // max(width, height) is more than the half-diagonal (about 0.71 of the longer side), so
        // the full-radius circle covers the whole view.
        int[] radius = new int[] {minRadius, maxRadius};
        // i picks the start radius. Direction 1 gives i 0, animating from radius[0]=0 to
        // radius[1]=max; direction -1 gives i 1, animating from radius[1]=max to radius[0]=0.
        int i = (1 - direction) / 2;

        Animator animator = ViewAnimationUtils.createCircularReveal(
                v, cx, cy, radius[i], radius[i + direction]);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                CastFragment fragment;

                // currentMode still names the outgoing fragment here. With replacement that
                // fragment is removed; otherwise only the casting fragment is hidden, and the idle
                // fragment is left in place.
                fragment = (CastFragment)getFragmentManager().findFragmentByTag(currentMode);
                if (fragment != null) {
                    final FragmentTransaction fragmentTransaction
                            = getFragmentManager().beginTransaction();
                    if (replacement) {
                        fragmentTransaction.remove(fragment).commitAllowingStateLoss();
                    } else if (currentMode == CASTING) {
                        fragmentTransaction.hide(fragment).commitAllowingStateLoss();
                        if (fragment.getView() != null) {
                            // The view is hidden both through the transaction and directly; the
                            // direct change takes effect at once, while the commit is applied
                            // later.
                            fragment.getView().setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // The arriving fragment's button is re-enabled, undoing the disable done in
                // commit; a missing fragment is skipped.
                if (nextMode == CASTING) {
                    fragment = (CastFragment)getFragmentManager().findFragmentByTag(nextMode);
                } else {
                    fragment = uncasting;
                }
                if (fragment != null) {
                    fragment.setButtonClickable(true);
                }
                // Marks the transition finished, so currentMode now names the visible fragment.
                currentMode = nextMode;
            }
        });
        animator.start();
    }

    /**
     * Starts the reveal at once if the view already has a size, otherwise after its next layout,
     * since a zero-sized view would give a zero maximum radius. Nothing happens if the fragment
     * has no view yet.
     */
    private void startTransitAnimation(int direction) {
        final View view = getView();

        if(view != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        startTransitAnimation(v, direction);
                    }
                });
            } else {
                startTransitAnimation(view, direction);
            }
        }
    }

    public static class CastingFragment extends CastFragment {

        AppCompatButton button;
        /**
         * button is null until onCreateView, so this field remembers a setting made earlier and
         * applies it once the button exists.
         */
        boolean bButtonClickable = true;

        @Override
        public void setButtonClickable(boolean clickable) {
            bButtonClickable = clickable;
            if (button != null) {
                button.setClickable(bButtonClickable);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_casting, container, false);

            button = (AppCompatButton) view.findViewById(R.id.cast_stop_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (submitButtonListener != null) {
                        submitButtonListener.onClicked();
                    }
                }
            });
            button.setTypeface(AppManager.getDefaultCustomFont());

            // Applies any clickability that was set before the view existed.
            button.setClickable(bButtonClickable);
            button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.casting_primary));
            // SRC_IN with the tint list recolours the button background in the casting colour for
            // each state.
            button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);

            return view;
        }
    }

    public static class UncastingFragment extends CastFragment {

        AppCompatButton button;
        /**
         * Same deferred clickability as CastingFragment, here for the start button.
         */
        boolean bButtonClickable = true;

        @Override
        public void setButtonClickable(boolean clickable) {
            bButtonClickable = clickable;
            if (button != null) {
                button.setClickable(bButtonClickable);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_uncasting, container, false);

            button = (AppCompatButton) view.findViewById(R.id.cast_start_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (submitButtonListener != null) {
                        submitButtonListener.onClicked();
                    }
                }
            });
            button.setTypeface(AppManager.getDefaultCustomFont());
            button.setClickable(bButtonClickable);

            button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.uncasting_primary));
            button.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_IN);

            return view;
        }
    }

    /**
     * Collects the activity, the target mode and two options; commit applies them in a single
     * fragment transaction.
     */
    public static class TransactionBuilder {
        private AppCompatActivity activity;
        private FragmentManager fragmentManager;
        private String mode;
        private boolean isAddToBackStack;
        private boolean isTransitAnimation;

        public TransactionBuilder(AppCompatActivity activity, String mode) {
            this.activity = activity;
            this.fragmentManager = ((AppCompatActivity)activity).getSupportFragmentManager();
            this.mode = mode;
            this.isAddToBackStack = false;
            this.isTransitAnimation = false;
        }

        public TransactionBuilder setAddToBackStack(boolean addToBackStack) {
            this.isAddToBackStack = addToBackStack;
            return this;
        }

        public TransactionBuilder setTransitAnimation(boolean transitAnimation) {
            this.isTransitAnimation = transitAnimation;
            return this;
        }

        /**
         * Returns the fragment that now represents mode. With replacement it is the new fragment;
         * otherwise it is the casting fragment for CASTING and the static idle fragment for any
         * other mode.
         */
        public CastFragment commit() {
            CastFragment result;

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (replacement) {
                result = generateCastFragment(mode);

                if (isTransitAnimation) {
                    // Added over the current fragment instead of replacing it, so both stay
                    // attached while the reveal runs; onAnimationEnd removes the old one.
                    fragmentTransaction.add(R.id.cast_frame, result, mode);
                    result.transitAnimationEnabled = true;
                    nextMode = mode;
                } else {
                    fragmentTransaction.replace(R.id.cast_frame, result, mode);
                    result.transitAnimationEnabled = false;
                    currentMode = nextMode = mode; // 無条件で value(mode) を格納する。
                }
            } else {
                CastFragment answerer = uncasting;
                // The casting fragment is found by its tag and added to cast_frame only the first
                // time, so later commits reuse it.
                result = (CastFragment)fragmentManager.findFragmentByTag(CASTING);
                if (result == null) {
                    result = new CastingFragment();
                    fragmentTransaction.add(R.id.cast_frame, result, CASTING);
                }
                if (isTransitAnimation) {
                    // 一度切り替えの処理を終えておいてから、アニメーションを開始させる。
                    currentMode = mode == CASTING ? UNCASTING : CASTING;
                    // For example, mode UNCASTING sets currentMode to CASTING and nextMode to
                    // UNCASTING and runs direction -1, so the casting view shrinks from full
                    // radius to 0. onAnimationEnd then hides it and enables the start button.
                    nextMode = mode;
                    // Both buttons stay disabled until the animation ends, so taps during the
                    // transition are ignored.
                    answerer.setButtonClickable(false);
                    result.setButtonClickable(false);
                    result.startTransitAnimation(mode == CASTING ? 1 : -1);
                    // Shown even when leaving casting, so the shrinking animation is visible; it
                    // is hidden when the animation ends.
                    fragmentTransaction.show(result);
                } else {
                    currentMode = nextMode = mode;
                    // This switch compares with equals, unlike the == checks elsewhere; a mode
                    // other than the two constants changes neither the buttons nor the visibility.
                    switch (mode) {
                        case UNCASTING:
                            answerer.setButtonClickable(true);
                            result.setButtonClickable(false);
                            fragmentTransaction.hide(result);
                            break;
                        case CASTING:
                            answerer.setButtonClickable(false);
                            result.setButtonClickable(true);
                            fragmentTransaction.show(result);
                            break;
                    }
                }
                if (mode != CASTING) {
                    // モードに応じたフラグメントを戻す
                    result = answerer;
                }
            }
            if (isAddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            // commitAllowingStateLoss does not throw if the activity state was already saved, but
            // the change can then be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
            return result;
        }

        /**
         * Returns null for MODE_SETTINGS and for any unknown string.
         */
        private CastFragment generateCastFragment(String mode) {
            CastFragment result = null;
            switch (mode) {
                case UNCASTING:
                    result = new UncastingFragment();
                    break;
                case CASTING:
                    result = new CastingFragment();
                    break;
                case MODE_SETTINGS:
                    break;
            }
            return result;
        }
    }
}
