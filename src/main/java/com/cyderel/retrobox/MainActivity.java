/*
 * Runs the main game-list screen. A RecyclerView shows the ROMs, which come from one of two
 * sources: a saved list that GameListLoader reads in AUTO mode, or a folder browser in EXPLORER
 * mode. Tapping an entry either starts GameStartActivity or sends archives to FileDecActivity. A
 * storage search runs on its own thread, fills mRomList and mSearchDir, and hands every UI step
 * back through the MessageHandler queue as what-codes. Billing checks for an ad-free purchase and
 * restarts the app when one is found. Banner and interstitial ads depend on the ad level read from
 * mRomSettings.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.epsxe.ePSXe_mk3.R;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyderel.retrobox.ads.AdStates.AdLevel;
import com.cyderel.retrobox.ads.BannerAdManager;
import com.cyderel.retrobox.ads.InterstitialAdManager;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.main.GameItem;
import com.cyderel.retrobox.main.GameListLoader;
import com.cyderel.retrobox.main.MainRecyclerView;
import com.cyderel.retrobox.main.UpdateChecker;
import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;
import com.cyderel.retrobox.utility.ImageSearchLoader;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

/**
 * Receives clicks for the four footer buttons, game-list results from GameListLoader and
 * update-check callbacks. Work started off the main thread reaches the UI only through mHandler.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, GameListLoader.LoadListener, UpdateChecker.UpdateCallback
{
    /**
     * Used as the log tag when the search thread logs each directory it scans.
     */
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * The request codes below are matched in onActivityResult. REQUEST_GAME and REQUEST_SCREENSHOT
     * share the branch that reloads box art.
     */
    private final int REQUEST_GAME = 123; // requestCode
    private final int REQUEST_FILE_DECODER = 456; // requestCode
    private final int REQUEST_PREFERENCE = 789; // requestCode
    private final int REQUEST_SCREENSHOT = 1000; // requestCode
    /**
     * Bundle key for mCurrentPosition, so the item whose box art must be reloaded survives a
     * recreation of the activity.
     */
    private final String SELECTED_ITEM_POS = "SELECTED_ITEM_POS"; // onSaveInstance State

    // handler
    private Handler mHandler;
    /**
     * What-codes handled in MessageHandler.handleMessage. MESSAGE_REFLESH (1) also serves as the
     * PendingIntent request code in restartApp.
     */
    private static final int MESSAGE_REFLESH = 1;
    private static final int MESSAGE_SEARCH_START = 2;
    private static final int MESSAGE_SHOW_INITIAL_DIALOG = 3;
    private static final int MESSAGE_SEARCH_FINISH = 4;
    private static final int MESSAGE_SHOW_NOT_FOUND_DIALOG = 5;
    private static final int MESSAGE_SHOW_STORAGE_WARNING = 6;
    /**
     * The interstitial is shown only when the ad level, read again at handling time, is neither
     * NOT_NEED nor WARNING.
     */
    private static final int MESSAGE_SHOW_INTERSTITIAL_AD = 10;

    private MainRecyclerView mRecyclerView;
    /**
     * Stays null when the ad level is NOT_NEED or WARNING, or when the layout is missing. That is
     * why onPause, onResume and onDestroy null-check it.
     */
    private BannerAdManager mBannerAd;
    private InterstitialAdManager mInterstitialAd;
    private SmoothProgressBar mProgress;
    /**
     * Shared by most one-off dialogs. Each new dialog replaces the reference, so onDestroy can
     * dismiss only the latest one held here.
     */
    private AlertDialog mCurrentDialog;
    private AlertDialog mHelpDialog;
    private AlertDialog mNoticeDialog;
    /**
     * The core selector dismisses this dialog itself once a console is chosen.
     */
    private AlertDialog mCoreDialog;
    /**
     * Its maximum is mSearchDir.size() + 1. scanFile adds one step per searched top-level
     * directory.
     */
    private MaterialDialog mSearchProgress;

    /**
     * searchRoms will not start a new scan while this thread is still alive.
     */
    private Thread mSearchThread;
    /**
     * Filled by scanFile on the search thread. It is read only after the scan loop has finished,
     * to save the found files.
     */
    private List<File> mRomList;
    /**
     * Absolute paths of the directories the search thread scans. scanFile also uses it to decide
     * when to advance the progress dialog.
     */
    private List<String> mSearchDir;
    /**
     * Two flags: [0] selects the removable storages and [1] the primary external storage. Both are
     * reset to true each time the search dialog opens.
     */
    private boolean[] mSeachStore;
    /**
     * Recreated in the core selector right after setConsoleByCode, so later reads happen on an
     * instance built after the console change.
     */
    private AdState mRomSettings;
    private ConsoleSettings mEmu;
    /**
     * Lets loadRomList skip a new load while the previous GameListLoader still reports
     * isLoading().
     */
    private GameListLoader mRomListTask;
    private Activity mActivity;
    /**
     * Adapter position of the item last opened or long-pressed. onActivityResult uses it to reload
     * that item's box art.
     */
    private int mCurrentPosition;

    // Billing
    private IabHelper mHelper;
    /**
     * Assigned in setupBilling. If mHelper is null when a callback arrives, the callback exits
     * early.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishListener;
    /**
     * Set to true only right before the inventory query starts. Query results that arrive while it
     * is false are ignored.
     */
    private boolean isSetupDone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be created before any sendMessageWhat call, because those helpers silently drop
        // messages while mHandler is null.
        mHandler = new MessageHandler(this);

        // Progress Bar
        mProgress = findViewById(R.id.progress_bar);
        // Settings
        mRomSettings = new AdState(this);
        // Needed before setupFooterButtons, which prints the current console code on the core
        // button.
        mEmu = new ConsoleSettings(this);
        mRomListTask = null;
        mActivity = this;
        mCurrentDialog = null;
        mCurrentPosition = 0;

        setupToolbar();
        setupBannerAd();
        setupInterstitialAd();
        // Consent info arrives asynchronously. Its callback invalidates the options menu so the
        // privacy item is evaluated again.
        setupConsent();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The recycler and its scroll listener must exist before the queued refresh fills the
        // list.
        setupRecyclerView();

        // Footer Menu
        setupFooterButtons();
        setupLastPlayButton();

        // InApp
        setupBilling();
        // The result arrives through onUpToDate or onUpdateAvailable on this activity.
        new UpdateChecker().checkForUpdate(this, this);

        // The refresh is queued rather than called, so loadRomList runs on a later pass of the
        // main loop, after onCreate has returned.
        sendMessageWhat(MESSAGE_REFLESH);
    }

    @Override
    public void onPause()
    {
        // The banner is paused and resumed together with the activity. It is null when no banner
        // was created.
        if (mBannerAd != null) {
            mBannerAd.pauseAd();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mBannerAd != null) {
            mBannerAd.resumeAd();
        }
    }

    /**
     * Save RecyclerView State
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The null check lets the method return without writing anything.
        if (outState == null) {
            return;
        }

        outState.putInt(SELECTED_ITEM_POS, mCurrentPosition);
    }

    /**
     * Restore RecyclerView State
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // The saved value is kept only if the key was written, so a bundle without it leaves
        // mCurrentPosition at its default of 0.
        if (savedInstanceState.containsKey(SELECTED_ITEM_POS)) {
            mCurrentPosition = savedInstanceState.getInt(SELECTED_ITEM_POS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing helper gets the result first. The superclass is called only when a helper
        // exists and declines the result, and the switch below runs either way.
        if (mHelper != null
                && !mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // A cancelled or failed result skips every branch, so it neither reloads anything nor
        // shows an ad.
        if (resultCode != RESULT_OK) {
            return;
        }

        boolean isShowAds = false;
        switch (requestCode) {
            // launch game
            case REQUEST_GAME:
            case REQUEST_SCREENSHOT:
                if (mRecyclerView != null) {
                    mRecyclerView.loadBoxArt(mCurrentPosition);
                }

                if (requestCode == REQUEST_SCREENSHOT) {
                    isShowAds = true;
                }
                break;
            // launch file decoder
            case REQUEST_FILE_DECODER:
                // FileDecActivity reports NEW_FILE_ADDED in its extras. When it is set, the folder
                // path bar is hidden and the list is reloaded.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if (bundle.getBoolean("NEW_FILE_ADDED")) {
                        findViewById(R.id.linear_layout_for_folder_path).setVisibility(View.GONE);
                        sendMessageWhat(MESSAGE_REFLESH);
                        isShowAds = true;
                    }
                }
                break;
            // on saved preferences
            case REQUEST_PREFERENCE:
                // The settings screen may have changed the floating button and the grid column
                // count, so both are re-applied before the list is reloaded.
                FloatingActionButton fab = findViewById(R.id.fab_last_play);
                updateLastPlayVisibility(fab);

                if (mRecyclerView != null) {
                    mRecyclerView.updateSpanCount();
                }
                sendMessageWhat(MESSAGE_REFLESH);
                break;
        }

        // This check only filters NOT_NEED. showInterstitialAd drops WARNING itself when the
        // message is handled.
        if (isShowAds && mRomSettings.getAdLevel() != AdLevel.NOT_NEED) {
            sendMessageWhat(MESSAGE_SHOW_INTERSTITIAL_AD);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The privacy item stays visible only when consent is required. setupConsent calls
        // invalidateOptionsMenu so this check runs again once the consent status is known.
        if (!mRomSettings.isConsentRequired()) {
            menu.findItem(R.id.menu_private_policy).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // For the preference item, handleOptionsItem starts the activity but returns false, so the
        // superclass also receives that item.
        if (handleOptionsItem(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // The scroll position is stored before teardown so it can be restored later.
        mRecyclerView.saveScrollPosition();

        if (mProgress != null) {
            mProgress.progressiveStop();
            mProgress.setVisibility(View.GONE);
        }

        // Each dialog still on screen is dismissed so that none outlives the activity window.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
            mNoticeDialog.dismiss();
        }
        if (mCoreDialog != null && mCoreDialog.isShowing()) {
            mCoreDialog.dismiss();
        }
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }
        if (mSearchProgress != null && mSearchProgress.isShowing()) {
            mSearchProgress.dismiss();
        }

        if (mBannerAd != null) {
            mBannerAd.destroyAd();
        }

        // Billing
        if (mHelper != null) {
            // After dispose the field is set to null. Billing callbacks that arrive late then see
            // null and return.
            mHelper.dispose();
        }
        mHelper = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks that come in while the activity is finishing are ignored, so no dialog is opened
        // on a closing window.
        if (isFinishing()) {
            return;
        }

        // Only the four footer buttons registered in setupFooterButtons reach this switch.
        switch (v.getId()) {
            case R.id.footer_menu_rom_search:
                showRomSearchDialog();
                break;
            case R.id.footer_menu_rom_directory:
                showFolderExplorer();
                break;
            case R.id.select_cores:
                showCoreSelector();
                break;
            case R.id.footer_menu_help:
                showHelp();
                break;
        }
    }

    /**
     * Chooses how to open an entry. A missing file shows a toast, and a folder is listed in place.
     * 7z, rar and ecm files, and zips on PSX, go to FileDecActivity. Any other zip is decoded when
     * it is oversized or holds several ROMs, rejected when it holds no ROM name, and otherwise
     * launched as is. Plain files must pass isRomFileSupported.
     */
    public void openEntry(final GameItem entry, int position)
    {
        // The position is recorded first so the box-art reload in onActivityResult targets this
        // item even when the method returns early.
        mCurrentPosition = position;
        File game = new File(entry.filePath);
        if (!game.exists()) {
            // A duration of 1 equals Toast.LENGTH_LONG.
            ToastCompat.makeText(this,
                    entry.filePath + getString(R.string.string_file_no_exist),
                    1)
                    .show();
            return;
        }

        // ディレクトリの場合はフォルダ内を表示
        if (entry.isFolder) {
            listFolder(entry.filePath);
            return;
        }

        // .ECMファイル、7z、rarファイル、PS1のzip
        if (FileUtils.is7z(entry.filePath)
                || FileUtils.isRar(entry.filePath)
                || FileUtils.isEcm(entry.filePath)
                || (mEmu.isCurrentConsole("PSX") && FileUtils.isZip(entry.filePath))
                ) {
            openFileDecoder(entry.filePath);
            return;
        }
        else if (FileUtils.isZip(entry.filePath)) {
            if (FileUtils.isOversized(game)) {
                // サイズの大きいzipはファイル解凍用Activityで処理
                openFileDecoder(entry.filePath);
                return;
            }

            // A null name means no usable ROM was found inside the zip, and the entry is refused
            // with a toast.
            String romName = FileUtils.findRomNameInZip(this, game);
            if (romName == null) {
                // 未対応zip
                ToastCompat.makeText(this,
                        entry.filePath + getString(R.string.string_not_supported_file),
                        1)
                        .show();
                return;
            }

            if (FileUtils.hasMultipleRomsInZip(this, game)) {
                // ROMが複数の場合
                openFileDecoder(entry.filePath);
                return;
            }
        } else {
            if (!mEmu.isRomFileSupported(entry.filePath, true)) {
                // 未対応ファイル
                ToastCompat.makeText(this,
                        entry.filePath + getString(R.string.string_not_supported_file),
                        1)
                        .show();
                return;
            }
        }

        // 課金処理が実行中なら破棄
        if (mHelper != null && mHelper.isAsyncInProgress()) {
            mHelper.dispose();
        }

        // The ROM path is passed as ROM_FILE. The result returns as REQUEST_GAME, which reloads
        // this entry's box art.
        Intent intent = new Intent(this, GameStartActivity.class);
        intent.putExtra("ROM_FILE", entry.filePath);
        mActivity.startActivityForResult(intent, REQUEST_GAME);
    }

    /**
     * Long-press handler. Directories get no menu. A file gets the context menu only if its title
     * is an archive type or a ROM type the current console supports.
     */
    public void showEntryContextMenu(View v, final GameItem currentItem, final int position)
    {
        mCurrentPosition = position;
        File file = new File(currentItem.filePath);
        if (file.isDirectory()) {
            return;
        }

        if (FileUtils.isEcm(currentItem.title)
                || FileUtils.is7z(currentItem.title)
                || FileUtils.isRar(currentItem.title)
                || FileUtils.isZip(currentItem.title)
                || mEmu.isRomFileSupported(currentItem.title, false))
        {
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.menu_main_context, popup.getMenu());

            // 以下のメニュー項目を非表示
            popup.getMenu().getItem(0).setVisible(false);
            // getItem uses positions in menu_main_context, so reordering that menu resource
            // changes which items are hidden.
            popup.getMenu().getItem(2).setVisible(false);

            popup.show();

            // Each choice is passed to handleEntryMenuItem together with the entry and its
            // position captured here.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return handleEntryMenuItem(item, currentItem, position);
                }
            });
        }
    }

    @Override
    public void onSuccess(List<GameItem> items)
    {
        // The loader's result goes through the handler queue, so showFirstRunDialog runs as a
        // MESSAGE_SHOW_INITIAL_DIALOG message and not inside this callback.
        sendEntryListMessage(MESSAGE_SHOW_INITIAL_DIALOG, items);
    }

    /**
     * A failed load leaves the current list and any open search progress as they are.
     */
    @Override
    public void onFailure()
    {
    }

    @Override
    public void onUpToDate()
    {
    }

    @Override
    public void onUpdateAvailable(int latestVersion, String message)
    {
        // The update message is shown as a long toast.
        ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /* Private */

    private void sendMessageWhat(int what)
    {
        // Without a handler the message is silently dropped. The same rule holds for the two
        // helpers below.
        if (mHandler == null) {
            return;
        }

        Message message = new Message();
        message.what = what;
        mHandler.sendMessage(message);
    }

    /**
     * Carries the search roots in obj. MessageHandler casts obj back to ArrayList<File> for the
     * not-found dialog.
     */
    private void sendFileListMessage(int what, ArrayList<File> fileList)
    {
        if (mHandler == null) {
            return;
        }

        Message message = new Message();
        message.what = what;
        message.obj = fileList;
        mHandler.sendMessage(message);
    }

    /**
     * Carries the loaded items in obj. MessageHandler casts obj back to a List for
     * showFirstRunDialog.
     */
    private void sendEntryListMessage(int what, List<GameItem> itemList)
    {
        if (mHandler == null) {
            return;
        }

        Message message = new Message();
        message.what = what;
        message.obj = itemList;
        mHandler.sendMessage(message);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // アクションバーの初期設定
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.rom_select);
        }
    }

    private void setupFooterButtons()
    {
        Button buttonRomSearch = findViewById(R.id.footer_menu_rom_search);
        Button buttonRomDirectory = findViewById(R.id.footer_menu_rom_directory);
        Button buttonHelp = findViewById(R.id.footer_menu_help);
        Button buttonCores = findViewById(R.id.select_cores);

        buttonRomSearch.setOnClickListener(this);
        buttonRomDirectory.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);

        // 選択中のコアを表示
        buttonCores.setText(getString(R.string.current_core)
                + mEmu.getConsoleCode());

        buttonCores.setOnClickListener(this);
    }

    /**
     * A banner is created only for ad levels other than NOT_NEED and WARNING, and only when
     * linearLayout_main exists. In every other case mBannerAd stays null.
     */
    private void setupBannerAd()
    {
        final AdLevel level = mRomSettings.getAdLevel();
        if (level == AdLevel.NOT_NEED) {
            return;
        }

        LinearLayout layout = findViewById(R.id.linearLayout_main);
        if (layout == null) {
            return;
        }

        if (level == AdLevel.WARNING) {
            return;
        }

        mBannerAd = new BannerAdManager(this,
                getString(R.string.admob_banner2_id),
                AdSize.SMART_BANNER,
                "MainActivity");
        // Inserted at child index 1 of the main layout, so the layout must already have at least
        // one child before it.
        layout.addView(mBannerAd.getAdView(), 1);
        mBannerAd.loadBanner();
    }

    private void setupConsent()
    {
        // Requests the consent status for the publisher id. If the request fails, the stored EEA
        // flag is left unchanged.
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(new String[]{getString(R.string.admob_publisher_id)},
                new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {
                // Stores whether the request location is in the EEA or unknown, then rebuilds the
                // menu so onPrepareOptionsMenu re-checks isConsentRequired.
                mRomSettings.setLocationInEeaOrUnknown(consentInformation.isRequestLocationInEeaOrUnknown());
                invalidateOptionsMenu();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason)
            {
            }
        });
    }

    private void setupInterstitialAd()
    {
        final AdLevel level = mRomSettings.getAdLevel();
        if (level == AdLevel.NOT_NEED) {
            return;
        }

        if (level == AdLevel.WARNING) {
            return;
        }

        // Only created for ad levels that allow ads. Otherwise mInterstitialAd stays null and
        // showInterstitialAd does nothing.
        mInterstitialAd = new InterstitialAdManager(this,
                getString(R.string.admob_interstitial_id),
                "MainActivity");
    }

    private void showInterstitialAd()
    {
        // The level is read at handling time, so a message queued earlier shows nothing if the
        // level has since become NOT_NEED or WARNING.
        if (mRomSettings.getAdLevel() == AdLevel.NOT_NEED) {
            return;
        }

        if (mRomSettings.getAdLevel() == AdLevel.WARNING) {
            return;
        }

        if (mInterstitialAd != null) {
            mInterstitialAd.showAd();
        }
    }

    // Billing
    private void setupBilling()
    {
        // Sequence: startSetup, then on success an inventory query, then the query listener
        // records whether the SKU from getSkuId was purchased. A found purchase sets the flag and,
        // if ads were active, offers a restart.
        final String key = getString(R.string.lvl_base64_public_key);
        mHelper = new IabHelper(this, key);
        isSetupDone = false;

        // QueryInventoryFinishedListener
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener
                = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (mHelper == null) return;
                if (!isSetupDone) return;
                if (result.isFailure()) {
                    return;
                }

                // Looks up the purchase for the SKU id that mRomSettings supplies. When no
                // purchase exists, the flag is cleared in the else branch.
                Purchase p = inventory.getPurchase(mRomSettings.getSkuId());
                if ((p != null)) {
                    // AdsFree済みであることがわかった場合に実行する
                    boolean isAlertDialog = false;
                    if (mRomSettings.getAdLevel() != AdLevel.NOT_NEED) {
                        isAlertDialog = true;
                    }
                    mRomSettings.setRemoveAdsPurchased(true);

                    if (isAlertDialog) {
                        // The restart dialog appears 500 ms later on the main thread. Its only
                        // button calls restartApp, and it is stored in mCurrentDialog so onDestroy
                        // can dismiss it.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.action_note);
                                builder.setMessage(R.string.action_note_message);
                                builder.setNegativeButton(R.string.action_note_restart, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restartApp();
                                    }
                                });
                                mCurrentDialog = builder.create();

                                if (!isFinishing()) {
                                    mCurrentDialog.show();
                                }
                            }
                        }, 500); // 遅延時間 0.5sec = 500msec
                    }
                }
                else {
                    mRomSettings.setRemoveAdsPurchased(false);
                }
            }
        };

        // OnIabPurchaseFinishedListener
        mPurchaseFinishListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info)
            {
                // If the helper is already disposed, the purchase result is ignored.
                if (mHelper == null) return;

                if (result.isFailure()) {
                    mRomSettings.setRemoveAdsPurchased(false);
                    return;
                }

                String sku = mRomSettings.getSkuId();
                // Only a purchase of the configured SKU sets the flag. A different SKU clears it.
                if (info.getSku().equals(sku)) {
                    mRomSettings.setRemoveAdsPurchased(true);
                }
                else {
                    mRomSettings.setRemoveAdsPurchased(false);
                }
                // The restart runs for every successful purchase, whether or not the SKU matched.
                restartApp();
            }
        };

        // 購入済みアイテムのチェックはここで行う
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                if (mHelper == null) return;
                // The query starts only if no other async billing operation is running. Otherwise
                // isSetupDone stays false and no inventory check happens in this session.
                if (!mHelper.isAsyncInProgress()) {
                    isSetupDone = true;
                    mHelper.queryInventoryAsync(mQueryFinishedListener);
                }
            }
        });
    }

    /**
     * アプリを再起動する（ TopActivity ）
     */
    private void restartApp()
    {
        // Schedules TopActivity through AlarmManager and then finishes this activity, so the app
        // comes back as a new launch.
        Intent intent = new Intent(this, TopActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                MESSAGE_REFLESH,
                intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC alarm set 100 ms from now. It fires after finish() has begun closing this screen.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        finish();
    }

    /**
     * Zipや7Zファイルなどを解凍可能にする（ FileDecActivity ）
     */
    private void openFileDecoder(String filePath)
    {
        Intent intent = new Intent(this, FileDecActivity.class);
        // FileDecActivity receives the archive path as FILE. Its result comes back under
        // REQUEST_FILE_DECODER with the NEW_FILE_ADDED extra.
        intent.putExtra("FILE", filePath);
        mActivity.startActivityForResult(intent, REQUEST_FILE_DECODER);
    }

    private boolean handleOptionsItem(MenuItem item)
    {
        switch (item.getItemId()) {
            // The home button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_notice:
                showNotice();
                return true;
            case R.id.menu_preference:
                Intent intent = new Intent(this, DisplayPreferenceActivity.class);
                startActivityForResult(intent, REQUEST_PREFERENCE);
                // break, not return true, so this item falls through to return false.
                break;
            case R.id.menu_info:
                showInfo();
                return true;
            case R.id.menu_help_save_data:
                showSaveDataHelp();
                return true;
            case R.id.menu_private_policy:
                showPrivacyPolicy();
                return true;
        }

        return false;
    }

    private void showCoreSelector()
    {
        // One row per console code, shown with single-choice markers.
        final ArrayAdapter adapter
                = new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice,
                mEmu.getConsoleCodes());
        int defaultIndex = 0;
        // Set current core
        for (int i = 0; i < adapter.getCount(); i++) {
            String console = (String) adapter.getItem(i);
            if (console.equals(mEmu.getConsoleCode())) {
                defaultIndex = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_core);
        builder.setSingleChoiceItems(
                adapter,
                defaultIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String console = (String) adapter.getItem(which);
                        Button buttonCores = findViewById(R.id.select_cores);
                        // The button label is updated right away, before the console setting is
                        // changed.
                        buttonCores.setText(getString(R.string.current_core) + console);

                        mEmu.setConsoleByCode(console);
                        // mRomSettings is rebuilt only after setConsoleByCode, so the new instance
                        // is built under the newly chosen console.
                        mRomSettings = new AdState(MainActivity.this);
                        mCoreDialog.dismiss();
                        // The list is reloaded for the new console. An interstitial is queued
                        // unless the new settings report NOT_NEED.
                        sendMessageWhat(MESSAGE_REFLESH);

                        if (mRomSettings.getAdLevel() != AdLevel.NOT_NEED) {
                            sendMessageWhat(MESSAGE_SHOW_INTERSTITIAL_AD);
                        }

                        // Logs a select_core analytics event whose name parameter is the newly
                        // selected console code.
                        Bundle data = new Bundle();
                        data.putString("name", mEmu.getConsoleCode());
                        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(MainActivity.this);
                        firebase.logEvent("select_core", data);
                    }
                });
        mCoreDialog = builder.create();
        if (!isFinishing()) {
            mCoreDialog.show();
        }
    }

    private void showNotice()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_note);
        builder.setMessage(R.string.information_body);
        builder.setPositiveButton(android.R.string.ok, null);
        mNoticeDialog = builder.create();
        if (!isFinishing()) {
            mNoticeDialog.show();
        }
    }

    /**
     * In AUTO mode it hides the path bar and starts GameListLoader, whose onSuccess leads to
     * showFirstRunDialog. In any other mode it opens the folder browser. A load still running
     * makes the call a no-op.
     */
    private void loadRomList()
    {
        // すでに実行中だったら何もしない
        if (mRomListTask != null && mRomListTask.isLoading()) {
            return;
        }

        mRomListTask = new GameListLoader(this);
        if (mRomSettings.getRomDirectoryMode().equals("AUTO")) {
            findViewById(R.id.linear_layout_for_folder_path).setVisibility(View.GONE);
            mRomListTask.execute(mRomSettings);
        }
        else {
            showFolderExplorer();
        }
    }

    private void showFolderExplorer()
    {
        findViewById(R.id.linear_layout_for_folder_path).setVisibility(View.VISIBLE);
        // The EXPLORER mode is stored, so later refreshes through loadRomList return to the folder
        // browser until a search sets AUTO again.
        mRomSettings.setRomDirectoryMode("EXPLORER");

        // Reset to default folder
        ImageButton button = findViewById(R.id.button_folder_reset_default);
        // The listener is re-attached on every call. Reset stores "default", which
        // browseDefaultFolder maps to the storage root.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // reset
                mRomSettings.setRomDirectory("default");
                browseDefaultFolder();
            }
        });

        browseDefaultFolder();
    }

    private void browseDefaultFolder()
    {
        String rom = mRomSettings.getRomDirectory();
        // Both "default" and an empty string fall back to the root of the primary external
        // storage.
        if (rom.equals("default") || rom.equals("")) {
            rom = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        listFolder(rom);
    }

    /**
     * Rebuilds the list for one directory. A parent "up" entry comes first, then every subfolder
     * and every supported file, in listFiles order. The path is shown in the edit text and saved
     * as the ROM directory, so the browser reopens here. An unreadable directory yields only the
     * parent entry.
     */
    private void listFolder(String path)
    {
        List<GameItem> itemList = new LinkedList<>();
        final File currentRom = new File(path);
        File[] roms = currentRom.listFiles();

        // Parent folder
        GameItem rootItem = new GameItem();
        rootItem.title = getString(R.string.action_rom_directory_upon);
        // getParent returns null at the filesystem root, so no "up" entry is added there. For
        // "/storage/emulated/0/roms" the entry points to "/storage/emulated/0".
        rootItem.filePath = currentRom.getParent();
        rootItem.isFolder = true;
        rootItem.isUp = true;
        if (rootItem.filePath != null) {
            itemList.add(rootItem);
        }

        // Set Path
        EditText pathEdit = findViewById(R.id.et_folder_path);
        pathEdit.setText(path);
        mRomSettings.setRomDirectory(path);

        // Folder list
        if (roms != null) {
            for (File file: roms) {
                GameItem entry = new GameItem();
                entry.title = file.getName();
                entry.filePath = file.getAbsolutePath();

                boolean addListItem = false;
                // ディレクトリの場合は無条件にListに加える
                if (file.isDirectory()) {
                    entry.isFolder = true;
                    addListItem = true;
                }
                else {
                    // 対応ファイル
                    if (FileUtils.isEcm(entry.title)
                            || FileUtils.is7z(entry.title)
                            || FileUtils.isRar(entry.title)
                            || FileUtils.isZip(entry.title)
                            || mEmu.isRomFileSupported(entry.title, false))
                    {
                        addListItem = true;
                        // Load box art
                        entry.coverPath = mRomSettings.getStateScreenshotPath(entry.title, 0);
                    }
                }

                if (addListItem) {
                    itemList.add(entry);
                }
            }
        }

        // Passes true for isReset. The search and first-run paths pass false.
        updateRecycler(itemList, true);
    }

    private void setupLastPlayButton()
    {
        FloatingActionButton fab = findViewById(R.id.fab_last_play);
        if (fab == null) {
            return;
        }

        final MainActivity activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The last game is stored per console. With console code "PSX" the key is
                // "LAST_PLAY_GAME_PSX", and a missing or empty value makes the tap do nothing.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String lastPlayKey = "LAST_PLAY_GAME_" + mEmu.getConsoleCode();
                String lastPlayGame = preferences.getString(lastPlayKey, "");
                if (lastPlayGame.equals("")) {
                    return;
                }

                Intent intent = new Intent(activity, GameStartActivity.class);
                intent.putExtra("ROM_FILE", lastPlayGame);
                // Launches under REQUEST_GAME, like a tap in the list, but mCurrentPosition is
                // left unchanged.
                mActivity.startActivityForResult(intent, REQUEST_GAME);
            }
        });

        updateLastPlayVisibility(fab);
    }

    private void updateLastPlayVisibility(FloatingActionButton fab)
    {
        // Settingsの反映を直接 FloatingActionButton に行う
        boolean isVisible = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("key_settings_display_floating_button", true);
        fab.requestLayout();
        fab.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the same preference with the same default as updateLastPlayVisibility. The scroll
     * listener checks it on every scroll event.
     */
    private boolean isFloatingButtonEnabled()
    {
        return PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("key_settings_display_floating_button", true);
    }

    private void setFloatingButtonVisibility(int visibility)
    {
        FloatingActionButton button = findViewById(R.id.fab_last_play);
        if (button == null) {
            return;
        }

        button.setVisibility(visibility);
    }

    private void setupRecyclerView()
    {
        // The first call binds the view and adds the scroll listener once. Later calls, such as
        // from searchRoms, only empty the list.
        if (mRecyclerView == null) {
            mRecyclerView = findViewById(R.id.recycler_view);
            // ScrollListener
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    if (!isFloatingButtonEnabled()) {
                        return;
                    }

                    // if dy > 20, then FloatingButton hidden
                    if (dy < 0) {
                        setFloatingButtonVisibility(View.VISIBLE);
                    }
                    else if (dy > 20) {
                        setFloatingButtonVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        else {
            updateRecycler(new LinkedList<GameItem>(), false);
        }
    }

    private void showRomSearchDialog()
    {
        String[] storages = {
                getString(R.string.string_external_storage),
                getString(R.string.string_internal_storage)
        };
        // Both options start checked, matching the mSeachStore defaults set below.
        boolean[] checkedStorages = {true, true};

        findViewById(R.id.linear_layout_for_folder_path).setVisibility(View.GONE);
        // Default Path
        mSeachStore = new boolean[2];
        mSeachStore[0] = true;
        mSeachStore[1] = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_rom_search_dialog));
        builder.setMultiChoiceItems(
                storages,
                checkedStorages,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        // ROMの対象パスを選択状態に変更
                        if (which > 1) {
                            // Other
                            return;
                        }
                        mSeachStore[which] = isChecked;
                    }
                });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ArrayList<File> externalPaths = new ArrayList<>();
                // Option 0 adds every removable storage path from FileUtils, and option 1 adds the
                // primary external storage root.
                if (mSeachStore[0]) {
                    String[] paths = FileUtils.getRemovableStoragePaths(MainActivity.this);
                    for (String path: paths) {
                        externalPaths.add(new File(path));
                    }
                }
                if (mSeachStore[1]) {
                    externalPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
                }
                // With nothing selected no search starts and the mode stays as it was. Otherwise
                // AUTO is stored before the search, so the later refresh loads the saved list.
                if (externalPaths.size() > 0) {
                    mRomSettings.setRomDirectoryMode("AUTO");
                    searchRoms(externalPaths);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.string_cancel), null);
        mCurrentDialog = builder.create();
        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    /**
     * Builds the list of directories to scan, then scans them on a background thread. When the
     * scan ends it sends a storage warning, a not-found dialog, or saves the found files and
     * triggers a refresh. That refresh ends in showFirstRunDialog, which closes the progress
     * dialog.
     */
    private void searchRoms(final ArrayList<File> roots)
    {
        // すでに実行中だったら何もしない
        if (mSearchThread != null && mSearchThread.isAlive()) {
            return;
        }

        mRomList = new ArrayList<>();
        // Starts a new result list and clears the recycler through the later-call branch of
        // setupRecyclerView.
        setupRecyclerView();

        // Subfolders
        mSearchDir = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            File root = roots.get(i);
            // Roots that are not directories contribute nothing to the search.
            if (!root.isDirectory()) {
                continue;
            }

            boolean subFolderExist = false;
            // search sub-folders
            File[] directories = root.listFiles();
            if (directories != null) {
                for (File folder: directories) {
                    String tempPath = folder.getName();

                    // Only the root's immediate subfolders are listed, minus names starting with
                    // "." or "com.". For a root holding Download, .thumbs and com.app, only
                    // Download is added.
                    if (folder.isDirectory()
                            && !tempPath.startsWith(".")
                            && !tempPath.startsWith("com."))
                    {
                        mSearchDir.add(folder.getAbsolutePath());
                        subFolderExist = true;
                    }
                }
            }

            // sub-folder not found
            if (!subFolderExist) {
                mSearchDir.add(root.getAbsolutePath());
            }
        }

        mSearchThread = new Thread() {
            @Override
            public void run()
            {
                // searching...
                for (int i = 0; i < mSearchDir.size(); i++) {
                    File current = new File(mSearchDir.get(i));
                    try {
                        Log.d(TAG, current.getAbsolutePath());
                        scanFile(current);
                    }
                    catch (OutOfMemoryError | StackOverflowError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                }

                // Storage access is checked after the loop. On failure both messages are queued in
                // order, so the progress dialog closes before the warning shows.
                if (!mRomSettings.isStorageAccessible()) {
                    // Error, exit
                    sendMessageWhat(MESSAGE_SEARCH_FINISH);
                    sendMessageWhat(MESSAGE_SHOW_STORAGE_WARNING);
                    return;
                }
                // rom list is empty
                if (mRomList.size() == 0) {
                    sendMessageWhat(MESSAGE_SEARCH_FINISH);
                    sendFileListMessage(MESSAGE_SHOW_NOT_FOUND_DIALOG, roots);
                }
                else {
                    // Save rom file list
                    for (File file: mRomList) {
                        String path = file.getAbsolutePath();
                        mRomSettings.addRomFile(new File(path));
                    }
                    sendMessageWhat(MESSAGE_REFLESH);
                }
            }
        };

        // The start message is queued after mSearchDir is complete, because showSearchProgress
        // sizes the dialog from it.
        sendMessageWhat(MESSAGE_SEARCH_START);
        mSearchThread.start();
    }

    private void showFirstRunDialog(final List<GameItem> roms)
    {
        // Shows the loaded items first. The explanatory dialog appears only when the list is
        // empty.
        updateRecycler(roms, false);
        // Show dialog
        if (roms.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.action_first_message_title);
            builder.setMessage(R.string.action_first_message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(R.string.action_help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showHelp();
                }
            });
            mCurrentDialog = builder.create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        }

        // Sent in every case. It ends any search progress, and does nothing when no search dialog
        // is showing.
        sendMessageWhat(MESSAGE_SEARCH_FINISH);
    }

    private void showSearchProgress(boolean visible)
    {
        if (visible) {
            if (mProgress != null) {
                mProgress.progressiveStart();
                mProgress.setVisibility(View.VISIBLE);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.action_rom_searching);
            builder.content(R.string.action_rom_searching_message);
            // Determinate bar with maximum mSearchDir.size() + 1. With 3 directories the maximum
            // is 4, and scanFile advances it three times before the finish message dismisses it.
            builder.progress(false, mSearchDir.size() + 1, true);
            // The dialog cannot be cancelled, so only MESSAGE_SEARCH_FINISH closes it.
            builder.cancelable(false);
            mSearchProgress = builder.build();
            if (!isFinishing()) {
                mSearchProgress.show();
            }
        }
        else {
            if (mProgress != null) {
                mProgress.progressiveStop();
                mProgress.setVisibility(View.GONE);
            }
            if (mSearchProgress != null && mSearchProgress.isShowing()) {
                mSearchProgress.dismiss();
            }
        }
    }

    private void showNotFoundDialog(ArrayList<File> roots)
    {
        if (isFinishing()) {
            return;
        }

        String newLine = System.getProperty("line.separator");
        String message = getString(R.string.string_not_found_rom_message)
                + newLine + newLine + getString(R.string.string_search_rom_path)
                + newLine;
        // Each searched root is listed on its own line, indented by two spaces.
        for (File file: roots) {
            message += "  " + file.getAbsolutePath() + newLine;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_not_found_rom_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton(getString(R.string.string_manual_add_game),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showFolderExplorer();
            }
        });
        builder.setNegativeButton(
                getString(R.string.action_help),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showHelp();
            }
        });
        mCurrentDialog = builder.create();
        if (!isFinishing()) {
            // show is wrapped so that an exception while attaching the dialog is only logged.
            try {
                mCurrentDialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showStorageWarning()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_dialog_storage_warning_title);
        builder.setMessage(R.string.action_dialog_storage_warning_message);
        builder.setPositiveButton(android.R.string.ok, null);
        mCurrentDialog = builder.create();
        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    private void showHelp()
    {
        String newLine = System.getProperty("line.separator");
        // The help text lists the current console's supported extensions between the header and
        // the setup instructions.
        String message = getString(R.string.support_file_format)
                + newLine
                + mEmu.getSupportedFileExtension()
                + newLine + newLine
                + getString(R.string.help_first_setup);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_usage);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        // Kept in its own field, so opening help from another dialog's button does not overwrite
        // mCurrentDialog.
        mHelpDialog = builder.create();

        if (!isFinishing()) {
            mHelpDialog.show();
        }
    }

    private void showSaveDataHelp()
    {
        String newLine = System.getProperty("line.separator");
        // Shows the save-data directory from getSaveDataDirectory(false) between the intro and the
        // list text.
        String message = getString(R.string.help_save_data_message)
                + newLine
                + mEmu.getSaveDataDirectory(false)
                + newLine + newLine
                + getString(R.string.help_save_data_list);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_save_data);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        mCurrentDialog = builder.create();

        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    private void showPrivacyPolicy()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.private_policy);
        builder.setMessage(R.string.privacy_policy_message);
        builder.setCancelable(false);
        // OK sets personalized consent and stores true. No sets non-personalized consent and
        // stores false. Since the dialog is not cancelable, one of these buttons or the neutral
        // one must be used.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ConsentInformation.getInstance(MainActivity.this)
                        .setConsentStatus(ConsentStatus.PERSONALIZED);
                mRomSettings.setAdConsent(true);
            }
        });
        builder.setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ConsentInformation.getInstance(MainActivity.this)
                        .setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                mRomSettings.setAdConsent(false);
            }
        });
        builder.setNeutralButton(R.string.consent_form_check_google_policy, null);

        mCurrentDialog = builder.create();
        if (!isFinishing()) {
            mCurrentDialog.show();
            // NeutralButton OnClick
            mCurrentDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Nonpersonalised ads in the ad requests
                    Uri uri = Uri.parse("https://policies.google.com/technologies/partner-sites");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If no app can view the link, the exception is caught and only logged.
                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.action_browser_app_select)));
                    }
                    catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showInfo()
    {
        // Show authors html file
        Intent intent = new Intent(this, HelpActivity.class);
        // HelpActivity receives the current console's authors file location as FILE.
        intent.putExtra("FILE", mEmu.getAuthorsFileUrl());

        startActivity(intent);
    }

    /**
     * Runs on the search thread. It walks directories depth-first and adds each file that
     * isSupportedRom accepts to mRomList. After a directory listed in mSearchDir is fully scanned,
     * it posts one progress step to the main thread.
     */
    private void scanFile(final File file)
    {
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            // listFiles returns null for unreadable directories. Those are skipped, but the
            // progress step below still happens.
            if (list != null) {
                for (File subFile: list) {
                    scanFile(subFile);
                }
            }

            // フォルダーが見つかったら検索ウィンドウ更新のポイント
            if (mSearchDir.contains(file.getAbsolutePath())) {
                // UI操作のためHandlerを使う
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mSearchProgress != null) {
                            mSearchProgress.incrementProgress(1);
                        }
                    }
                });
            }
        }
        else {
            String fileName = file.getAbsolutePath();

            if (isSupportedRom(fileName, file)) {
                mRomList.add(file);
            }
        }
    }

    /**
     * Accepts a file that the console supports by name, an ECM file on PSX, or a 7z, zip or rar
     * that holds a ROM. On PSX each archive must also exceed 2 MiB (2,097,152 bytes), so a 1.5 MB
     * PSX zip is rejected while other consoles accept it. The short-circuit runs the name check
     * before any archive is opened.
     */
    private boolean isSupportedRom(String fileName, File f)
    {
        return mEmu.isRomFileSupported(fileName, true)
                || (FileUtils.is7z(fileName)
                && FileUtils.hasRomInSevenZip(this, f)
                && (!mEmu.isCurrentConsole("PSX") || f.length() > (1024 * 1024 * 2L)))
                || (mEmu.isCurrentConsole("PSX") && FileUtils.isEcm(fileName))
                || (FileUtils.isZip(fileName)
                && FileUtils.findRomNameInZip(this, f) != null
                && (!mEmu.isCurrentConsole("PSX") || f.length() > (1024 * 1024 * 2L)))
                || (FileUtils.isRar(fileName)
                && FileUtils.has7zRom(this, f)
                && (!mEmu.isCurrentConsole("PSX") || f.length() > (1024 * 1024 * 2L)));
    }

    private void updateRecycler(List<GameItem> adapterData, boolean isReset)
    {
        if (mRecyclerView == null) {
            return;
        }

        // isReset is passed to setItems unchanged. invalidate then requests a redraw.
        mRecyclerView.setItems(this, adapterData, isReset);
        mRecyclerView.invalidate();
    }

    /**
     * Always returns true, so every item counts as handled. mCurrentPosition is already set from
     * the long press.
     */
    private boolean handleEntryMenuItem(MenuItem item, final GameItem entry, final int index)
    {
        final String filePath = entry.filePath;

        switch (item.getItemId()) {
            case R.id.item_remove_rom:
                confirmRemoveRom(entry, index);
                break;
            case R.id.item_download_box_art:
                String syncCoverPath = mRomSettings.getBoxArtPath(entry.title);
                // If stored box art exists, it is deleted and the cover reloaded. Box art is
                // downloaded only when none is stored.
                if (syncCoverPath != null) {
                    FileUtils.deleteRecursively(new File(syncCoverPath));
                    mRecyclerView.loadBoxArt(index);
                }
                else {
                    downloadBoxArt(entry, index);
                }
                break;
            case R.id.item_screenshot_viewer:
                Intent intent = new Intent(this, ScreenshotActivity.class);
                intent.putExtra("ROM_FILE_PATH", entry.filePath);
                // Returning under REQUEST_SCREENSHOT reloads this entry's box art and may show an
                // interstitial.
                startActivityForResult(intent, REQUEST_SCREENSHOT);
                break;
            case R.id.item_notify_not_work_rom:
                showNotWorkingDialog(filePath);
                break;
        }

        return true;
    }

    private void confirmRemoveRom(final GameItem entry, final int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.context_menu_item_remove_rom));
        builder.setMessage(getString(R.string.context_menu_item_remove_rom_confirm));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String path = entry.filePath;
                String message = "";
                // The list row is removed only if deleteFile reports success. Either way a long
                // toast shows the path and the outcome.
                if (mRomSettings.deleteFile(path)) {
                    message = path + getString(R.string.string_delete_message);
                    mRecyclerView.removeItem(index);
                }
                else {
                    message = path + getString(R.string.string_delete_error_message);
                }

                ToastCompat.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.string_cancel), null);
        mCurrentDialog = builder.create();

        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    private void showNotWorkingDialog(final String filePath)
    {
        // The comment field is the dialog's whole content. Its text goes to sendReport when the
        // decision button is pressed.
        final EditText comment = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.context_menu_item_notify_not_work_rom_user_comment);
        builder.setView(comment);
        builder.setPositiveButton(R.string.dialog_decision, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String userComment = comment.getText().toString();
                sendReport(filePath, userComment);
            }
        });
        builder.setNegativeButton(R.string.string_cancel, null);
        mCurrentDialog = builder.create();
        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    /**
     * Builds a plain-text report with GENERAL, GAME, MEMORY, optional BIOS and USER COMMENT
     * sections. It is offered through an email chooser, with the console code in the subject.
     */
    private void sendReport(String filePath, String userComment)
    {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:report@app-support.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Report][" + mEmu.getConsoleCode() + "] Non-Working game");

        String newLine = System.getProperty("line.separator");
        String body = "::GENERAL" + newLine;
        body += "version=" + FileUtils.getVersionName(this) + newLine;
        body += "Brand=" + Build.BRAND + newLine;
        body += "Device=" + Build.DEVICE + newLine;
        body += "Model=" + Build.MODEL + newLine;
        body += "Product=" + Build.PRODUCT + newLine;
        body += "Android version=" + Build.VERSION.SDK_INT + newLine;
        body += "Locale=" + Locale.getDefault() + newLine;
        body += "Cpu arch=" + Build.CPU_ABI + newLine;
        // Reports "Error" instead of the NEON flag when the CPU feature library is not loaded.
        body += "Cpu neon=" + (CpuFeatures.isLibraryLoaded ? CpuFeatures.isSupportNeon() : "Error") + newLine;
        int cores = Runtime.getRuntime().availableProcessors();
        body += "Cores=" + cores + newLine;
        body += "GLES version=" + getGlesVersion() + newLine;
        body += newLine;

        body += "::GAME" + newLine;
        // File name only, not the full path
        body += "FileName=" + FileUtils.getFileName(filePath) + newLine;
        body += newLine;

        body += "::MEMORY" + newLine;
        // Heap
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Values are converted from bytes to MiB. 3,221,225,472 bytes appears as 3072. Total
        // memory is reported only on API 16 and later, where MemoryInfo.totalMem exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            body += "Heap=" + (int)(info.totalMem / 1048576L) + "[MB]" + newLine;
        }
        body += "Heap Available=" + (int)(info.availMem / 1048576L) + "[MB]" + newLine;
        body += newLine;

        // BIOS
        if (mEmu.usesBios()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            // NDS reports the ARM7 and ARM9 BIOS paths, the firmware path and both enable
            // switches, which default to false. Other consoles report one BIOS path and whether
            // that file exists.
            if (mEmu.isCurrentConsole("NDS")) {
                String nds7 = mRomSettings.getBiosPath("NDS_BIOS_ARM7");
                String nds9 = mRomSettings.getBiosPath("NDS_BIOS_ARM9");
                String fw = mRomSettings.getBiosPath("NDS_FW");
                boolean enabledBios
                        = pref.getBoolean("key_checkbox_bios_enable_nds", false);
                boolean enabledFW
                        = pref.getBoolean("key_checkbox_fw_enable_nds", false);

                body += "::BIOS" + newLine;
                body += "ARM7 Path=" + nds7 + newLine;
                body += "ARM9 Path=" + nds9 + newLine;
                body += "Enable=" + enabledBios + newLine;
                body += newLine;

                body += "::Firmware" + newLine;
                body += "Path=" + fw + newLine;
                body += "Enable=" + enabledFW;
            }
            else {
                String bios = mRomSettings.getBiosPath("BIOS");
                File biosFile = new File(bios);
                boolean isBiosFile = biosFile.exists();

                body += "::BIOS" + newLine;
                body += "Path=" + bios + newLine;
                // for PS1
                if (mEmu.isCurrentConsole("PSX")) {
                    // Only PSX reports its HLE BIOS mode, which defaults to "auto".
                    String mode = pref.getString("key_list_bios_hle_psx", "auto");
                    body += "Mode=" + mode + newLine;
                }

                body += "File check=";
                body += (isBiosFile ? "Exists" : "Not found");
            }

            // Both BIOS branches end without a newline, so the blank line that separates sections
            // is added here.
            body += newLine + newLine;
        }

        body += "::USER COMMENT" + newLine;
        body += userComment + newLine;
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // With no email app the chooser launch throws, and the exception is only logged.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.action_email_send_app_select)));
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * OpenGL ES version reported by the device, as hex
     */
    private String getGlesVersion()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo config = am.getDeviceConfigurationInfo();
        // reqGlEsVersion puts the major version in the upper 16 bits, so 196608 is printed as
        // "30000".
        return Integer.toHexString(config.reqGlEsVersion);
    }

    private void downloadBoxArt(final GameItem item, final int index)
    {
        // The value from computeFileHash is combined with the console's box-art query in the image
        // loader thread.
        final String hash = computeFileHash(this, item.filePath);
        ImageSearchLoader imageLoader = new ImageSearchLoader(mEmu.getBoxArtQuery(), hash);
        // The empty loop that follows waits until the loader thread has ended before the bitmap is
        // read. The calling thread stays occupied until then.
        imageLoader.start();

        while (imageLoader.isAlive());
        // A null bitmap leaves the existing cover unchanged. Otherwise the image is saved under
        // the entry title and that row is reloaded.
        if (imageLoader.bitmap != null) {
            mRomSettings.saveBoxArt(item.title, imageLoader.bitmap);
            mRecyclerView.loadBoxArt(index);
        }
    }

    private String computeFileHash(Context context, String filePath)
    {
        // detectSystem is called with the context before the file is resolved. The method returns
        // whatever resolveFile gives for the file.
        EmuDispatcher.detectSystem(context);

        File file = new File(filePath);
        return EmuDispatcher.resolveFile(file);
    }

    // Static Class
    private static class MessageHandler extends Handler
    {
        /**
         * A weak reference lets messages still queued after the activity is destroyed find null
         * and return, so they do not keep the activity alive.
         */
        private final WeakReference<MainActivity> mActivity;

        /**
         * Built in onCreate on the main thread, so it uses the main looper. Both handleMessage and
         * the Runnables posted from the search thread run there.
         */
        MessageHandler(MainActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final MainActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_REFLESH:
                    activity.loadRomList();
                    break;
                case MESSAGE_SEARCH_START:
                    activity.showSearchProgress(true);
                    break;
                case MESSAGE_SHOW_INITIAL_DIALOG:
                    // Unchecked cast. The sender puts a List<GameItem> into obj.
                    activity.showFirstRunDialog((List) msg.obj);
                    break;
                case MESSAGE_SEARCH_FINISH:
                    activity.showSearchProgress(false);
                    break;
                case MESSAGE_SHOW_NOT_FOUND_DIALOG:
                    // Unchecked cast. The sender puts the search roots as an ArrayList<File>.
                    activity.showNotFoundDialog((ArrayList<File>) msg.obj);
                    break;
                case MESSAGE_SHOW_STORAGE_WARNING:
                    activity.showStorageWarning();
                    break;
                case MESSAGE_SHOW_INTERSTITIAL_AD:
                    activity.showInterstitialAd();
                    break;
            }
        }
    }
}
