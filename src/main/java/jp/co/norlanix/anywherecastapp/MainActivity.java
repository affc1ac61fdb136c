/*
 * Runs the app's main screen: a two-tab pager holding CastFragment and CastSettingsFragment, a
 * help button, and a status icon and text for the cast state. Pressing start runs discovery when
 * no saved PS4 name is found in the communication list, and otherwise asks for screen-capture
 * permission. When onActivityResult receives the grant, it fills the static castParam and starts
 * the cast, watchdog and orientation services. CastTask replies reach OnCastListener, which posts
 * to the main-thread handler and calls changeCastFrame to switch between the CASTING and UNCASTING
 * layouts, or stops the services on failure. Lifecycle callbacks restore immersive mode, reopen or
 * dismiss dialogs by tag and unregister the listener.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbezo.ps4communication.CastTask;
import com.zalbezo.ps4communication.PS4Communication;

import java.util.ArrayList;

/**
  * メインアクティビティクラス
  * このアプリのアクティビティクラスです。
  * UIスレッドとして動作し、動作初期化処理と起動時画面構築及び、
  * アプリケーション終了時のクリーンアップ処理を行います。
  * 又、PS4が選択済みかを確認し、未選択の場合は、DiscoveryDialogFragmentのディスカバリー処理を起動します。
  * 各種操作要求イベント処理はCastFragment及び、CastSettingsFragmentのUI処理を介して、
  * PS4Communicationのパブリックメソッドを呼び出して処理を行います。
  * 各種応答イベントを受け取る為にCastListenerAdapterを継承してリスナークラスを登録しています。
**/
public class MainActivity extends AppCompatActivity {

    /**
     * Hides the status and navigation bars while keeping a stable layout; with IMMERSIVE_STICKY a
     * swipe shows the bars only for a moment, and the same value is applied in onCreate and
     * whenever focus returns.
     */
    private static final int FLAGS_IMMERSIVE_VISIBILITY =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // キャストサービスへ渡すパラメータ
    public static PS4Communication.CastParam castParam;

    /**
     * Restores immersive mode when the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplying the flags each time focus comes back, for example after a dialog closes, puts
        // the window back into full screen.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(FLAGS_IMMERSIVE_VISIBILITY);
        }
    }

    /**
     * MainActivity用タブアダプタクラス
     * 各種タブにフラグメントを紐付けて、Viewpagerに適用する為のアダプタクラスです。
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * fragments and titles are parallel lists that add keeps in step, so position i indexes
         * both and getItem and getPageTitle need a position below getCount.
         */
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private ArrayList<String> titles = new ArrayList<>();

        /**
         * タブページ初期化コンストラクタ
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * タブに紐づくフラグメントの取得処理
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * タブに紐づくフラグメントの数の取得処理
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * タブに紐づく表題の取得
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * A null title is allowed; both pages here are added with null and the tabs are labelled
         * with icons instead.
         */
        public void add(Fragment fragment, @Nullable String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * PS4との接続イベントを処理するリスナークラス
     * PS4Communicationクラスからのイベントを処理するリスナークラスです。
     */
    private class OnCastListener extends PS4Communication.CastListenerAdapter{

        /**
         * The work is posted to handler, which was created with the activity on the main thread,
         * so dialogs and views are touched only from that thread.
         */
        @Override
        public void onCastStarted(final int result){
            //UIスレッドに投げます
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //メッセージ表示ダイアログを削除
                    deleteDialog("cast_waiting");
                    // A result of 0 counts as success and any other value as failure; the waiting
                    // dialog is dismissed first in both cases.
                    if (result == 0) {
                        //切り替え
                        changeCastFrame("CASTING", false);
                    } else {
                        // キャスト開始に失敗した場合はダイアログを表示してサービスを停止
                        CustomDialogFragment dialog = new CustomDialogFragment.Builder()
                                .setButtonType(CustomDialogFragment.ButtonType.CANCEL)
                                .setMessage(getString(R.string.ID_CST_Info_0004))
                                .create();
                        dialog.show(getSupportFragmentManager(), "cast_failed");
                        // Shuts down the cast, watchdog and orientation services that
                        // onActivityResult started.
                        stopServices();
                    }
                }
            }, 1);
        }

        @Override
        public void onCastError(String result) {
            //UIスレッドに投げます
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The error text is not used; every error runs the same sequence as the stop
                    // button, which sends the stop message and switches the tab back to UNCASTING.
                    doUncasting();
                }
            }, 1);
        }

    }

    /**
     * PS4ディスカバリ成功時に呼び出されるリスナーインターフェイス
     * 検出が一台の場合とリストから選択する場合に使用されます。
     */
    interface OnDiscevorySucceededListener {
        /**
         * ps4name is the chosen console's name, which startDiscovery has already saved to
         * pref_ps4name before calling this.
         */
        void onSucceeded(String ps4name);
    }

    // Handler
    private Handler handler = new Handler();
    // タブアダプタ
    private SectionsPagerAdapter mSectionsPagerAdapter;
    // ViewPager
    private ViewPager mViewPager;
    // タブ
    private TabLayout mTabLayout;

    // キャストスタートボタンリスナー
    private CastFragment.OnSubmitButtonListener onCastStartButtonClickListener;
    // キャストストップボタンリスナー
    private CastFragment.OnSubmitButtonListener onCastStopButtonClickListener;
    // キャストイベントリスナー
    private OnCastListener onCastListener;
    // 画面キャプチャ用マネージャ
    private MediaProjectionManager mMediaProjectionManager;

    /* Activity生成直後に起動されます。
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初期化
        AppManager.Create(this);
        // super呼び出し
        super.onCreate(savedInstanceState);
        // レイアウトを指定
        setContentView(R.layout.activity_main);

        // Applied here as well as on focus change so the window is full screen before the first
        // focus event arrives.
        getWindow().getDecorView().setSystemUiVisibility(FLAGS_IMMERSIVE_VISIBILITY);

        // タブアダプタを作成
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // タブアダプタにフラグメントを追加します。
        mSectionsPagerAdapter.add(CastFragment.newInstance(), null);
        // The order sets the tab index: the cast page is tab 0 and the settings page is tab 1,
        // matching the icons set below.
        mSectionsPagerAdapter.add(CastSettingsFragment.newInstance(), null);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // タブにビューページをセットします
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager rebuilds the tabs from the adapter, so icons can be set only
        // afterwards; getTabAt(0) and getTabAt(1) exist because exactly two pages were added.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.getTabAt(0).setIcon(R.drawable.cast_tab_icon1);
        mTabLayout.getTabAt(1).setIcon(R.drawable.cast_tab_icon2);

        ImageButton help = (ImageButton)findViewById(R.id.help_button);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ヘルプダイアログを開く
                HelpDialogFragment help = new HelpDialogFragment();
                help.show(getSupportFragmentManager(), "help");
            }
        });

        // ボタン設定リスナーをインスタンス化します。
        onCastStartButtonClickListener = new CastFragment.OnSubmitButtonListener() {
            @Override
            public void onClicked() {
                // After a successful discovery, the confirmation dialog calls doCasting itself, so
                // the user never has to press start a second time.
                if (isNotDiscoverPS4()) {
                    // PS4が選択されていない場合はディスカバリーを実行
                    doDiscovery();
                } else {
                    // キャスティング開始
                    doCasting();
                }
            }
        };

        onCastStopButtonClickListener = new CastFragment.OnSubmitButtonListener() {
            @Override
            public void onClicked() {
                // キャスティング停止
                doUncasting();
            }
        };

        // リスナーを設定します。
        onCastListener = new OnCastListener();
        // CastTask's listener is set through a static call; onDestroy clears it again so later
        // callbacks stop reaching this activity.
        CastTask.setListener(onCastListener);
    }

    /**
     * スタートアップ
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // In any CastTask state other than Ready, both the tutorial and the automatic discovery
        // are skipped.
        if (CastTask.getState() != CastTask.State.Ready) {
            return;
        }

        // Defaults to true on a fresh launch; onSaveInstanceState stores false, so an activity
        // recreated after rotation skips automatic discovery.
        boolean bDiscover = true;
        if (savedInstanceState != null) {
            bDiscover = savedInstanceState.getBoolean("boot_discover", true);
        }
        // チュートリアル再表示の抑止
        boolean bTutorial = Boolean.parseBoolean(AppManager.getPrefs("tutorial", "true"));
        // The tutorial flag is stored as the string true or false and defaults to true, so the
        // tutorial shows until it has been completed once.
        if(bTutorial){
            // チュートリアルダイアログを開く
            TutorialDialogFragment tutorial = new TutorialDialogFragment();
            // Copied into an effectively final local so the anonymous listener can capture it.
            boolean finalBDiscover = bDiscover;
            tutorial.setOnCompletedListener(new TutorialDialogFragment.OnCompletedListener() {
                @Override
                public void onCompleted() {
                    // 再表示しない
                    AppManager.putPrefs("tutorial", "false");
                    // 処理を再開
                    startup(finalBDiscover);
                }
            });
            // startup waits until the tutorial completes, so discovery never opens on top of it.
            tutorial.show(getSupportFragmentManager(), "tutorial");
        } else {
            // start up
            startup(bDiscover);
        }
    }

    /**
     * キャスティング開始処理
     */
    private void doCasting() {
        // 状態チェック
        if (CastTask.getState() == CastTask.State.Ready) {
            // MediaProjectionインテント作成
            mMediaProjectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
            // The manager is kept in a field because onActivityResult passes it into CastParam
            // along with the granted result code and intent.
            final Intent permissionIntent = mMediaProjectionManager.createScreenCaptureIntent();
            // The request code must match the check in onActivityResult, where the cast actually
            // starts once the user grants screen capture.
            startActivityForResult(permissionIntent, AppManager.REQUEST_CODE_SCREEN_CAPTURE);
        }
    }

    /**
     * Stops the watchdog, cast and orientation services, and each is asked to stop even if it is
     * not running.
     */
    private void stopServices()
    {
        stopService(new Intent(this, CastWatchDogService.class));
        stopService(new Intent(this, CastService.class));
        stopService(new Intent(this, OrientationForwardService.class));
    }

    /**
     * キャスティング停止処理
     */
    private void doUncasting() {
        //停止を送信
        byte type = AppManager.UserDataType.CastStop.toByte();
        // The stop message is a single zero byte tagged with the CastStop user-data type, and it
        // is sent before the local services stop.
        CastTask.sendUserData(type,new byte[]{0});
        stopServices();
        // タブの表示をUNCASTING用に切り替え
        changeCastFrame("UNCASTING", false);
    }

    /**
     * ディスカバリー処理
     */
    private void doDiscovery() {
        // 認証できたら実行する処理
        startDiscovery(new OnDiscevorySucceededListener() {
            @Override
            public void onSucceeded(String ps4name) {
                // キャスティングを行うか確認します。OKの場合はキャスティングを開始します。
                CustomDialogFragment castingConfirm = new CustomDialogFragment.Builder()
                        .setMessage(getString(R.string.ID_CST_Dialog_0009,ps4name))
                        .setButtonType(CustomDialogFragment.ButtonType.OK_CANCEL)
                        .create();

                // Only RESULT_OK starts the capture request; cancel or any other result leaves the
                // screen in UNCASTING.
                castingConfirm.setOnResultListener(new CustomDialogFragment.OnResultListener() {
                    @Override
                    public void onSucceeded(int requestCode, int result, Bundle params) {
                        if (result == Activity.RESULT_OK) {
                            doCasting();
                        }
                    }

                    @Override
                    public void onCanceled(int requestCode, Bundle params) {
                    }
                });
                castingConfirm.show(getSupportFragmentManager(), "casting_confirm");
            }
        });
    }

    /**
     * スタートアップ処理です
     */
    private void startup(boolean bDiscover){
        // 必要な場合はPS4のディスカバリーを行う
        if(isNotDiscoverPS4() && bDiscover) {
            // PS4が選択されていない if PS4 is not selected
            doDiscovery();
        }
    }

    /**
     * オプションメニュー生成時に呼び出されます。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // アクションバーメニューリソースを展開します。
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * オプションメニューが選択された時に呼び出されます。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settingsコマンドの場合無視します。
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * インスタンス保存時に呼び出されます。
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 画面回転等の再生成時はPS4ディスカバリーを行わないようにする
        // prevent ps4 discovery dialog
        outState.putBoolean("boot_discover", false);
    }

    /**
     * 指定したフラグメントを終了させる処理です。
     */
    void deleteDialog(String tag) {
        // Finds the dialog by the tag it was shown with; the cast assumes any fragment under that
        // tag is a DialogFragment.
        FragmentManager fm = getSupportFragmentManager();
        // tagを使用して処理を行う
        DialogFragment dialog = (DialogFragment)fm.findFragmentByTag(tag);

        // null check & showsDialog check(固定でダイアログだけ終わらせる)
        if(dialog != null && dialog.getShowsDialog()) {
            // getShowsDialog skips a fragment used as a plain view, so only a shown dialog window
            // is dismissed; a tag with no fragment does nothing.
            dialog.dismiss();
        }
    }

    /**
     * アクティビティ復帰時に呼び出されます。
     */
    @Override
    protected void onResume() {

        super.onResume();

        // onPause dismisses cast_waiting, so it is shown again here while CastTask is still
        // waiting for the cast to start.
        if (CastTask.getState() == CastTask.State.CastWating) {
            CastWaitingDialog dialog = new CastWaitingDialog.Builder().create();
            dialog.show(getSupportFragmentManager(), "cast_waiting");
        }

    }

    /**
     * アクティビティ退避時に呼び出されます。
     */
    @Override
    protected void onPause() {

        super.onPause();

        // dialog cleanup
        deleteDialog("discover");
        // All four discovery and cast dialogs are dismissed on pause; onResume rebuilds only
        // cast_waiting, and only while it is still needed.
        deleteDialog("discovery_list");
        deleteDialog("casting_confirm");
        deleteDialog("cast_waiting");
    }

    /**
     * アクティビティ終了時に呼び出されます。
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // 削除
        if (onCastListener != null) {
            onCastListener = null;
            // After this, later CastTask events no longer reach this activity's handler.
            CastTask.setListener(null);
        }
        // Pairs with the AppManager.Create call at the start of onCreate.
        AppManager.Destroy();
    }

    /**
     * アクティビティ再開時に呼び出されます
     * キャスティング開始処理の受け取り処理となります
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 再開時
        if (requestCode == AppManager.REQUEST_CODE_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
            // 遅延処理
            handler.postDelayed(new Runnable() {
                // Runs 2 ms later on the main thread; the final parameters carry the capture
                // grant, resultCode and data, into the runnable.
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    // 選択済みPS4の名前を取得
                    String ps4name = prefs.getString("pref_ps4name", null);
                    // If the saved PS4 is missing or no longer in the discovered list, the granted
                    // capture is dropped and no service starts.
                    if (ps4name == null || ps4name.isEmpty() || !AppManager.getPS4Communication().containsPS4List(ps4name)) {
                        return;
                    }
                    Point displaySize = new Point(0, 0);
                    // getRealSize gives the full display size, including the area behind the
                    // system bars; it goes both into CastParam and into the watchdog's extras.
                    getWindowManager().getDefaultDisplay().getRealSize(displaySize);

                    // Level, quality and resolution are stored as strings and fall back to string
                    // resources; parseInt throws NumberFormatException if a stored level or
                    // resolution is not a number.
                    int castLevel = Integer.parseInt(prefs.getString("pref_level", getString(R.string.pref_level_default)));
                    PS4Communication.CastParam param = new PS4Communication.CastParam();
                    param.resultCode = resultCode;
                    param.mMediaProjectionManager = mMediaProjectionManager;
                    param.intent = data;
                    param.realdisp = displaySize;
                    param.quality = prefs.getString("pref_quality", getString(R.string.pref_quality_default));
                    // The next line sets both ActivityWidth and ActivityHeight from one resolution
                    // value, so a setting of 720 gives 720 by 720.
                    param.LineLevel = castLevel;
                    // 縦横解像度
                    param.ActivityWidth = param.ActivityHeight = Integer.parseInt(prefs.getString("pref_resolution", getString(R.string.pref_resolution_default)));
                    param.ps4name = ps4name;
                    // The address comes from the same list that containsPS4List has just checked,
                    // and castParam is stored in the static field before CastService is started.
                    param.ip = AppManager.getPS4Communication().getPS4IpAddress(ps4name);
                    // キャストパラメータを作成
                    castParam = param;
                    // キャストサービスを開始
                    startService(new Intent(MainActivity.this, CastService.class));
                    // ワッチドックサービスを開始
                    Intent intent = new Intent(MainActivity.this, CastWatchDogService.class);
                    intent.putExtra("display_width", displaySize.x);
                    intent.putExtra("display_height", displaySize.y);
                    startService(intent);
                    // 向き転送サービスを開始
                    startService(new Intent(MainActivity.this, OrientationForwardService.class));
                    // メッセージ表示ダイアログを表示
                    if (castLevel == 0) {
                        // The waiting dialog is shown only when the level is 0; any other level
                        // starts without it.
                        CastWaitingDialog dialog = new CastWaitingDialog.Builder().create();
                        dialog.show(getSupportFragmentManager(), "cast_waiting");
                    }
                }
            }, 2); // 2msec遅延
        }
    }

    /**
     * タッチダウンイベント
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * public method
     * キャストフレーム切り替え処理(UNCASTING , CASTING)
     */
    public void changeCastFrame(final String mode, boolean immediate, boolean announce) {
        // フラグメントにトランザクションを作成
        CastFragment fragment = new CastFragment.TransactionBuilder(this, mode)
                .setTransitAnimation(!immediate).commit();

        // Any mode other than UNCASTING or CASTING still commits the CastFragment transaction but
        // attaches no button listener and changes nothing else.
        switch(mode) {
            case "UNCASTING":
                // キャスト開始ボタンに切り替え
                fragment.setOnSubmitButtonListener(onCastStartButtonClickListener);

                // 設定画面を変更
                CastSettingsFragment.change(getSupportFragmentManager(), mode);

                if (announce) {
                    // アナウンスを表示
                    AppManager.showAnnouncement(getString(R.string.ID_CST_Info_0002));
                }

                // タブの色を変更
                for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                    // The same selector tints every tab icon, so all tabs share the state colour;
                    // getIcon is non-null because onCreate set an icon on both tabs.
                    Drawable drawable = mTabLayout.getTabAt(i).getIcon();
                    // カラーステートファイルを読み込み処理されるとタブの色が変化します。
                    ColorStateList colorStateList = ContextCompat.getColorStateList(getApplicationContext(), R.drawable.tab_uncasting_color_selector);
                    DrawableCompat.setTintList(drawable, colorStateList);
                }

                // 状態アイコンを変更
                ImageView imageView = (ImageView)findViewById(R.id.cast_state_icon);
                imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cast_loading_before));
                // Cancels the rotation that the CASTING branch attached, so the idle icon stays
                // still.
                if (imageView.getAnimation() != null) {
                    imageView.getAnimation().cancel();
                }

                // 状態テキストを変更
                TextView textView = (TextView)findViewById(R.id.cast_state_text);
                textView.setText(getString(R.string.state_uncasting));
                break;
            case "CASTING":
                // リンク切断ボタンに切り替え
                fragment.setOnSubmitButtonListener(onCastStopButtonClickListener);

                // 設定画面を変更
                CastSettingsFragment.change(getSupportFragmentManager(), mode);

                // Cancelable is turned off only around the second announcement and then set back
                // to true.
                if (announce) {
                    // キャスティング開始アナウンスを表示
                    // show announcement
                    AppManager.showAnnouncement(getString(R.string.ID_CST_Info_0000));
                    // 以降の表示をキャンセル不可に
                    AppManager.setAnnouncementCancelable(false);
                    // アナウンスを表示
                    AppManager.showAnnouncement(getString(R.string.ID_CST_Info_0001));
                    AppManager.setAnnouncementCancelable(true);
                }

                // タブの色を変更
                for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                    Drawable drawable = mTabLayout.getTabAt(i).getIcon();
                    // カラーステートファイルを読み込み処理されるとタブの色が変化します。
                    ColorStateList colorStateList = ContextCompat.getColorStateList(getApplicationContext(), R.drawable.tab_casting_color_selector);
                    DrawableCompat.setTintList(drawable, colorStateList);
                }

                // 状態アイコンを変更
                imageView = (ImageView)findViewById(R.id.cast_state_icon);
                imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cast_loading_after));
                // アニメーションをつける
                RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f, imageView.getDrawable().getIntrinsicWidth()/2, imageView.getDrawable().getIntrinsicHeight()/2);
                // The pivot is the centre of the drawable's intrinsic size, so a 48 by 48 image
                // turns about (24, 24), making one full turn every 3000 ms at a steady speed,
                // repeated without end.
                rotateAnim.setDuration(3000);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setInterpolator(new LinearInterpolator());
                imageView.setAnimation(rotateAnim);

                // 状態テキストを変更
                textView = (TextView)findViewById(R.id.cast_state_text);
                textView.setText(getString(R.string.state_casting));
                break;
        }
    }

    public void changeCastFrame(String mode, boolean immediate) {
        // This form always shows the announcements, and the cast listeners use it, so each change
        // in cast state they trigger is announced.
        changeCastFrame(mode, immediate, true);
    }

    private String getPrefPS4Name() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 選択済みのPS4を取得します。
        String name = prefs.getString("pref_ps4name", null);

        // Returns null when no PS4 has been saved yet.
        return name;
    }

    /**
     * PS4が未選択かのチェック処理
     */
    private boolean isNotDiscoverPS4() {
        // 選択済みのPS4を取得します。
        String name = getPrefPS4Name();
        // リストに選択済みPS4名が存在するかを判断します。
        return name == null || name.isEmpty() || !AppManager.getPS4Communication().containsPS4List(name);
    }

    /**
     * PS4ディスカバリーを実行する処理
     * 検出が一台の場合とリストから選択する場合で分岐
     */
    private void startDiscovery(final OnDiscevorySucceededListener listener) {
        DiscoveryDialogFragment discovery = new DiscoveryDialogFragment.Builder().create();
        discovery.setOnResultListener(new DiscoveryDialogFragment.OnResultListener() {
            @Override
            public void onSucceeded(int result, final ArrayList<String> items) {
                // マッチしたPS4の一覧を表示します。
                if (items.size() > 0) {
                    // A single match is saved and reported at once, two or more open a picker, and
                    // an empty list does nothing, so the screen stays in UNCASTING.
                    if (items.size() == 1) {
                        // リストが一つの場合は保存します。
                        AppManager.putPrefs("pref_ps4name", items.get(0));
                        if (listener != null) {
                            listener.onSucceeded(items.get(0));
                        }
                    } else {
                        CustomDialogFragment listDialog = new CustomDialogFragment.Builder()
                                .setTitle(getString(R.string.ID_CST_Dialog_0006))
                                .setItems(items.toArray(new String[items.size()]))
                                .create();
                        listDialog.setOnResultListener(new CustomDialogFragment.OnResultListener() {
                            @Override
                            public void onSucceeded(int requestCode, int result, Bundle params) {
                                // result is used as the index of the chosen entry in items, so the
                                // picker has to report the selected position in it.
                                AppManager.putPrefs("pref_ps4name", items.get(result));
                                if (listener != null) {
                                    listener.onSucceeded(items.get(result));
                                }
                            }

                            @Override
                            public void onCanceled(int requestCode, Bundle params) {

                            }
                        });
                        listDialog.show(getSupportFragmentManager(), "discovery_list");
                    }
                }
            }

            @Override
            public void onCanceled() {

            }
        });
        // The discover and discovery_list tags match the dialogs that onPause dismisses.
        discovery.show(getSupportFragmentManager(), "discover");
    }
}
