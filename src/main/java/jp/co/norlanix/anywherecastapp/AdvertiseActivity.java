/*
 * Shows a logo fragment full screen in sticky immersive mode. When that fragment reports it has
 * finished, the activity starts MainActivity with a fade and finishes itself. The immersive flags
 * are set once in onCreate and set again each time the window regains focus.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class AdvertiseActivity extends AppCompatActivity {

    /**
     * The layout flags let content extend under the system bars and the hide flags remove the
     * bars; the sticky immersive flag makes a swipe show them only briefly.
     */
    private static final int FLAGS_IMMERSIVE_VISIBILITY
            = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are reapplied only when focus is gained, so the bars are hidden again after
        // another window held focus.
        if(hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(FLAGS_IMMERSIVE_VISIBILITY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise);

        getWindow().getDecorView().setSystemUiVisibility(FLAGS_IMMERSIVE_VISIBILITY);

        //
        // ロゴ表示フラグメント
        //
        LogoFragment fragmentLogo = new LogoFragment();

        //
        // 割り込み処理
        //
        fragmentLogo.SetOnCompletedListener(new LogoFragment.OnCompletedListener() {
            @Override
            public void OnCompleted() {
                //
                // メインアクティビティを起動
                //
                Intent intent = new Intent(AdvertiseActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        });

        //
        // ロゴフラグメント登録
        //
        getSupportFragmentManager().beginTransaction().add(R.id.advertise, fragmentLogo).commit();
    }
}
