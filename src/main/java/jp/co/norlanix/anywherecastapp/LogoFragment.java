/*
 * Plays logo screens one after another in the logo_frame container and tells a single outer
 * listener when the last one has finished. onCreateView queues the logos and calls start, and next
 * then swaps each LogoAction into the frame with a callback. That callback either calls next again
 * or, for the final entry, notifies the outer OnCompletedListener. Each LogoAction fades its own
 * view in, holds it and fades it out when it starts, and fires the callback once that animation
 * ends.
 */
package jp.co.norlanix.anywherecastapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/*
 * ロゴイメージを表示するフラグメントクラス
 * アルファブレンドを利用してロゴを一定時間後にフェードアウトするアニメーションを実装
 */
public class LogoFragment extends Fragment {

    /*
     * 本フラグメントクラスの完了シグナルを待ち受けるインターフェイス
     */
    interface OnCompletedListener {
        void OnCompleted();
    }

    // ロゴ表示シーケンス
    private List<LogoAction> logoList = new ArrayList<LogoAction>();
    // ロゴ表示シーケンス進行インデックス
    private int logoIndex;
    // 完了通知オブジェクト
    private OnCompletedListener onCompletedListener;

    /*
     * 本フラグメントクラスの完了通知チェイン登録
     */
    public void SetOnCompletedListener(OnCompletedListener listener) {
        // The field is read only when the last logo finishes, so the listener can be set any time
        // before then; if it is still null, completion goes unreported.
        onCompletedListener = listener;
    }

    /*
     * フラグメント生成時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメントのレイアウトを指定
        View view = inflater.inflate(R.layout.fragment_logo, container, false);

        // SMEロゴアクションを登録
        logoList.add(new SME());

        // 最初の要素からアニメーションさせる
        logoIndex = 0;
        // With only the SME entry queued, this shows it and the outer listener fires about 4000 ms
        // after that fragment starts.
        start();

        return view;
    }

    /*
     * アニメーション開始処理
     */
    private void start() {
        next();
    }

    /*
     * アニメーション進行処理
     */
    private void next() {
        // When logoIndex has passed the end of the list, nothing happens; the post-increment below
        // moves the index on, so each entry is shown once.
        if (logoIndex < logoList.size()) {
            LogoAction logo = logoList.get(logoIndex++);
            if (isLast(logo)) {
                logo.SetOnCompletedListener(new LogoAction.OnCompletedListener() {
                    @Override
                    public void OnCompleted(LogoAction fragment) {
                        // 完了通知
                        if (onCompletedListener != null) {
                            onCompletedListener.OnCompleted();
                        }
                    }
                });
            }
            else {
                // The callback is attached before the transaction is committed, so it is in place
                // by the time the fragment's onStart begins the animation.
                logo.SetOnCompletedListener(new LogoAction.OnCompletedListener() {
                    @Override
                    public void OnCompleted(LogoAction fragment) {
                        // 次を実行
                        next();
                    }
                });
            }
            // フラグメントを表示
            getFragmentManager().beginTransaction().replace(R.id.logo_frame, logo).commit();
        }
    }

    /*
     * 最後の要素かの判定処理
     */
    private boolean isLast(LogoAction logo) {
        // Compares by reference with the final element; an empty list would throw here, but next
        // calls this only after a successful get.
        return (logo == logoList.get(logoList.size() - 1));
    }

    /*
     * SMEのロゴを表示するフラグメントクラス
     */
    public static class SME extends LogoAction {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // フラグメントのレイアウトを指定
            return inflater.inflate(R.layout.fragment_logo_sme, container, false);
        }
    }

    /*
     * ロゴアクションの基底クラス
     */
    public abstract static class LogoAction extends Fragment {
        interface OnCompletedListener {
            void OnCompleted(LogoAction fragment);
        }
        // 完了処理
        private OnCompletedListener onCompletedListener;

        /*
         * 本フラグメントクラスの完了通知チェイン登録
         */
        public void SetOnCompletedListener(OnCompletedListener listener) {
            onCompletedListener = listener;
        }

        /*
         * フラグメント表示時に呼び出される
         */
        @Override
        public void onStart() {
            super.onStart();
            // getView is null when onCreateView returned no view, and then no animation runs and
            // the completion callback never fires.
            View view = getView();
            if (view != null) {
                // アニメーションリストを作成
                List<Animator> list = new ArrayList<Animator>();
                // Three steps: a 1000 ms fade-in with alpha going from 0 to 1, a 2000 ms hold from
                // 1 to 1 and a 1000 ms fade-out from 1 to 0, so the logo is on screen for about
                // 4000 ms in all.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f).setDuration(1000);
                list.add(animator);
                animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 1.0f).setDuration(2000);
                list.add(animator);
                animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f).setDuration(1000);
                list.add(animator);
                // アニメーションセットを作成
                AnimatorSet animatorSet = new AnimatorSet();
                // playSequentially starts each animator only after the previous one ends, so the
                // set's end event arrives after the fade-out.
                animatorSet.playSequentially(list);
                // リスナーを登録
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // 完了通知
                        if (onCompletedListener != null) {
                            onCompletedListener.OnCompleted(LogoAction.this);
                        }
                    }
                });
                // アニメーション開始
                animatorSet.start();
            }
        }
    }
}
