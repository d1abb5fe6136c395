/*
 * Runs one game session: it loads the ROM on a worker thread and applies per-console core options.
 * It then runs the core on its own thread, because the class is the Runnable for emuThread, and
 * that thread emulates frames, writes audio and requests renders. The UI thread mostly talks to
 * that loop through volatile request fields that the loop consumes between frames. Touch, key,
 * motion and external controller input are matched against stored mappings and become pad bitmasks
 * or shortcuts such as quick save, fast forward, rewind and the menu. Shutdown is a handshake on
 * pauseRequested and loopExited, after which the thread destroys the core.
 */
package com.cyderel.retrobox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.AdStates;
import com.cyderel.retrobox.ads.BannerAdManager;
import com.cyderel.retrobox.ads.InterstitialAdManager;
import com.cyderel.retrobox.cheat.CheatManager;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.controller.ControllerDatabase;
import com.cyderel.retrobox.controller.ControllerState;
import com.cyderel.retrobox.controller2.ControllerProfileStore;
import com.cyderel.retrobox.emu.AudioOutput;
import com.cyderel.retrobox.emu.BatteryClockOverlay;
import com.cyderel.retrobox.emu.EmulatorRenderer;
import com.cyderel.retrobox.emu.FpsCounter;
import com.cyderel.retrobox.emu.MogaController;
import com.cyderel.retrobox.emu.RenderHooks;
import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class SecondActivity extends AppCompatActivity implements Runnable
{
    private final String logTag = SecondActivity.class.getSimpleName();
    /**
     * Request codes for the child activities. Being final ints with constant initializers, they
     * are constant expressions, which is what lets onActivityResult use them as case labels.
     */
    private final int requestCodeSave = 0;
    private final int requestCodeLoad = 1;
    private final int requestCodeCheat = 2;
    private final int requestCodeDiskSwap = 3;
    private final int requestCodeReloadMappings = 4;

    // Need handler for callbacks to the UI thread
    private Handler messageHandler;

    // manage the notification
    private NotificationManager notificationManager;

    /**
     * Bundle key for requestingStateSave. It is written in onSaveInstanceState and read back in
     * onRestoreInstanceState, so the flag survives the activity being recreated while a state slot
     * screen is in front.
     */
    private final String stateSaveKey = "REQUESTING_STATE_SAVE";
    private FrameLayout frameLayout;
    private SharedPreferences prefs;
    private BannerAdManager bannerAd;
    /**
     * Source of per-ROM data paths (state slots, save data, rewind data, memory cards), BIOS
     * paths, thumbnails and snapshots. It also gives the ad level that decides interstitial use
     * and the touch offset.
     */
    private AdState gameData;
    private String romPath;
    /**
     * Path of state slot 0, used by quick save, quick load and the save on exit. initGameSession
     * sets it and insertDisk recomputes it for a newly chosen disk file.
     */
    private String quickSavePath;
    private ConsoleSettings platformInfo;
    private EmulatorRenderer emuView;
    /**
     * Thread that executes run(). It stays null until startEmulation creates it, and
     * isEmulatorRunning also needs frameLoop before it reports the thread's liveness.
     */
    private Thread emuThread;
    /**
     * Last AlertDialog shown by this activity. The playing menu's dismiss listener checks whether
     * it is showing, so a dialog opened from the menu keeps emulation paused.
     */
    private AlertDialog currentDialog;
    private BatteryClockOverlay statusBar;
    /**
     * Disk files inserted through insertDisk, appended in the order they were chosen.
     */
    private List<String> diskList;
    /**
     * Target file for the next deferred save or load. It is written on the UI thread before
     * pendingSave or pendingLoad is raised, and read by the emulation loop.
     */
    private String statePath;
    private AudioOutput audioOutput;
    /**
     * Frame pacing helper, created by loadRom only after the core has accepted the ROM. Both loops
     * ask it whether to render and whether to write audio.
     */
    private FpsCounter frameLoop;
    /**
     * Path of an extracted copy of the ROM; when it is non-empty, loadRom loads it instead of
     * romPath.
     */
    private String unarchivedPath;
    /**
     * Controller mappings from the database, matched by device descriptor in handleKeyEvent and
     * applyGamepadState. handleKeyEvent reloads them when this is still null.
     */
    private List<ControllerState> mappings;
    private RenderHooks touchInput;
    private MogaController inputMonitor;

    /**
     * From the launch intent. A new start skips the automatic state load in startEmulation;
     * otherwise loadSlot picks the slot, with 0 meaning the quick save path.
     */
    private boolean newStart;
    private int loadSlot;

    /**
     * Requests raised on the UI thread and cleared by the emulation loop once handled. They are
     * volatile so the loop sees the change on its next pass.
     */
    private volatile boolean pendingSave;
    private volatile boolean pendingLoad;
    /**
     * Set by the game loop after each completed frame and cleared when the loop stops. A pending
     * load is applied only once it is true, so no state is loaded before the core has run a frame.
     */
    private boolean frameDone;
    private boolean resetRequested;
    /**
     * Raised by queueDiskSwap after diskPath and diskIndex are written; the loop passes both to
     * changeDisk and then clears it. Because the flag is volatile and written last, a loop that
     * reads true also sees the path and index.
     */
    private volatile boolean diskSwapPending;
    private String diskPath;
    private int diskIndex;

    /**
     * Either "hold", where releasing the fast forward control turns fast forward off again, or
     * another value such as "toggle", where each press flips it.
     */
    private String fastForwardType;
    /**
     * State index the loop should jump back to, or -1 for none. The rewind slider writes its
     * distance from the right end and the cancel button writes 0. The loop resets it to -1 after
     * showing the restored frame.
     */
    private volatile int rewindTarget;
    /**
     * Frames between rewind snapshots, derived in readRewindSettings at 60 frames per second. It
     * also turns slider steps into the seconds shown in the rewind label.
     */
    private int rewindIntervalFrames;

    /**
     * Pause request read by both loops on every pass. Menus and dialogs set it, and the loop
     * responds by pausing the core and stopping audio until it clears.
     */
    private volatile boolean emulationPaused;

    private String mode;

    /**
     * Whether shutdownEmulator writes the quick state before stopping. The exit dialog buttons set
     * it before calling finish.
     */
    private boolean saveOnExit;
    private boolean showFps;
    /**
     * Set when the core or game file could not be loaded. shutdownEmulator then skips pausing,
     * saving and releasing, and only clears the pause flags.
     */
    private boolean fatalError;
    /**
     * Makes shutdownEmulator run once, whether it is reached from finish or from onDestroy. It
     * also stops the loading callback from starting emulation after shutdown has begun.
     */
    private boolean cleanupDone;

    /**
     * Set on the first onResume and cleared by resetTouchInput and shutdownEmulator. While it is
     * false, key and motion events are not matched against mappings.
     */
    private boolean emulatorReady;
    private InterstitialAdManager interstitialAd;

    /**
     * True while a state slot screen launched from the menu is open. If the emulation thread does
     * not exist, loadThumbnail and requestSaveState then read from or copy the existing slot 0
     * files.
     */
    private boolean requestingStateSave;
    private CheatManager cheatList;
    private String currentRomPath;

    private boolean cheatsEnabled;

    /**
     * rewindEnabled gates the rewind dialog and is set in readRewindSettings. volumeLevel is the
     * music stream level that onPause restores. fastForward is the state that toggleFastForward
     * flips.
     */
    private boolean rewindEnabled;
    private int volumeLevel;
    private boolean fastForward;
    /**
     * Action of the last fast forward key event, reset to -1 in initGameSession. handleKeyEvent
     * toggles on ACTION_DOWN only when the previous action differs, so auto-repeated key-down
     * events toggle just once.
     */
    private int lastKeyAction;
    /**
     * Stop handshake with the emulation thread. pauseEmulationThread sets pauseRequested and waits
     * until the loop clears it on leaving its frame loop. shutdownEmulator then sets loopExited;
     * the thread destroys the core and sets it back to false, which ends that wait.
     */
    private volatile boolean pauseRequested;
    private volatile boolean loopExited;

    /**
     * Dialogs kept in fields so onDestroy can dismiss any that is still showing.
     */
    private MaterialDialog progressDialog;
    private MaterialDialog menuDialog;
    private MaterialDialog rewindDialog;
    /**
     * Ids given to the playing menu items in buildPlayingMenu and compared against item.getId() in
     * the menu callback.
     */
    private final long menuIdController = 0;
    private final long menuIdScreenSize = 1;
    private final long menuIdSnapshot = 2;
    private final long menuIdReset = 3;
    private final long menuIdExit = 4;
    private final long menuIdSaveState = 5;
    private final long menuIdLoadState = 6;
    private final long menuIdCheat = 7;
    private final long menuIdChangeDisk = 8;
    private final long menuIdSwapAbFds = 9;
    private final long menuIdTouchNds = 10;
    /**
     * True while a menu-launched dialog is open. onResume and the rewind dialog buttons leave
     * emulation paused while it is set.
     */
    private boolean dialogOpen;
    /**
     * Shared adapter for the playing menu. buildPlayingMenu adds the items, and this callback
     * dismisses the menu before acting on the chosen item's id.
     */
    private final MaterialSimpleListAdapter playingMenu =
            new MaterialSimpleListAdapter( new MaterialSimpleListAdapter.Callback()
    {
        @Override
        public void onMaterialListItemSelected( MaterialDialog dialog , int index , MaterialSimpleListItem item )
        {
            if( dialog == null )
            {
                return;
            }

            // Dismissing first runs the menu's dismiss listener, which unpauses emulation unless
            // currentDialog is showing. The dialog methods called below pause it again when they
            // open.
            dialog.dismiss();
            final long id = item.getId();
            if( id == menuIdController )
            {
                showControllerDialog();
            }
            else if( id == menuIdScreenSize )
            {
                showScreenSizeDialog();
            }
            else if( id == menuIdSnapshot )
            {
                takeSnapshot();
            }
            else if( id == menuIdReset )
            {
                showResetDialog();
            }
            else if( id == menuIdExit )
            {
                showExitDialog();
            }
            else if( id == menuIdSaveState )
            {
                // Marked before launching the slot screen. If the emulation thread is gone when
                // the result arrives, the save and thumbnail then come from the slot 0 files. The
                // flag is also kept across recreation through onSaveInstanceState.
                requestingStateSave = true;
                final Intent intent = new Intent( getApplicationContext() , StateSaveActivity.class );

                intent.putExtra( "ROM_FILE_PATH" , romPath );
                intent.putExtra( "TYPE" , "save" );

                startActivityForResult( intent , requestCodeSave );
            }
            else if( id == menuIdLoadState )
            {
                requestingStateSave = true;
                final Intent intent = new Intent( getApplicationContext() ,
                        StateSaveActivity.class );

                intent.putExtra( "ROM_FILE_PATH" , romPath );
                intent.putExtra( "TYPE" , "load" );

                startActivityForResult( intent , requestCodeLoad );

            }
            else if( id == menuIdCheat )
            {
                final Intent intent = new Intent( getApplicationContext() ,
                        CheatActivity.class );

                intent.putExtra( "ROM_FILE_PATH" , romPath );

                startActivityForResult( intent , requestCodeCheat );
            }
            else if( id == menuIdChangeDisk )
            {
                final Intent intent = new Intent( getApplicationContext() ,
                        PsxDiskSwapActivity.class );

                // With more than one disk image, the swap screen is asked to pick an index inside
                // the current set, and SWAP_MAX_INDEX carries the count. Otherwise it is asked to
                // pick any file. The result arrives in onActivityResult under requestCodeDiskSwap.
                final int num = EmuDispatcher.getDiskNumImages();
                intent.putExtra( "SWAP_MODE" , num > 1 ? "index" : "all" );
                intent.putExtra( "SWAP_MAX_INDEX" , num );
                intent.putExtra( "ROM_FILE_PATH" , romPath );

                startActivityForResult( intent , requestCodeDiskSwap );
            }
            else if( id == menuIdSwapAbFds )
            {
                // The option name alone triggers the side switch; the empty value carries nothing.
                EmuDispatcher.setOption( "gameset_nes_fds_switch_side" , "" );
            }
            else if( id == menuIdTouchNds )
            {
                showTouchInputDialog();
            }
        }
    } );
    /**
     * Guards runMacro so that a second trigger while a macro is still stepping is ignored. It is
     * cleared after the last step or when no macro exists.
     */
    private boolean macroRunning; // Now,Macro executing ?

    /**
     * Queues a message with what 1, which MessageHandler shows on the information board and clears
     * four seconds later. It does nothing until onCreate has created the handler.
     */
    private void postInfoMessage( int what , String message )
    {
        if( messageHandler == null )
        {
            return;
        }

        Message msg = new Message();

        msg.what = what;
        msg.obj = message;

        messageHandler.sendMessage( msg );
    }

    /**
     * Sends an empty message with the given what after delay milliseconds. MessageHandler uses it
     * with what 2 to clear the board.
     */
    private void postDelayedMessage( int what , int delay )
    {
        if( messageHandler == null )
        {
            return;
        }

        Message msg = new Message();

        msg.what = what;

        messageHandler.sendMessageDelayed( msg , delay );
    }

    /**
     * Builds the session in a fixed order: window and prefs, toolbar, intent extras, then core
     * detection, menu, views and mappings. Without ROM_FILE or MODE it marks fatalError and
     * finishes at once, so shutdownEmulator skips saving. Later steps rely on messageHandler,
     * platformInfo and mode being set by the time they run.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // the action bar overlays the game screen
        requestWindowFeature( Window.FEATURE_ACTION_BAR_OVERLAY );

        setContentView( R.layout.activity_second );
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        frameLayout = (FrameLayout) findViewById( R.id.frame_layout_top );

        prefs = PreferenceManager.getDefaultSharedPreferences( this );

        gameData = new AdState( this );

        platformInfo = new ConsoleSettings( this );

        // The external controller's key events go through the same mapping logic as system key
        // events. isKeyboard is false, so only a mapping whose id equals the descriptor matches.
        // Its hat X and Y are copied into the brake and gas slots, so for this controller the
        // 0x400 and 0x800 axis bits in applyGamepadState come from the hat.
        inputMonitor = new MogaController( this );
        inputMonitor.setListener( new MogaController.InputListener()
        {
            @Override
            public void onKey( int action , int keyCode , String descriptor )
            {
                handleKeyEvent( action , keyCode , descriptor , false );
            }

            @Override
            public void onMotion( MogaController.MotionState state , String descriptor )
            {
                InputState input = new InputState();
                input.leftStickX = state.leftStickX;
                input.leftStickY = state.leftStickY;
                input.rightStickX = state.rightStickX;
                input.rightStickY = state.rightStickY;
                input.leftTrigger = state.leftTrigger;
                input.rightTrigger = state.rightTrigger;
                input.brakeAxis = state.hatX;
                input.gasAxis = state.hatY;
                input.deviceDescriptor = descriptor;
                applyGamepadState( input );
            }
        } );

        // Placeholder until initGameSession reads the fast forward type preference, which defaults
        // to "toggle". If core detection fails, that method returns first and "hold" remains.
        fastForwardType = "hold";

        setupToolbar();

        initBannerAd();

        romPath = getIntent().getStringExtra( "ROM_FILE" );
        unarchivedPath = getIntent().getStringExtra( "UNARCHIVED_FILE" );
        newStart = getIntent().getBooleanExtra( "NEW_START" , false );
        loadSlot = getIntent().getIntExtra( "LOAD_SLOT_NUM" , 0 );
        mode = getIntent().getStringExtra( "MODE" );

        // The fallback for VOLUME is half the maximum music stream volume using integer division,
        // so a maximum of 15 gives 7. onPause writes this level back to the system when a volume
        // preference is set.
        final AudioManager audioManager =
                (AudioManager) getSystemService( Activity.AUDIO_SERVICE );
        final int maxStreamVolume = audioManager
                .getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        volumeLevel = getIntent().getIntExtra( "VOLUME" , maxStreamVolume / 2 );

        // A missing ROM path or mode leaves nothing to run. fatalError makes the shutdown inside
        // finish skip saving, and the return keeps the rest of setup from using null values.
        if( romPath == null )
        {
            fatalError = true;
            finish();
            return;
        }

        if( mode == null )
        {
            fatalError = true;
            finish();
            return;
        }

        // Created only after the checks above; calls to postInfoMessage before this point do
        // nothing.
        messageHandler = new MessageHandler( this );

        cheatList = new CheatManager( this , romPath );
        currentRomPath = romPath;

        diskList = new ArrayList<>();

        // Resets every request flag to idle; rewindTarget -1 means no rewind is pending.
        saveOnExit = true;
        emulationPaused = false;
        showFps = false;
        emuThread = null;
        pendingSave = false;
        pendingLoad = false;
        frameDone = false;
        resetRequested = false;
        diskSwapPending = false;
        rewindTarget = -1;
        fatalError = false;
        cleanupDone = false;
        pauseRequested = false;
        loopExited = false;
        macroRunning = false;
        requestingStateSave = false;

        // Order matters here. The status bar overlay must exist before initEmulatorViews hands it
        // to the renderer. buildPlayingMenu reads platformInfo and mode. resetTouchInput needs the
        // touchInput that initEmulatorViews creates.
        initStatusBar();

        buildPlayingMenu();

        initGameSession();

        applyLayoutDirection();

        // screen setting
        initEmulatorViews();

        resetTouchInput();

        loadControllerMappings();
    }

    /**
     * Stores requestingStateSave, so that after a recreation while the slot screen is open,
     * onActivityResult still knows a slot request is in progress.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState == null)
        {
            return;
        }
        outState.putBoolean( stateSaveKey , requestingStateSave );
    }

    /**
     * Restores the flag only when the key is present; a bundle without it leaves the value set in
     * onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null)
        {
            return;
        }

        if (savedInstanceState.containsKey( stateSaveKey ))
        {
            requestingStateSave = savedInstanceState.getBoolean( stateSaveKey );
        }
    }

    /**
     * Body of emuThread. BIOS mode runs the BIOS loop and every other mode runs the game loop.
     * Each returns only after shutdownEmulator completes the loopExited handshake.
     */
    @Override
    public void run()
    {
        if( mode.equals( "BIOS" ) )
        {
            runBiosLoop();
        }
        else
        {
            runEmulationLoop();
        }
    }

    /**
     * Sets the system bar mode again whenever window focus changes, for example after a dialog
     * closes.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        FileUtils.applySystemBarMode( this );
    }

    /**
     * Only forwards to the framework; no layout is rebuilt here.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    /**
     * Shuts the emulator down, including the save on exit, before the activity finishes. The later
     * call from onDestroy then returns at the cleanupDone check.
     */
    @Override
    public void finish()
    {
        shutdownEmulator();
        setResult( Activity.RESULT_OK , new Intent( getApplicationContext() ,
                GameStartActivity.class ) );
        super.finish();
    }

    /**
     * Shifts the touch into the overlay's space by subtracting the banner height (when ads apply)
     * and the status bar height (when all bars show). For example, a 150 px banner and a 72 px
     * status bar turn y = 500 into y = 278. After the overlay handles the event, its request flags
     * can trigger a macro, the menu or a fast forward toggle.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        int offset = 0;

        if( gameData.getAdLevel() != AdStates.AdLevel.NOT_NEED )
        {
            offset = getBannerHeight();
        }

        if( FileUtils.isAllBarsShown( this ) )
        {
            offset += FileUtils.getStatusBarHeight( this );
        }

        event.setLocation( event.getX() , event.getY() - offset );

        final boolean handled = touchInput.handleTouchEvent( event );

        if( touchInput.isMacroRequested() )
        {
            runMacro();
        }
        if( touchInput.isMenuRequested() )
        {
            showMenu();
        }
        if( touchInput.isFastForwardRequested() )
        {
            toggleFastForward();
        }

        return handled;
    }

    /**
     * Resumes input, the renderer and ads, then starts loading on the first resume only. It shows
     * a blocking progress dialog, applies core options on the UI thread and loads the ROM on a
     * worker thread. It then returns to the UI thread through messageHandler to start emulation or
     * report the error. Later resumes only lift a pause when no dialog is open.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if( inputMonitor != null )
        {
            inputMonitor.resume();
        }

        emuView.onResume();

        FileUtils.applySystemBarMode( this );

        if( bannerAd != null )
        {
            bannerAd.resumeAd();
        }

        // emulatorReady is false here only on the first resume after onCreate, because
        // resetTouchInput cleared it, so loading runs once. A fatal error from core detection
        // blocks loading entirely.
        if( !emulatorReady && !fatalError )
        {
            emulatorReady = true;
            if( !isEmulatorRunning() )
            {
                // detect cores
                EmuDispatcher.detectSystem( this );

                // Dialog for system file load(include building to emulator state)
                final MaterialDialog.Builder builder = new MaterialDialog.Builder( this );

                builder.title( R.string.loading );
                builder.content( R.string.please_wait_message );
                builder.progress( true , 0 );
                builder.cancelable( false );

                progressDialog = builder.build();

                // A dialog cannot be shown on a finishing activity, so it is built but only shown
                // while the activity is still active.
                if( !isFinishing() )
                {
                    progressDialog.show();
                }

                // Core options are set before the worker thread calls loadRom, so the core has
                // them at load time.
                applyCoreSettings();

                new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final boolean loaded = openGameFile();

                        // Returns to the UI thread, where the dialogs and the emulation start must
                        // run.
                        messageHandler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( progressDialog != null && progressDialog.isShowing() )
                                {
                                    progressDialog.dismiss();
                                }

                                if( !loaded )
                                {
                                    showGameFileError();
                                }
                                else if( !cleanupDone )
                                {
                                    readRewindSettings();

                                    startEmulation();
                                    showPlayingNotification();
                                }
                            }
                        } );
                    }
                } ).start();
            }
        }
        // Lifts a pause left by onPause, but not while a menu-launched dialog is open. It also
        // reapplies the preferred volume, because onPause changed it.
        if( emulationPaused & !dialogOpen )
        {
            // resume
            emulationPaused = false;
            applyAudioVolume();
        }
    }

    /**
     * Pauses input, the renderer and the emulation loop, and gives system audio back its earlier
     * state. Track gain goes to 100/100, and when a volume preference is set, the music stream
     * level captured at launch is restored.
     */
    @Override
    public void onPause()
    {
        if( inputMonitor != null )
        {
            inputMonitor.pause();
        }

        emuView.onPause();

        emulationPaused = true;

        if( audioOutput != null )
        {

            audioOutput.setTrackVolume( 100 , 100 );

            if( !prefs.getString( "key_audio_volume" , "-1" ).equals( "-1" ) )
            {

                // reset setting for earlier Media Value
                audioOutput.setSystemVolumeLevel( volumeLevel );
            }
        }

        if( bannerAd != null )
        {
            bannerAd.pauseAd();
        }

        super.onPause();
    }

    /**
     * BACK from a keyboard source shows the toolbar for a while, and a second BACK while it is
     * showing opens the menu. BACK from other sources is reported as handled. Volume keys run
     * their configured shortcut and are consumed, unless the shortcut is the system entry; then
     * the default volume handling runs.
     */
    @Override
    public boolean onKeyDown( final int keyCode , final KeyEvent event )
    {
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if( event.getSource() == InputDevice.SOURCE_KEYBOARD )
            {
                if( isToolbarShowing() )
                {
                    showMenu();
                }

                showToolbarTemporarily();

                return false;
            }
            else
            {
                return true;
            }
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP )
        {
            String item = getString( R.string.item_system );
            String currentValue = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ?
                    prefs.getString( "key_list_shortcut_volume_down_button" , item ) :
                    prefs.getString( "key_list_shortcut_volume_up_button" , item );

            if( !currentValue.equals( item ) )
            {
                if( currentValue.equals( getString( R.string.settings_layout_menu_quick_save_enable ) ) )
                {
                    quickSave();
                }
                else if( currentValue.equals( getString( R.string.settings_layout_menu_quick_load_enable ) ) )
                {
                    quickLoad();
                }
                else if( currentValue.equals( getString( R.string.settings_layout_menu_speedy_play_enable ) ) )
                {
                    toggleFastForward();
                }
                else if( currentValue.equals( getString( R.string.settings_layout_menu_play_back_enable ) ) )
                {
                    showRewindDialog();
                }
                else if( currentValue.equals( getString( R.string.settings_layout_menu_snap_shot_enable ) ) )
                {
                    takeSnapshot();
                }
                else if( currentValue.equals( getString( R.string.settings_layout_menu_settings_menu_enable ) ) )
                {
                    showMenu();
                }

                return true;
            }
        }

        return super.onKeyDown( keyCode , event );
    }

    /**
     * Collects the stick, trigger, brake and gas axes of the event and the device descriptor,
     * which stays empty before API 16 or without a device. applyGamepadState then matches them
     * against mappings. The event counts as handled if an axis was active or the framework handles
     * it.
     */
    @Override
    public boolean onGenericMotionEvent( final MotionEvent event )
    {
        InputState motionState = new InputState();

        motionState.leftStickX = event.getAxisValue( MotionEvent.AXIS_X );
        motionState.leftStickY = event.getAxisValue( MotionEvent.AXIS_Y );
        motionState.rightStickX = event.getAxisValue( MotionEvent.AXIS_Z );
        motionState.rightStickY = event.getAxisValue( MotionEvent.AXIS_RZ );
        motionState.leftTrigger = event.getAxisValue( MotionEvent.AXIS_LTRIGGER );
        motionState.rightTrigger = event.getAxisValue( MotionEvent.AXIS_RTRIGGER );
        motionState.brakeAxis = event.getAxisValue( MotionEvent.AXIS_BRAKE );
        motionState.gasAxis = event.getAxisValue( MotionEvent.AXIS_GAS );

        String descriptor = "";
        final InputDevice device = event.getDevice();

        // get device descriptor
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                device != null )
        {
            String des = device.getDescriptor();

            descriptor = ( des != null ) ? des : "";
        }

        motionState.deviceDescriptor = descriptor;

        // setting pad status to emu object
        boolean result = applyGamepadState( motionState );

        if( result )
        {
            return true;
        }

        return super.onGenericMotionEvent( event ) || result;
    }

    /**
     * Canceled key events are dropped, and others are matched against mappings through
     * handleKeyEvent. isKeyboard is true only when the device's sources equal SOURCE_KEYBOARD
     * exactly; in that case every enabled mapping is tried regardless of descriptor. Unhandled
     * keys fall through to the framework, which in turn calls onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent( final KeyEvent event )
    {
        if( event.isCanceled() )
        {
            return false;
        }

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        InputDevice device = event.getDevice();

        String descriptor = "";

        // API level 16, descriptor data can be fetched from the input device event.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                device != null )
        {
            final String deviceDescriptor = device.getDescriptor();

            descriptor = ( deviceDescriptor != null ) ? deviceDescriptor : "";
        }

        boolean result = handleKeyEvent( action , keyCode , descriptor ,
                device != null && device.getSources() == InputDevice.SOURCE_KEYBOARD );

        if( result )
        {
            return true;
        }

        return super.dispatchKeyEvent( event );
    }

    /**
     * Dismisses every dialog still showing, then stops the emulator, which does nothing if finish
     * already did it. Finally it removes this ROM's rewind data and the console's temporary
     * directory.
     */
    @Override
    public void onDestroy()
    {
        if( inputMonitor != null )
        {
            inputMonitor.shutdown();
        }

        if( currentDialog != null && currentDialog.isShowing() )
        {
            currentDialog.dismiss();
        }
        if( rewindDialog != null && rewindDialog.isShowing() )
        {
            rewindDialog.dismiss();
        }
        if( menuDialog != null && menuDialog.isShowing() )
        {
            menuDialog.dismiss();
        }
        if( progressDialog != null && progressDialog.isShowing() )
        {
            progressDialog.dismiss();
        }

        if( bannerAd != null )
        {
            bannerAd.destroyAd();
        }

        if( statusBar != null )
        {
            statusBar.release();
        }

        shutdownEmulator();

        try
        {
            // Rewind snapshots belong only to this session, so they are deleted. A runtime failure
            // here is logged and the rest of the cleanup still runs.
            gameData.deleteData( romPath ,
                    AdState.SaveKey.KEY_PLAY_BACK_STATE_SAVE_DATA , 0 );
        }
        catch( RuntimeException e )
        {
            e.printStackTrace();
        }

        try
        {
            // A null temporary directory makes the File constructor throw the NullPointerException
            // caught here.
            FileUtils.deleteRecursively( new File( platformInfo.getTmpDirectory() ) );
        }
        catch( NullPointerException e )
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Acts only on RESULT_OK with data. Save and load results act on the chosen slot, cheat
     * results reapply cheats, disk swaps are queued, and mappings are reloaded. Successful save,
     * load and cheat results may then show an interstitial.
     */
    @Override
    protected void onActivityResult( final int requestCode , final int resultCode , final Intent data )
    {
        super.onActivityResult( requestCode , resultCode , data );

        if( resultCode != Activity.RESULT_OK || data == null )
        {
            return;
        }

        boolean showInterstitial = false;
        final Bundle bundle = data.getExtras();

        int selectSlot;
        String stateFile;

        String romName;

        switch( requestCode )
        {
            case requestCodeSave:
                // The slot arrives as a boxed Integer, so the cast unboxes it. The save removes
                // the old slot file first, stores the thumbnail, then saves through
                // requestSaveState, which defers to the loop while the loop is running.
                selectSlot = (int) bundle.get( "STATE_SELECTED_SLOT" );
                romName = new File( romPath ).getName();

                gameData.deleteData( romPath , AdState.SaveKey.KEY_STATE_SAVE_DATA , selectSlot );
                gameData.saveThumbnail( romName , loadThumbnail() , selectSlot );

                requestSaveState( gameData.getDataPath( romPath , AdState.SaveKey.KEY_STATE_SAVE_DATA , selectSlot ) , false );

                showInterstitial = true;

                postInfoMessage( 1 , "Slot" + selectSlot + " " + getString( R.string.string_save_done ) );

                requestingStateSave = false;

                break;

            case requestCodeLoad:
                selectSlot = (int) bundle.get( "STATE_SELECTED_SLOT" );
                stateFile = gameData.getDataPath( romPath , AdState.SaveKey.KEY_STATE_SAVE_DATA , selectSlot );

                // A slot without a file loads nothing, shows no message and leaves
                // requestingStateSave unchanged.
                if( stateFile == null || !new File( stateFile ).exists() )
                {
                    stateFile = null;
                }
                else
                {
                    showInterstitial = true;
                }

                if( stateFile != null )
                {
                    requestLoadState( stateFile );
                    postInfoMessage( 1 , "Slot" + selectSlot + " " + getString( R.string.string_save_load ) );
                    requestingStateSave = false;
                }

                break;

            case requestCodeCheat:
                applyCheats();
                showInterstitial = true;
                break;

            // SWAP_FILE is null when an index inside the current set was chosen; insertDisk uses
            // whichever of the two is given.
            case requestCodeDiskSwap:
                final String newRomPath = (String) bundle.get( "SWAP_FILE" );
                final int index = bundle.getInt( "SWAP_INDEX" );
                insertDisk( newRomPath , index );
                break;

            case requestCodeReloadMappings:
                loadControllerMappings();
                break;
        }

        // An interstitial is shown only for ad levels other than NOT_NEED and WARNING, and only
        // when initBannerAd created one.
        if( gameData.getAdLevel() != AdStates.AdLevel.NOT_NEED && showInterstitial )
        {
            if( gameData.getAdLevel() == AdStates.AdLevel.WARNING )
            {
                return;
            }

            if( interstitialAd != null )
            {
                interstitialAd.showAd();
            }
        }
    }

    /**
     * Requests a disk change for the emulation loop. With a file path, that file becomes the
     * current ROM, its slot 0 path becomes the quick save path, and the swap is queued with index
     * -1. Otherwise the index is queued and shown 1-based, so index 1 shows "DISK2". A null path
     * with a negative index does nothing.
     */
    private void insertDisk( String newRomPath , int index )
    {
        if( newRomPath == null && index < 0 )
        {
            return;
        }

        String message;

        // swap to another disk file
        if( newRomPath != null )
        {
            romPath = newRomPath;
            quickSavePath = gameData.getDataPath( romPath , AdState.SaveKey.KEY_STATE_SAVE_DATA , 0 );
            queueDiskSwap( romPath , -1 );
            diskList.add( romPath );
            message = "Disk selected: " + newRomPath;
        }
        else
        {
            queueDiskSwap( null , index );
            message = "Disk selected: DISK" + ( index + 1 );
        }

        postInfoMessage( 1 , message );
    }

    /**
     * Installs the toolbar as the action bar and wires its quick load, quick save, rewind, fast
     * forward and menu buttons. In auto hide mode, the default, the background is black at alpha
     * 64 of 255 and the bar starts hidden. Otherwise the background alpha is 0.
     */
    private void setupToolbar()
    {
        final Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        if( toolbar == null )
        {
            return;
        }
        final String toolbarStyle = "auto_hide";
        final boolean autoHide =
                prefs.getString( "list_layout_toolbar_key" , toolbarStyle ).equals( toolbarStyle );

        final ColorDrawable drawable = new ColorDrawable( Color.parseColor( "#000000" ) );

        if( autoHide )
        {
            // transparent setting
            drawable.setAlpha( 64 );
        }
        else
        {
            drawable.setAlpha( 0 );
        }

        toolbar.setBackgroundDrawable( drawable );
        setSupportActionBar( toolbar );
        final ActionBar actionBar = getSupportActionBar();

        if( actionBar == null )
        {
            return;
        }
        actionBar.setTitle( "" );
        actionBar.setDisplayHomeAsUpEnabled( false );

        findViewById( R.id.ib_load_quick_state ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                quickLoad();
            }
        } );

        findViewById( R.id.ib_save_quick_state ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                quickSave();
            }
        } );

        findViewById( R.id.ib_play_back ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                showRewindDialog();
            }
        } );
        // ACTION_DOWN always toggles fast forward. ACTION_UP toggles again only in "hold" mode, so
        // the speed lasts only while the button is held. Returning false leaves the touch to the
        // view's other handling.
        findViewById( R.id.ib_speedy_play ).setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( final View v , final MotionEvent event )
            {
                final int action = event.getAction();
                boolean fastForwarding = false;
                double speed;

                switch( action )
                {
                    case MotionEvent.ACTION_DOWN:
                        fastForwarding = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        fastForwarding = fastForwardType.equals( "hold" );
                        break;
                }

                if( fastForwarding )
                {
                    // toggle
                    speed = toggleFastForward();

                    // The speed comes back as a double, so the label reads "x2.0" when turning on
                    // with the default and "x1.0" when turning off.
                    final String textSpeed = "x" + speed;
                    ( (TextView) v.findViewById( R.id.ib_speedy_play_text ) ).setText( textSpeed );
                }

                return false;
            }
        } );
        findViewById( R.id.ib_menu ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                showMenu();
            }
        } );

        if( autoHide )
        {
            actionBar.hide();
        }
    }

    /**
     * Shows a hidden action bar and hides it again after the preference delay. The delay is in
     * seconds, default 5, so 5000 ms. If the bar is already visible, nothing is scheduled.
     */
    private void showToolbarTemporarily()
    {
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar == null )
        {
            return;
        }

        if( !actionBar.isShowing() )
        {
            actionBar.show();

            int delay = prefs.getInt( "key_layout_toolbar_dismiss_delay_time" , 5 );

            delay *= 1000;

            messageHandler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    final ActionBar actionBar = getSupportActionBar();
                    if( actionBar == null )
                    {
                        return;
                    }

                    if( actionBar.isShowing() )
                    {
                        actionBar.hide();
                    }
                }
            } , delay );
        }
    }

    private boolean isToolbarShowing()
    {
        final ActionBar actionBar = getSupportActionBar();

        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Creates the battery and clock overlay from two preferences and the display density. A
     * density of zero or below is replaced by 1.0 so sizes stay positive.
     */
    private void initStatusBar()
    {
        final boolean showBattery = prefs.getBoolean( "checkbox_show_screen_battery_soc" , false );
        final boolean showTime = prefs.getBoolean( "checkbox_show_screen_time" , false );

        // get density
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics( metrics );

        if( metrics.density < 0 || metrics.density == 0 )
        {
            metrics.density = 1.0f;
        }

        statusBar = new BatteryClockOverlay(
                this ,
                (TextView) findViewById( R.id.tv_battery ) , showBattery ,
                (TextView) findViewById( R.id.tv_time ) , showTime ,
                metrics.density );
    }

    /**
     * Builds the menu on first use, and shows it unless it is already showing or the activity is
     * finishing.
     */
    private void showMenu()
    {
        if( menuDialog == null )
        {
            buildPlayingMenu();
        }

        if( menuDialog.isShowing() || isFinishing() )
        {
            return;
        }

        menuDialog.show();
    }

    /**
     * Adds the menu items to the shared adapter in display order and creates the menu dialog.
     * Save, load and cheat are left out for PSX in BIOS mode. Disk change appears only for PSX
     * outside BIOS mode, the FDS side swap only for NES in FDS mode, and touch input only for NDS.
     * Showing the dialog pauses emulation; dismissing it resumes unless a dialog opened from the
     * menu is showing.
     */
    private void buildPlayingMenu()
    {
        // Menu buttons appearing order
        playingMenu.add( new MaterialSimpleListItem.Builder( this )
                .id( menuIdExit ).content( R.string.item_playing_menu_exit )
                .icon( R.drawable.ic_exit_to_app ).iconPadding( 0 ).build() );

        playingMenu.add( new MaterialSimpleListItem.Builder( this )
                .id( menuIdController ).content( R.string.item_playing_menu_controller )
                .icon( R.drawable.ic_videogame_asset ).iconPadding( 0 ).build() );

        if( platformInfo.isCurrentConsole( "NDS" ) )
        {
            playingMenu.add( new MaterialSimpleListItem.Builder( this )
                    .id( menuIdTouchNds ).content( R.string.item_playing_menu_touch_input_nds )
                    .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_content_edit ).iconPadding( 0 ).build() );
        }

        playingMenu.add( new MaterialSimpleListItem.Builder( this )
                .id( menuIdScreenSize ).content( R.string.item_playing_menu_screen_size )
                .icon( R.drawable.ic_personal_video ).iconPadding( 0 ).build() );

        playingMenu.add( new MaterialSimpleListItem.Builder( this )
                .id( menuIdSnapshot ).content( R.string.string_snap_shot )
                .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_camera ).iconPadding( 0 ).build() );

        if( !( platformInfo.isCurrentConsole( "PSX" ) && mode.equals( "BIOS" ) ) )
        {
            playingMenu.add( new MaterialSimpleListItem.Builder( this )
                    .id( menuIdLoadState ).content( R.string.item_playing_menu_load_from_list )
                    .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_unarchive ).iconPadding( 0 ).build() );

            playingMenu.add( new MaterialSimpleListItem.Builder( this )
                    .id( menuIdSaveState ).content( R.string.item_playing_menu_save_from_list )
                    .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_archive ).iconPadding( 0 ).build() );

            playingMenu.add( new MaterialSimpleListItem.Builder( this )
                    .id( menuIdCheat ).content( R.string.item_playing_menu_cheat )
                    .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_extension ).iconPadding( 0 ).build() );
        }

        if( platformInfo.isCurrentConsole( "PSX" ) && !mode.equals( "BIOS" ) )
        {
            playingMenu.add( new MaterialSimpleListItem.Builder( this )
                    .id( menuIdChangeDisk ).content( R.string.item_playing_menu_change_disk )
                    .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_disc_full ).iconPadding( 0 ).build() );
        }

        if( platformInfo.isCurrentConsole( "NES" ) && mode.equals( "FDS" ) )
        {
            playingMenu.add( new MaterialSimpleListItem.Builder( this )
                    .id( menuIdSwapAbFds ).content( R.string.item_playing_menu_swap_ab_fds )
                    .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_disc_full ).iconPadding( 0 ).build() );
        }

        playingMenu.add( new MaterialSimpleListItem.Builder( this )
                .id( menuIdReset ).content( R.string.item_playing_menu_reset )
                .icon( com.epsxe.ePSXe_mk3.R.drawable.ic_settings_backup_restore ).iconPadding( 0 ).build() );

        final MaterialDialog.Builder builder = new MaterialDialog.Builder( this );
        builder.adapter( playingMenu , null );

        menuDialog = builder.build();

        menuDialog.setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow( final DialogInterface dialog )
            {
                dialogOpen = true;
                emulationPaused = true;
            }
        } );

        menuDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( final DialogInterface dialog )
            {
                if( currentDialog != null && currentDialog.isShowing() )
                {
                    return;
                }

                dialogOpen = false;
                emulationPaused = false;
            }
        } );
    }

    /**
     * Shows text on the information board, or clears it when given an empty string. If the layout
     * has no board view, the text is ignored.
     */
    private void showBoardText( String message )
    {
        final TextView informCenter = (TextView) findViewById( R.id.tv_information_board );
        if( informCenter == null )
        {
            return;
        }

        informCenter.setText( message );
    }

    /**
     * Non-cancelable error for a game file that cannot be loaded. OK marks fatalError, so finish
     * skips saving a state for a game that did not run.
     */
    private void showGameFileError()
    {
        if( isFinishing() )
        {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.action_dialog_game_file_error_title );
        builder.setMessage( R.string.action_dialog_game_file_error_message );
        builder.setCancelable( false );
        builder.setNegativeButton( getString( R.string.string_ok ) , new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog , int which )
            {
                dialog.dismiss();
                fatalError = true;
                finish();
            }
        } );

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Non-cancelable error for when no core matches; initGameSession has already set fatalError
     * before calling this.
     */
    private void showCoreLoadError()
    {
        if( isFinishing() )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( R.string.action_dialog_load_core_error_title );
        builder.setMessage( R.string.action_dialog_load_core_error_message );
        builder.setCancelable( false );
        builder.setNegativeButton( R.string.string_ok ,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog , int id )
                    {
                        dialog.dismiss();
                        finish();
                    }
                } );

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Stops the session once. It cancels the notification, and unless a fatal error occurred, it
     * stops the frame loop and saves the thumbnail and quick state. It then stops audio and
     * completes the loopExited handshake before releasing audio, the renderer and touch input.
     */
    private void shutdownEmulator()
    {
        if( cleanupDone )
        {
            return;
        }

        cleanupDone = true;

        cancelNotification();

        if( fatalError )
        {
            emulationPaused = false;
            dialogOpen = false;

            return;
        }

        pauseEmulationThread();

        // BIOS sessions are not saved. The save is forced, so requestSaveState calls the core
        // directly. This works because the loop is already stopped and the core stays alive until
        // loopExited is set.
        if( !mode.equals( "BIOS" ) && saveOnExit )
        {
            // save first quickstate
            Bitmap quickThumbnail = loadThumbnail();

            String romName = new File( romPath ).getName();
            if( quickThumbnail != null )
            {
                gameData.saveThumbnail( romName , quickThumbnail , 0 );
                quickThumbnail.recycle();
            }

            // save state
            requestSaveState( quickSavePath , true );
        }

        if( audioOutput != null )
        {
            audioOutput.stop();
        }
        emulatorReady = false;
        emulationPaused = false;
        dialogOpen = false;

        // Set only after the save above, because once the waiting thread sees it, it destroys the
        // core. The thread then resets the flag to false.
        loopExited = true;

        // wait until the emulation thread has finished; without one there is nothing to wait for
        while( loopExited && emuThread != null && emuThread.isAlive() )
        {
            sleepMillis( 10 );
        }

        if( audioOutput != null )
        {
            audioOutput.release();
        }

        emuView.release();

        if( touchInput != null )
        {
            touchInput.release();
        }
    }

    /**
     * Records the state file and raises pendingLoad; the game loop performs the load once a frame
     * has completed. A null path is ignored.
     */
    public void requestLoadState( String stateFilePath )
    {
        if( stateFilePath == null )
        {
            return;
        }

        statePath = stateFilePath;

        pendingLoad = true;
    }

    /**
     * Runs on the emulation thread. A path whose file does not exist loads nothing, but the
     * attempt is still logged.
     */
    private void loadPendingState()
    {
        if( statePath == null )
        {
            return;
        }

        if( new File( statePath ).exists() )
        {
            EmuDispatcher.loadState( statePath );
        }

        Log.d( logTag , "loadState = " + statePath );
    }

    /**
     * Saves a state to the given path. Before the emulation thread exists, it copies the slot 0
     * file instead, and only during a slot request. With a live, unpaused thread and no force, the
     * save is deferred to the loop through pendingSave. Otherwise saveState runs directly on the
     * calling thread.
     */
    public void requestSaveState( String stateFilePath , boolean forceSave )
    {
        if( stateFilePath == null )
        {
            return;
        }

        statePath = stateFilePath;

        if( emuThread == null )
        {
            if( requestingStateSave )
            {
                FileUtils.copyFile( gameData.getDataPath( romPath ,
                        AdState.SaveKey.KEY_STATE_SAVE_DATA , 0 ) , stateFilePath );
            }

            return;
        }

        // execute save state immediately if emulator is not running
        if( emuThread.isAlive() && !emulationPaused && !forceSave )
        {
            pendingSave = true;
        }
        else
        {
            EmuDispatcher.saveState( statePath );
        }

        Log.d( logTag , "saveState = " + statePath );
    }

    /**
     * True only when a ROM loaded successfully (frameLoop exists), emulation was started (the
     * thread exists), and the thread is still alive.
     */
    public boolean isEmulatorRunning()
    {
        if( emuThread != null && frameLoop != null )
        {
            return emuThread.isAlive();
        }

        return false;
    }

    /**
     * Emulation thread body for games. Each pass checks, in order, for a stop request, a pending
     * rewind, then pause. Only an unpaused pass handles reset, disk swap, save and load requests,
     * flushes both players' pads, runs one frame and renders. After the stop request it clears
     * pauseRequested, idles until loopExited is set, destroys the core and clears loopExited.
     */
    private void runEmulationLoop()
    {
        // The sound buffer is five times the core's per-frame size, so 1600 gives 8000 shorts.
        // Only getSoundBufferSize() samples are handed to audio per write.
        final int maxUpscaleFactor = 5;

        boolean corePaused = false;
        short[] soundBuf = null;
        boolean isNds = platformInfo.isCurrentConsole( "NDS" );

        while( true )
        {
            frameLoop.countFrame();

            // A cleared thread reference or a stop request ends the frame loop. Clearing
            // pauseRequested here is what pauseEmulationThread waits for.
            if( emuThread == null || pauseRequested )
            {
                pauseRequested = false;
                break;
            }

            // Rewind is checked before pause, so the rewind dialog can move through snapshots
            // while emulation is paused. One frame is run from the restored snapshot to refresh
            // the picture, including the NDS sub image, and then the request is cleared.
            if( rewindTarget >= 0 )
            {
                EmuDispatcher.loadPlayBackState( rewindTarget );
                EmuDispatcher.runFrame( emuView.getFrameBuffer( false ) , soundBuf );

                if( isNds )
                {
                    EmuDispatcher.getSubImage( emuView.getFrameBuffer( true ) );
                }

                emuView.requestRender();
                rewindTarget = -1;

                continue;
            }

            // On the first paused pass the core is paused and audio stopped; later passes only
            // sleep 100 ms. An interrupt ends the frame loop.
            if( emulationPaused )
            {
                if( !corePaused )
                {
                    EmuDispatcher.pauseCore();

                    if( !audioOutput.isStopped() )
                    {
                        audioOutput.stop();
                    }

                    corePaused = true;
                }

                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException ignored )
                {
                    // leave the loop when interrupted
                    break;
                }

                continue;
            }

            // The first pass after a pause only resumes the core and starts over, so pending
            // requests are checked on a fresh pass.
            if( corePaused )
            {
                EmuDispatcher.resumeCore();
                corePaused = false;
                continue;
            }

            if( resetRequested )
            {
                EmuDispatcher.resetCore();
                resetRequested = false;
            }
            if( diskSwapPending )
            {
                EmuDispatcher.changeDisk( diskPath , diskIndex );
                diskSwapPending = false;
            }
            if( pendingSave )
            {
                EmuDispatcher.saveState( statePath );
                pendingSave = false;
            }

            // frameDone ensures the core has run at least one frame since the loop started before
            // a state is loaded into it.
            if( frameDone && pendingLoad )
            {
                loadPendingState();
                pendingLoad = false;
            }

            if( audioOutput.isStopped() )
            {
                audioOutput.resume();
            }

            // Flushes the pad state for players 0 and 1 before the frame runs.
            for( int i = 0; i < 2; i++ )
            {
                touchInput.flushPadState( i );
            }

            int samplesPerFrame;

            // allocate the sound buffer once
            if( soundBuf == null )
            {
                soundBuf = new short[EmuDispatcher.getSoundBufferSize() * maxUpscaleFactor];
            }

            // Emulate one frame and produce audio samples.
            EmuDispatcher.runFrame( emuView.getFrameBuffer( false ) , soundBuf );

            if( isNds )
            {
                EmuDispatcher.getSubImage( emuView.getFrameBuffer( true ) );
            }

            if( frameLoop.shouldRender() )
            {
                emuView.requestRender();
            }

            // Audio is written only when frameLoop reports isFirstFrame, and then exactly
            // getSoundBufferSize() samples.
            if( frameLoop.isFirstFrame() )
            {
                samplesPerFrame = EmuDispatcher.getSoundBufferSize();

                audioOutput.write( soundBuf , samplesPerFrame );
            }

            frameLoop.update();

            frameDone = true;
        }

        frameDone = false;
        pauseRequested = false;

        while( !loopExited )
        {
            pauseRequested = false;
            try
            {
                Thread.sleep( 100 );
            }
            catch( InterruptedException ignored )
            {
                break;
            }
        }

        EmuDispatcher.destroyCore();
        loopExited = false;
        frameDone = false;
    }

    /**
     * Emulation thread body for BIOS mode. It starts the BIOS, then runs the same stop, pause,
     * resume, audio and frame steps as runEmulationLoop. It has no rewind, reset, disk swap, state
     * or frameDone handling, and it ends with the same loopExited handshake.
     */
    private void runBiosLoop()
    {
        short[] soundBuf = null;
        int samplesPerFrame;
        boolean corePaused = false;

        final int maxUpscaleFactor = 5;

        EmuDispatcher.startBios();

        while( true )
        {
            frameLoop.countFrame();

            if( emuThread == null || pauseRequested )
            {
                pauseRequested = false;
                break;
            }

            // If paused, sleep and wait for the unpause event
            if( emulationPaused )
            {
                if( !corePaused )
                {
                    EmuDispatcher.pauseCore();

                    if( !audioOutput.isStopped() )
                    {
                        audioOutput.stop();
                    }

                    corePaused = true;
                }
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException ignored )
                {
                    // leave the loop when interrupted
                    break;
                }

                continue;
            }

            if( corePaused )
            {
                EmuDispatcher.resumeCore();
                corePaused = false;
                continue;
            }

            // Audio resume
            if( audioOutput.isStopped() )
            {
                audioOutput.resume();
            }

            // allocate the sound buffer once
            if( soundBuf == null )
            {
                soundBuf = new short[EmuDispatcher.getSoundBufferSize() * maxUpscaleFactor];
            }

            // Emulate one frame and produce audio samples.
            EmuDispatcher.runFrame( emuView.getFrameBuffer( false ) , soundBuf );

            // Render the new frame

            if( frameLoop.shouldRender() )
            {
                emuView.requestRender();
            }

            for( int i = 0; i < 2; i++ )
            {
                touchInput.flushPadState( i );
            }

            if( frameLoop.isFirstFrame() )
            {
                samplesPerFrame = EmuDispatcher.getSoundBufferSize();

                audioOutput.write( soundBuf , samplesPerFrame );
            }

            frameLoop.update();
        }

        pauseRequested = false;

        while( !loopExited )
        {
            pauseRequested = false;
            try
            {
                Thread.sleep( 100 );
            }
            catch( InterruptedException ignored )
            {
                break;
            }
        }

        EmuDispatcher.destroyCore();
        loopExited = false;
    }

    /**
     * Stores the disk request for the loop. The flag is written last so the path and index are
     * visible once the loop sees it. Index -1 goes with a path, and a null path goes with an
     * index.
     */
    private void queueDiskSwap( String romPath , int index )
    {
        diskPath = romPath;
        diskIndex = index;
        diskSwapPending = true;
    }

    /**
     * Reads all stored controller mappings. It is called in onCreate, lazily by handleKeyEvent,
     * and for the mapping reload result.
     */
    private void loadControllerMappings()
    {
        ControllerDatabase db = new ControllerDatabase( this );

        mappings = db.getAllControllers();
    }

    /**
     * Matches a key against each enabled mapping whose controller id equals the descriptor, or
     * against every enabled mapping for keyboard input. On key down, shortcut buttons run their
     * action; other keys go through mapKeyToButton and are pressed for the mapping's player. On
     * key up, fast forward ends in hold mode and buttons are released. Returns true when any
     * mapping used the key.
     */
    private boolean handleKeyEvent( final int action , final int keyCode , final String descriptor , final boolean isKeyboard )
    {
        if( !emulatorReady )
        {
            return false;
        }

        if( mappings == null )
        {
            loadControllerMappings();
        }

        int result = 0;

        for( int i = 0; i < mappings.size(); ++i )
        {
            final ControllerState controllerData = mappings.get( i );
            if( !controllerData.getEnabled() )
            {
                continue;
            }

            if( controllerData.getControllerId().equals( descriptor )
                    || ( isKeyboard ) )
            {
                if( action == KeyEvent.ACTION_DOWN )
                {
                    // 23: menu, 22: snapshot, 18: quick save, 19: quick load,
                    // 21: fast forward, 20: rewind, 39: macro
                    if( keyCode == controllerData.getButtonValue( 23 ) )
                    {
                        showMenu();
                        ++result;
                    }
                    else if( keyCode == controllerData.getButtonValue( 22 ) )
                    {
                        takeSnapshot();
                        ++result;
                    }
                    else if( keyCode == controllerData.getButtonValue( 18 ) )
                    {
                        quickSave();
                        ++result;
                    }
                    else if( keyCode == controllerData.getButtonValue( 19 ) )
                    {
                        quickLoad();
                        ++result;
                    }
                    else if( keyCode == controllerData.getButtonValue( 21 ) )
                    {
                        // ACTION_DOWN repeats while the key is held. Because lastKeyAction stays
                        // ACTION_DOWN after the first event, only that first event toggles; the
                        // key up resets it.
                        if( lastKeyAction != action )
                        {
                            // avoide continuous input
                            toggleFastForward();
                        }
                        lastKeyAction = action;
                        ++result;
                    }
                    else if( keyCode == controllerData.getButtonValue( 20 ) )
                    {
                        showRewindDialog();
                        ++result;
                    }
                    else if( keyCode == controllerData.getButtonValue( 39 ) )
                    {
                        runMacro();
                        ++result;
                    }
                    else
                    {
                        // A result of 0 means the key maps to no button on this console, so
                        // nothing is pressed and the event is not counted.
                        int pad = mapKeyToButton( keyCode , controllerData );

                        if( pad != 0 )
                        {
                            int destPlayer = controllerData.getPlayer();

                            touchInput.pressButton( destPlayer , pad );
                            ++result;
                        }
                    }
                }
                else if( action == KeyEvent.ACTION_UP )
                {
                    if( keyCode == controllerData.getButtonValue( 21 ) )
                    {
                        if( fastForwardType.equals( "hold" ) )
                        {
                            toggleFastForward();
                        }
                        lastKeyAction = action;
                        ++result;
                    }
                    else
                    {
                        int pad = mapKeyToButton( keyCode , controllerData );

                        if( pad != 0 )
                        {
                            int destPlayer = controllerData.getPlayer();

                            touchInput.releaseButton( destPlayer , pad );
                            ++result;
                        }
                    }
                }
            }
        }

        // the event is consumed when any mapping handled it
        if( result > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Turns analog input into button presses. Each axis past its threshold sets a direction bit in
     * joyMotion. For every enabled mapping with the same descriptor, an axis-mapped button fires
     * when its low 12 bits share a bit with joyMotion. Shortcut actions run directly, and pad
     * buttons are ORed into one bitmask. Returns whether any axis was active or an analog stick
     * was set.
     */
    private boolean applyGamepadState( final InputState joyState )
    {
        if( !emulatorReady )
        {
            return false;
        }

        if( joyState == null )
        {
            return false;
        }

        // encode each active axis direction as a bit; the top bit marks an axis input
        int joyMotion = 0;

        // For example, leftStickX 0.8 and leftStickY -0.7 set 0x80000001 and 0x80000008, giving
        // 0x80000009. Values between -0.5 and 0.5 set nothing.
        if( joyState.leftStickX > 0.5 )
        {
            joyMotion |= 0x80000001;
        }
        else if( joyState.leftStickX < -0.5 )
        {
            joyMotion |= 0x80000002;
        }

        if( joyState.leftStickY > 0.5 )
        {
            joyMotion |= 0x80000004;
        }
        else if( joyState.leftStickY < -0.5 )
        {
            joyMotion |= 0x80000008;
        }

        if( joyState.rightStickX > 0.5 )
        {
            joyMotion |= 0x80000010;
        }
        else if( joyState.rightStickX < -0.5 )
        {
            joyMotion |= 0x80000020;
        }

        if( joyState.rightStickY > 0.5 )
        {
            joyMotion |= 0x80000040;
        }
        else if( joyState.rightStickY < -0.5 )
        {
            joyMotion |= 0x80000080;
        }

        // Triggers, brake and gas count as pressed for any nonzero value, with no threshold.
        if( joyState.leftTrigger != 0 )
        {
            // LT
            joyMotion |= 0x80000100;
        }
        if( joyState.rightTrigger != 0 )
        {
            // RT
            joyMotion |= 0x80000200;
        }
        if( joyState.brakeAxis != 0 )
        {
            joyMotion |= 0x80000400;
        }
        if( joyState.gasAxis != 0 )
        {
            joyMotion |= 0x80000800;
        }

        boolean motionPushed = ( joyMotion != 0 );
        ControllerState controllerData = null;

        for( int i = 0; i < mappings.size(); ++i )
        {
            controllerData = mappings.get( i );
            if( !controllerData.getEnabled() )
            {
                continue;
            }
            if( controllerData.getControllerId().equals( joyState.deviceDescriptor ) )
            {
                // For example, a menu mapping whose low bits are 0x004 fires while left stick Y is
                // past 0.5: 0x004 & 0xfff & 0x80000004 = 4, which is greater than 0.
                if( controllerData.isAxisMapped( 23 ) &&
                        ( controllerData.getButtonValue( 23 ) & 0xfff & joyMotion ) > 0 )
                {
                    showMenu();
                }
                if( controllerData.isAxisMapped( 22 ) &&
                        ( controllerData.getButtonValue( 22 ) & 0xfff & joyMotion ) > 0 )
                {
                    takeSnapshot();
                }
                if( controllerData.isAxisMapped( 18 ) &&
                        ( controllerData.getButtonValue( 18 ) & 0xfff & joyMotion ) > 0 )
                {
                    quickSave();
                }
                if( controllerData.isAxisMapped( 19 ) &&
                        ( controllerData.getButtonValue( 19 ) & 0xfff & joyMotion ) > 0 )
                {
                    quickLoad();
                }
                // In toggle mode, every event with the axis active flips fast forward. In hold
                // mode it turns on only when off, and the else branch turns it off once the mapped
                // axis is released.
                if( controllerData.isAxisMapped( 21 ) &&
                        ( controllerData.getButtonValue( 21 ) & 0xfff & joyMotion ) > 0 )
                {
                    if( !fastForwardType.equals( "hold" ) )
                    {
                        toggleFastForward();
                    }
                    else if( !fastForward )
                    {
                        toggleFastForward();
                    }
                }
                else if( fastForwardType.equals( "hold" ) && fastForward && controllerData.isAxisMapped( 21 ) )
                {
                    toggleFastForward();
                }
                if( controllerData.isAxisMapped( 20 ) &&
                        ( controllerData.getButtonValue( 20 ) & 0xfff & joyMotion ) > 0 )
                {
                    showRewindDialog();
                }
                if( controllerData.isAxisMapped( 39 ) &&
                        ( controllerData.getButtonValue( 39 ) & 0xfff & joyMotion ) > 0 )
                {
                    runMacro();
                }

                // The bitmask is rebuilt from zero on each event and sent with setPadState for
                // this mapping's player at the end. A button whose axis returned to centre is
                // therefore released.
                int destinationPlayer = controllerData.getPlayer();
                int pushedPad;

                // basic buttons
                if( controllerData.isAxisMapped( 5 ) &&
                        ( controllerData.getButtonValue( 5 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad = 0x20;
                }
                else
                {
                    pushedPad = 0;
                }
                if( controllerData.isAxisMapped( 4 ) &&
                        ( controllerData.getButtonValue( 4 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 0x10;
                }
                if( controllerData.isAxisMapped( 6 ) &&
                        ( controllerData.getButtonValue( 6 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 0x40;
                }
                if( controllerData.isAxisMapped( 7 ) &&
                        ( controllerData.getButtonValue( 7 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 0x80;
                }
                if( controllerData.isAxisMapped( 0 ) &&
                        ( controllerData.getButtonValue( 0 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 1;
                }
                if( controllerData.isAxisMapped( 1 ) &&
                        ( controllerData.getButtonValue( 1 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 2;
                }
                if( controllerData.isAxisMapped( 2 ) &&
                        ( controllerData.getButtonValue( 2 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 4;
                }
                if( platformInfo.hasSelectButton() && controllerData.isAxisMapped( 3 ) &&
                        ( controllerData.getButtonValue( 3 ) & 0xfff & joyMotion ) > 0 )
                {
                    pushedPad |= 8;
                }

                // console specific buttons
                if( platformInfo.isCurrentConsole( "WSC" ) )
                {
                    if( controllerData.isAxisMapped( 8 ) &&
                            ( controllerData.getButtonValue( 8 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x100;
                    }
                    if( controllerData.isAxisMapped( 9 ) &&
                            ( controllerData.getButtonValue( 9 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x200;
                    }
                    if( controllerData.isAxisMapped( 10 ) &&
                            ( controllerData.getButtonValue( 10 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x400;
                    }
                    if( controllerData.isAxisMapped( 11 ) &&
                            ( controllerData.getButtonValue( 11 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x800;
                    }
                }
                else if( platformInfo.isCurrentConsole( "NES" ) )
                {
                    if( controllerData.isAxisMapped( 31 ) &&
                            ( controllerData.getButtonValue( 31 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x80000000;
                    }
                }
                else if( platformInfo.isCurrentConsole( "PSP" ) )
                {
                    // The stored value of button 32 picks the stick: nonzero low four bits select
                    // the left stick, otherwise bits in 0xf0 select the right. The overlay's
                    // answer replaces motionPushed. N64 below uses the same rule.
                    if( controllerData.isAxisMapped( 32 ) )
                    {
                        if( ( controllerData.getButtonValue( 32 ) & 0xf ) > 0 )
                        {
                            motionPushed = touchInput.setAnalogStick( destinationPlayer , 32 ,
                                    joyState.leftStickX , joyState.leftStickY );
                        }
                        else if( ( controllerData.getButtonValue( 32 ) & 0xf0 ) > 0 )
                        {
                            motionPushed = touchInput.setAnalogStick( destinationPlayer , 32 ,
                                    joyState.rightStickX , joyState.rightStickY );
                        }
                    }
                }
                else if( platformInfo.isCurrentConsole( "PSX" ) )
                {
                    if( controllerData.isAxisMapped( 29 ) &&
                            ( controllerData.getButtonValue( 29 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x100000;
                    }
                    if( controllerData.isAxisMapped( 30 ) &&
                            ( controllerData.getButtonValue( 30 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x200000;
                    }
                    if( controllerData.isAxisMapped( 26 ) &&
                            ( controllerData.getButtonValue( 26 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x40000;
                    }
                    if( controllerData.isAxisMapped( 27 ) &&
                            ( controllerData.getButtonValue( 27 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x80000;
                    }

                    // PSX reads separate left (32) and right (33) stick mappings. This branch only
                    // ever sets motionPushed to true.
                    boolean leftStickPushed = controllerData.isAxisMapped( 32 ) &&
                            ( controllerData.getButtonValue( 32 ) & 0xf ) > 0 &&
                            touchInput.setAnalogStick( destinationPlayer , 32 ,
                                    joyState.leftStickX , joyState.leftStickY );
                    boolean rightStickPushed = controllerData.isAxisMapped( 33 ) &&
                            ( controllerData.getButtonValue( 33 ) & 0xf0 ) > 0 &&
                            touchInput.setAnalogStick( destinationPlayer , 33 ,
                                    joyState.rightStickX , joyState.rightStickY );

                    if( leftStickPushed || rightStickPushed )
                    {
                        motionPushed = true;
                    }
                }
                else if( platformInfo.isCurrentConsole( "N64" ) )
                {
                    if( controllerData.isAxisMapped( 34 ) &&
                            ( controllerData.getButtonValue( 34 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x100;
                    }
                    if( controllerData.isAxisMapped( 35 ) &&
                            ( controllerData.getButtonValue( 35 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x200;
                    }
                    if( controllerData.isAxisMapped( 36 ) &&
                            ( controllerData.getButtonValue( 36 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x400;
                    }
                    if( controllerData.isAxisMapped( 37 ) &&
                            ( controllerData.getButtonValue( 37 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x800;
                    }
                    if( controllerData.isAxisMapped( 38 ) &&
                            ( controllerData.getButtonValue( 38 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x40000;
                    }

                    if( controllerData.isAxisMapped( 32 ) )
                    {
                        if( ( controllerData.getButtonValue( 32 ) & 0xf ) > 0 )
                        {
                            motionPushed = touchInput.setAnalogStick( destinationPlayer , 32 ,
                                    joyState.leftStickX , joyState.leftStickY );
                        }
                        else if( ( controllerData.getButtonValue( 32 ) & 0xf0 ) > 0 )
                        {
                            motionPushed = touchInput.setAnalogStick( destinationPlayer , 32 ,
                                    joyState.rightStickX , joyState.rightStickY );
                        }
                    }
                }

                if( platformInfo.hasLRButtons() )
                {
                    if( controllerData.isAxisMapped( 14 ) &&
                            ( controllerData.getButtonValue( 14 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x4000;
                    }
                    if( controllerData.isAxisMapped( 15 ) &&
                            ( controllerData.getButtonValue( 15 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x8000;
                    }
                }

                if( platformInfo.hasXYButtons() )
                {
                    if( controllerData.isAxisMapped( 12 ) &&
                            ( controllerData.getButtonValue( 12 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x1000;
                    }
                    if( controllerData.isAxisMapped( 13 ) &&
                            ( controllerData.getButtonValue( 13 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x2000;
                    }
                }

                if( platformInfo.isMegaDrive() )
                {
                    if( controllerData.isAxisMapped( 24 ) &&
                            ( controllerData.getButtonValue( 24 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x10000;
                    }
                    if( controllerData.isAxisMapped( 25 ) &&
                            ( controllerData.getButtonValue( 25 ) & 0xfff & joyMotion ) > 0 )
                    {
                        pushedPad |= 0x20000;
                    }
                }

                // send pad status every player
                touchInput.setPadState( destinationPlayer , pushedPad );
            }
        }

        // True if any axis bit was set before the loop, unless the PSP or N64 stick branch
        // replaced the value.
        return motionPushed;
    }

    /**
     * Holder for one reading of the analog axes plus the source device descriptor. Axes start at
     * zero, so an unset axis sets no bit in applyGamepadState.
     */
    private class InputState
    {
        public float leftStickX;
        public float leftStickY;
        public float rightStickX;
        public float rightStickY;
        public float leftTrigger;
        public float rightTrigger;

        public float brakeAxis;
        public float gasAxis;

        public String deviceDescriptor;

        InputState()
        {
            leftStickX = 0.0f;
            leftStickY = 0.0f;
            rightStickX = 0.0f;
            rightStickY = 0.0f;
            leftTrigger = 0.0f;
            rightTrigger = 0.0f;
            brakeAxis = 0.0f;
            gasAxis = 0.0f;
            deviceDescriptor = "";
        }
    }

    /**
     * Clears emulatorReady so the first onResume starts loading, and selects player 0 on the touch
     * overlay.
     */
    private void resetTouchInput()
    {
        emulatorReady = false;
        touchInput.setPlayer( 0 );
    }

    /**
     * Creates the touch overlay and the renderer. The overlay density is the display density times
     * the button size preference, so 2.0 × 1.5 = 3.0. A density of zero or below is first replaced
     * by 1.0.
     */
    private void initEmulatorViews()
    {
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics( metrics );

        if( metrics.density < 0 || metrics.density == 0 )
        {
            metrics.density = 1.0f;
        }

        float fScale = readTouchScale();
        metrics.density *= fScale;

        touchInput = new RenderHooks(
                this ,
                metrics.density );

        emuView = new EmulatorRenderer(
                this ,
                frameLayout,touchInput,statusBar);
    }

    /**
     * Reads the portrait or landscape button size preference, with the console suffix added and
     * "1" as the default. Float.valueOf throws NumberFormatException for a value that is not a
     * number.
     */
    private float readTouchScale()
    {
        final int orientation = getResources().getConfiguration().orientation;

        String key;

        if( orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            key = "key_list_settings_layout_button_size_" + "portrait";
        }
        else
        {
            key = "key_list_settings_layout_button_size_" + "landscape";
        }

        return Float.valueOf(
                prefs.getString( platformInfo.appendConsoleSuffix( key ) , "1" ) );
    }

    /**
     * Translates a key code into the pad bit of the first button whose stored value equals it.
     * Common buttons are checked first, and console-specific ones only for consoles that have
     * them. Returns 0 when nothing matches. The bits match those applyGamepadState builds, so
     * button 5 gives 32 (0x20) and button 14 gives 16384 (0x4000).
     */
    private int mapKeyToButton( final int keyCode , final ControllerState data )
    {
        if( keyCode == data.getButtonValue( 5 ) )
        {
            return 32;
        }
        if( keyCode == data.getButtonValue( 4 ) )
        {
            return 16;
        }
        if( keyCode == data.getButtonValue( 6 ) )
        {
            return 64;
        }
        if( keyCode == data.getButtonValue( 7 ) )
        {
            return 128;
        }
        if( keyCode == data.getButtonValue( 0 ) )
        {
            return 1;
        }
        if( keyCode == data.getButtonValue( 1 ) )
        {
            return 2;
        }
        if( keyCode == data.getButtonValue( 2 ) )
        {
            return 4;
        }

        if( platformInfo.hasSelectButton() && keyCode == data.getButtonValue( 3 ) )
        {
            return 8;
        }

        if( platformInfo.hasLRButtons() )
        {
            if( keyCode == data.getButtonValue( 14 ) )
            {
                return 16384;
            }
            if( keyCode == data.getButtonValue( 15 ) )
            {
                return 32768;
            }
        }

        if( platformInfo.hasXYButtons() )
        {
            if( keyCode == data.getButtonValue( 12 ) )
            {
                return 4096;
            }
            if( keyCode == data.getButtonValue( 13 ) )
            {
                return 8192;
            }
        }

        if( platformInfo.isMegaDrive() )
        {
            if( keyCode == data.getButtonValue( 24 ) )
            {
                return 65536;
            }
            if( keyCode == data.getButtonValue( 25 ) )
            {
                return 131072;
            }
        }

        if( platformInfo.isCurrentConsole( "PSX" ) )
        {
            if( keyCode == data.getButtonValue( 29 ) )
            {
                return 1048576;
            }
            if( keyCode == data.getButtonValue( 30 ) )
            {
                return 2097152;
            }
            if( keyCode == data.getButtonValue( 26 ) )
            {
                return 262144;
            }
            if( keyCode == data.getButtonValue( 27 ) )
            {
                return 524288;
            }
        }
        else if( platformInfo.isCurrentConsole( "NES" ) )
        {
            if( keyCode == data.getButtonValue( 31 ) )
            {
                // Integer.MIN_VALUE is 0x80000000, the same bit applyGamepadState sets for button
                // 31 on NES.
                return Integer.MIN_VALUE;
            }
        }
        else if( platformInfo.isCurrentConsole( "WSC" ) )
        {
            if( keyCode == data.getButtonValue( 8 ) )
            {
                return 256;
            }
            if( keyCode == data.getButtonValue( 9 ) )
            {
                return 512;
            }
            if( keyCode == data.getButtonValue( 10 ) )
            {
                return 1024;
            }
            if( keyCode == data.getButtonValue( 11 ) )
            {
                return 2048;
            }

        }
        else if( platformInfo.isCurrentConsole( "N64" ) )
        {
            if( keyCode == data.getButtonValue( 34 ) )
            {
                return 256;
            }
            if( keyCode == data.getButtonValue( 35 ) )
            {
                return 512;
            }
            if( keyCode == data.getButtonValue( 36 ) )
            {
                return 1024;
            }
            if( keyCode == data.getButtonValue( 37 ) )
            {
                return 2048;
            }
            if( keyCode == data.getButtonValue( 38 ) )
            {
                return 262144;
            }
        }

        return 0;
    }

    /**
     * Copies the top-left getWidth × getHeight area of the renderer's bitmap into a new RGB_565
     * bitmap, so a 256 × 224 frame gives 256 × 224. Returns null without a bitmap, with a
     * non-positive size, or when memory runs out. The caller recycles the result.
     */
    private Bitmap captureFrameBitmap()
    {
        Bitmap frameImage = emuView.getBitmap();
        if( frameImage == null )
        {
            return null;
        }

        int frameWidth = EmuDispatcher.getWidth();
        int frameHeight = EmuDispatcher.getHeight();

        if( frameWidth > 0 && frameHeight > 0 )
        {
            Rect frameRect = new Rect( 0 , 0 , frameWidth , frameHeight );
            Bitmap bitmap = null;

            try
            {
                bitmap = Bitmap.createBitmap( frameRect.width() ,
                        frameRect.height() , Bitmap.Config.RGB_565 );
                Canvas canvas = new Canvas( bitmap );

                canvas.drawBitmap( frameImage , frameRect , frameRect , null );

                return bitmap;
            }
            catch( OutOfMemoryError e )
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    // image scaling
    private Bitmap scaleSnapshot( final Bitmap src )
    {
        // Scales a snapshot by the size preference: originalx1 to originalx4 multiply both sides,
        // and anything else doubles them. With filtering, a 320 × 240 frame at originalx3 becomes
        // 960 × 720 RGB_565. Returns null for a null or empty source or when memory runs out.
        if( src == null )
        {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();

        if( width <= 0 || height <= 0 )
        {
            return null;
        }

        Rect srcRect = new Rect( 0 , 0 , width , height );
        Rect dstRect;
        final String scaleSetting =
                prefs.getString( "key_list_other_snap_shot_size" , "originalx2" );

        switch( scaleSetting )
        {
            case "originalx1":
                dstRect = new Rect( 0 , 0 , width * 1 , height * 1 );
                break;

            case "originalx2":
                dstRect = new Rect( 0 , 0 , width * 2 , height * 2 );
                break;

            case "originalx3":
                dstRect = new Rect( 0 , 0 , width * 3 , height * 3 );
                break;

            case "originalx4":
                dstRect = new Rect( 0 , 0 , width * 4 , height * 4 );
                break;

            default:
                dstRect = new Rect( 0 , 0 , width * 2 , height * 2 );
                break;
        }

        Bitmap dstBitmap = null;

        try
        {
            Paint filter = new Paint();

            filter.setFilterBitmap( true );
            dstBitmap = Bitmap.createBitmap(
                    dstRect.width() , dstRect.height() , Bitmap.Config.RGB_565 );

            Canvas canvas = new Canvas( dstBitmap );

            canvas.drawBitmap( src , srcRect , dstRect , filter );

            return dstBitmap;
        }
        catch( OutOfMemoryError e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the thumbnail stored with a state. During a slot request with no emulation thread,
     * it decodes the slot 0 screenshot from disk as RGB_565 and returns null on any failure.
     * Otherwise it copies the current frame the same way captureFrameBitmap does.
     */
    private Bitmap loadThumbnail()
    {
        if( emuThread == null && requestingStateSave )
        {
            final String gameName = new File( romPath ).getName();
            final String filePath = gameData.getStateScreenshotPath( gameName , 0 );

            if( filePath == null )
            {
                return null;
            }

            FileInputStream is = null;
            Bitmap saveImage = null;

            File quickSaveFile = new File( filePath );

            try
            {
                is = new FileInputStream( quickSaveFile );
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.RGB_565;
                saveImage = BitmapFactory.decodeStream( is , null , options );
                is.close();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                saveImage = null;
            }

            return saveImage;
        }

        Bitmap frameImage = emuView.getBitmap();
        if( frameImage == null )
        {
            return null;
        }

        int frameWidth = EmuDispatcher.getWidth();
        int frameHeight = EmuDispatcher.getHeight();

        if( frameWidth > 0 && frameHeight > 0 )
        {
            Rect srcRect = new Rect( 0 , 0 , frameWidth , frameHeight );
            Bitmap alphaBitmap = null;

            try
            {
                alphaBitmap = Bitmap.createBitmap( srcRect.width() ,
                        srcRect.height() , Bitmap.Config.RGB_565 );

                Canvas canvas = new Canvas( alphaBitmap );

                canvas.drawBitmap( frameImage , srcRect , srcRect , null );
            }
            catch( OutOfMemoryError e )
            {
                e.printStackTrace();
                alphaBitmap = null;
            }

            return alphaBitmap;
        }

        return null;
    }

    /**
     * Detects the core for this ROM and, if none matches, shows the core error and stops.
     * Otherwise it resets fast forward and pause state and sets the quick save path and cheat
     * flag. Non-PSX cores get their save data file, since PSX uses the memory cards from
     * applyPsxSettings. Finally it creates the core.
     */
    private void initGameSession()
    {
        // initialize
        fatalError = !EmuDispatcher.detectSystem( this );

        if( fatalError )
        {
            showCoreLoadError();

            return;
        }

        fastForward = false;
        fastForwardType = prefs.getString( "key_list_fast_forward_type" , "toggle" );
        // -1 differs from every key action, so the first fast forward key down toggles.
        lastKeyAction = -1;

        quickSavePath =
                gameData.getDataPath( romPath , AdState.SaveKey.KEY_STATE_SAVE_DATA , 0 );
        emulationPaused = false;
        dialogOpen = false;

        cheatsEnabled = prefs.getBoolean(
                platformInfo.appendConsoleSuffix( "key_checkbox_other_cheat_enable" ) , true );

        // internal backup memory
        if( !platformInfo.isCurrentConsole( "PSX" ) )
        {
            EmuDispatcher.setRomSaveDataFile(
                    gameData.getDataPath( romPath , AdState.SaveKey.KEY_SAVE_DATA , 0 ) );
        }

        EmuDispatcher.createCore();
    }

    /**
     * Applies the option set of the detected console; an unlisted console code applies nothing.
     */
    private void applyCoreSettings()
    {
        switch( platformInfo.getConsoleCode() )
        {
            case "PSX":
                applyPsxSettings();
                break;

            case "WSC":
                applyWscSettings();
                break;

            case "NES":
                applyNesSettings();
                break;

            case "PCE":
                applyPceSettings();
                break;

            case "GBA":
                applyGbaSettings();
                break;

            case "GBC":
                applyGbcSettings();
                break;

            case "N64":
                applyN64Settings();
                break;

            case "NDS":
                applyNdsSettings();
                break;

            case "MD":
                applyMdSettings();
                break;

            case "PSP":
                applyPspSettings();
                break;
        }
    }

    /**
     * Loads the ROM and turns a runtime exception from the load into false. Runs on the worker
     * thread started in onResume.
     */
    private boolean openGameFile()
    {
        boolean loaded;

        try
        {
            loaded = loadRom( romPath );
        }
        catch( RuntimeException e )
        {
            e.printStackTrace();

            return false;
        }

        if( !loaded )
        {
            return false;
        }

        return true;
    }

    /**
     * Configures rewind snapshots and reads the FPS display flag. The interval in milliseconds
     * becomes frames at 60 fps, and the period in seconds becomes a snapshot count. With 500 ms
     * and 5 s, 500 / 1000 × 60 = 30 frames and 5 × 60 / 30 = 10 states. Nothing is configured when
     * no rewind data path exists.
     */
    private void readRewindSettings()
    {
        rewindEnabled = prefs.getBoolean(
                platformInfo.appendConsoleSuffix( "key_checkbox_core_rewind_enable" ) , false );

        // interval in frames at 60 fps
        int saveInterval = prefs.getInt(
                platformInfo.appendConsoleSuffix( "key_value_rewind_interval_time_msec" ) , 1000 );
        rewindIntervalFrames = (int) ( saveInterval / 1000.0f * 60.0f );

        int rewindSaveTime =
                prefs.getInt( platformInfo.appendConsoleSuffix( "key_value_rewind_save_period_time" ) , 5 );
        int maxRewindStates = rewindSaveTime * 60 / rewindIntervalFrames;

        String backupPath = gameData
                .getDataPath( romPath , AdState.SaveKey.KEY_PLAY_BACK_STATE_SAVE_DATA , 0 );

        if( backupPath != null )
        {
            EmuDispatcher.setPlayBackStateSave( rewindEnabled , rewindIntervalFrames , maxRewindStates , backupPath );
        }

        showFps = prefs.getBoolean( "checkbox_other_debug_show_fps" , false );
    }

    /**
     * GBA frame skip codes map to core values: "0" to "0", "1" to "1/3", "2" to "2", "3" to "4",
     * and any other code stays "0". The BIOS path is passed only when the BIOS option is on, with
     * "none" turned into an empty path.
     */
    private void applyGbaSettings()
    {
        String skipType = "0";
        switch( prefs.getString( "key_list_core_frame_skip_mode_gba" , "0" ) )
        {
            case "0":
                skipType = "0";
                break;

            case "1":
                skipType = "1/3";
                break;

            case "2":
                skipType = "2";
                break;

            case "3":
                skipType = "4";
                break;
        }
        EmuDispatcher.setOption( "gameset_frame_skip" , skipType );

        String biosPath = "";
        if( prefs.getBoolean( "key_checkbox_bios_enable_gba" , false ) )
        {
            biosPath = gameData.getBiosPath( "BIOS" );
            if( biosPath.equals( "none" ) )
            {
                biosPath = "";
            }
        }
        EmuDispatcher.setOption( "gameset_set_bios_path" , biosPath );
    }

    /**
     * Passes the palette and hardware type preferences through unchanged, and the SGB border
     * checkbox as "true" or "false".
     */
    private void applyGbcSettings()
    {
        EmuDispatcher.setOption( "gameset_gb_palette" ,
                prefs.getString( "key_list_video_palette_gbc" , "0" ) );
        EmuDispatcher.setOption( "gameset_gb_hwtype" ,
                prefs.getString( "key_list_hw_type_gbc" , "0" ) );
        EmuDispatcher.setOption( "gameset_gb_sgb_borders" ,
                prefs.getBoolean( "key_checkbox_core_sgb_border_gbc" , true ) ? "true" : "false" );
    }

    /**
     * Passes overscan display as "true" or "false", and the BIOS path.
     */
    private void applyNesSettings()
    {
        EmuDispatcher.setOption( "opt_overscan" ,
                prefs.getBoolean( "key_checkbox_core_show_overscan_nes" , false ) ? "true" : "false" );
        EmuDispatcher.setOption( "gameset_set_bios_path" , gameData.getBiosPath( "BIOS" ) );
    }

    /**
     * Loads both memory cards and chooses the BIOS, with HLE "on" replacing the path by "none".
     * NEON GPU options are set only when the CPU supports NEON and are disabled otherwise. It then
     * sets reverb, interpolation, region, frame skip and one controller type for both pads,
     * announces that type and reloads the overlay layout.
     */
    private void applyPsxSettings()
    {
        // memory card
        EmuDispatcher.loadMcds(
                getMemoryCardPath( romPath , 1 ) ,
                getMemoryCardPath( romPath , 2 ) );

        // BIOS
        final String useHleBios =
                prefs.getString( "key_list_bios_hle_psx" , "auto" );

        // value only decides whether the HLE setting replaces the BIOS path; unknown settings
        // leave it at -1 and keep the path.
        int value = -1;
        String biosPath = gameData.getBiosPath( "BIOS" );

        switch( useHleBios )
        {
            case "auto":
                value = 1;
                break;

            case "off":
                value = 2;
                break;

            case "on":
                value = 3;
                break;
        }

        if( value == 3 )
        {
            biosPath = "none";
        }
        EmuDispatcher.setOption( "gameset_set_bios_path" , biosPath );

        if( CpuFeatures.isSupportNeon() )
        {
            if( prefs.getBoolean( "key_checkbox_core_gpu_upscaling_psx" , false ) )
            {
                EmuDispatcher.setOption( "gameset_psx_neon_enhancement" , "enabled" );
            }
            else
            {
                EmuDispatcher.setOption( "gameset_psx_neon_enhancement" , "disabled" );
            }
            if( prefs.getBoolean( "key_checkbox_core_gpu_speedhack_psx" , false ) )
            {
                EmuDispatcher.setOption( "gameset_psx_neon_no_main" , "enabled" );
            }
            else
            {
                EmuDispatcher.setOption( "gameset_psx_neon_no_main" , "disabled" );
            }
        }
        else
        {
            EmuDispatcher.setOption( "gameset_psx_neon_enhancement" , "disabled" );
            EmuDispatcher.setOption( "gameset_psx_neon_no_main" , "disabled" );
        }

        if( prefs.getBoolean( "key_checkbox_core_spu_reverb_psx" , false ) )
        {
            EmuDispatcher.setOption( "gameset_psx_spu_reverb" , "on" );
        }
        else
        {
            EmuDispatcher.setOption( "gameset_psx_spu_reverb" , "off" );
        }

        EmuDispatcher.setOption( "gameset_psx_spu_interpolation" ,
                prefs.getString( "key_list_core_spu_interpolation_psx" , "off" ) );

        // Region: "usa" and "jap" both give NTSC, "eur" gives PAL, "auto" gives Automatic, and
        // anything else gives NTSC.
        final String useRegionPsx = prefs.getString( "key_list_region_psx" , "auto" );
        String regionValue;
        switch( useRegionPsx )
        {
            case "usa":
                regionValue = "NTSC";
                break;

            case "jap":
                regionValue = "NTSC";
                break;

            case "eur":
                regionValue = "PAL";
                break;

            case "auto":
                regionValue = "Automatic";
                break;

            default:
                regionValue = "NTSC";
                break;
        }
        EmuDispatcher.setOption( "gameset_region" , regionValue );

        // frame skip
        EmuDispatcher.setOption( "gameset_frame_skip" ,
                prefs.getString( "key_list_core_frame_skip_psx" , "0" ) );

        String controllerType =
                prefs.getString( "key_list_core_controller_type_psx" , "standard" );

        EmuDispatcher.setOption( "gameset_psx_pad1_type" , controllerType );
        EmuDispatcher.setOption( "gameset_psx_pad2_type" , controllerType );

        String message =
                getString( R.string.settings_core_controller_type_title );

        // Every value other than "standard" is announced as the analog type.
        if( controllerType.equals( "standard" ) )
        {
            message += ": ";
            message += getString( R.string.settings_core_controller_type_standard );
        }
        else
        {
            message += ": ";
            message += getString( R.string.settings_core_controller_type_analog );
        }

        postInfoMessage( 1 , message );
        touchInput.reloadButtonLayout();
    }

    /**
     * Passes the personal data preferences and portrait mode to the core as strings, then shows
     * the screen mode. Sex maps male to 1, female to 2 and anything else to 0. Blood type maps A,
     * B, O and AB to 1 to 4, and anything else to 0.
     */
    private void applyWscSettings()
    {
        String stringValue;
        int intValue;

        stringValue = prefs.getString(
                "key_settings_core_personal_data_name_wsc" , "" );
        EmuDispatcher.setOption( "gameset_wsc_personal_name" , stringValue );

        intValue = prefs.getInt(
                "key_settings_core_personal_data_birthday_year_wsc" , 1970 );
        EmuDispatcher.setOption( "gameset_wsc_personal_year" , String.valueOf( intValue ) );

        intValue = prefs.getInt(
                "key_settings_core_personal_data_birthday_month_wsc" , 1 );
        EmuDispatcher.setOption( "gameset_wsc_personal_month" ,
                String.valueOf( intValue ) );

        intValue = prefs.getInt(
                "key_settings_core_personal_data_birthday_day_wsc" , 1 );
        EmuDispatcher.setOption( "gameset_wsc_personal_day" , String.valueOf( intValue ) );

        final String personalDatasex = prefs.getString(
                "key_list_settings_core_personal_data_sex_wsc" , "" );
        final String personalDataBlood = prefs.getString(
                "key_list_settings_core_personal_data_blood_wsc" , "" );

        // sex config
        switch( personalDatasex )
        {
            case "male":
                intValue = 1;
                break;

            case "female":
                intValue = 2;
                break;

            default:
                intValue = 0;
                break;
        }

        EmuDispatcher.setOption( "gameset_wsc_personal_sex" , String.valueOf( intValue ) );

        // BLOOD config
        switch( personalDataBlood )
        {
            case "A":
                intValue = 1;
                break;

            case "B":
                intValue = 2;
                break;

            case "O":
                intValue = 3;
                break;

            case "AB":
                intValue = 4;
                break;

            default:
                intValue = 0;
                break;
        }

        EmuDispatcher.setOption( "gameset_wsc_personal_blood" , String.valueOf( intValue ) );

        //Vertical Mode
        boolean bValue;
        bValue = prefs.getBoolean( "key_checkbox_core_enable_portrait_mode_wsc" , false );
        EmuDispatcher.setOption( "gameset_wsc_portrait" , bValue ? "true" : "false" );

        // Printing Message
        String message;

        message = getString( R.string.settings_screen_mode_title ) + ": ";

        if( bValue )
        {
            message += getString( R.string.settings_core_wsc_portrait_mode_on );
        }
        else
        {
            message += getString( R.string.settings_core_wsc_portrait_mode_off );
        }

        postInfoMessage( 1 , message );
    }

    /**
     * Passes the BIOS path, overclock multiplier and CD speed through. Sprite limit and CD image
     * cache go as "enabled" or "disabled".
     */
    private void applyPceSettings()
    {
        EmuDispatcher.setOption( "gameset_set_bios_path" , gameData.getBiosPath( "BIOS" ) );

        EmuDispatcher.setOption( "pce_ocmultiplier" ,
                prefs.getString( "key_list_core_pce_ocmultiplier" , "1" ) );
        EmuDispatcher.setOption( "pce_cdspeed" ,
                prefs.getString( "key_list_core_pce_cdspeed" , "1" ) );
        EmuDispatcher.setOption( "pce_nospritelimit" ,
                prefs.getBoolean( "key_core_pce_nospritelimit" , false ) ?
                        "enabled" : "disabled" );
        EmuDispatcher.setOption( "pce_cdimagecache" ,
                prefs.getBoolean( "key_core_pce_cdimagecache" , false ) ?
                        "enabled" : "disabled" );
    }

    /**
     * Frame skip codes "1", "2" and "3" map to "1/3", "2" and "4"; "0" and unknown codes give "0".
     * CPU type, RSP mode and display mode are fixed values.
     */
    private void applyN64Settings()
    {
        switch( prefs.getString( "key_list_core_frame_skip_mode_n64" , "1" ) )
        {
            case "1":
                EmuDispatcher.setOption( "gameset_frame_skip" , "1/3" );
                break;

            case "2":
                EmuDispatcher.setOption( "gameset_frame_skip" , "2" );
                break;

            case "3":
                EmuDispatcher.setOption( "gameset_frame_skip" , "4" );
                break;

            case "0":
            default:
                EmuDispatcher.setOption( "gameset_frame_skip" , "0" );
                break;
        }

        EmuDispatcher.setOption( "gameset_n64_cpu_type" , "dynamic_recompiler" );
        EmuDispatcher.setOption( "gameset_n64_rsp_mode" , "HLE" );
        EmuDispatcher.setOption( "gameset_n64_disp_mode" , "false" );
    }

    /**
     * Frame skip names map to "0", "2", "5" and "9", with "auto" and unknown names giving "-1".
     * Renderer names map None to "0", OpenGLES to "1", Soft to "2" and anything else to "0". The
     * GBA slot is filled only when its ROM path is not "none" and the file exists, with slot type
     * "3" and a save file only if that exists too. Otherwise slot type is "0" with empty paths.
     */
    private void applyNdsSettings()
    {
        String skipType = "0";

        // FrameSkip
        String strFrame = prefs.getString(
                "key_list_core_frame_skip_mode_nds" , "auto" );

        switch( strFrame )
        {
            case "off":
                skipType = "0";
                break;

            case "low":
                skipType = "2";
                break;

            case "middle":
                skipType = "5";
                break;

            case "high":
                skipType = "9";
                break;

            case "auto":
            default:
                skipType = "-1";
                break;
        }
        EmuDispatcher.setOption( "gameset_frame_skip" , skipType );

        // CPUエミュレータ形式
        EmuDispatcher.setOption( "gameset_nds_cpu_type" ,
                prefs.getString( "key_list_core_cpu_nds" , "2" ) );

        // CPUサイクルバックアップ
        EmuDispatcher.setOption( "gameset_nds_cpu_advance_cycle" ,
                prefs.getBoolean( "checkbox_core_cpu_cycle_nds" , true ) ?
                        "true" : "false" );

        // mmap fast load
        EmuDispatcher.setOption( "gameset_nds_use_mmap_load" ,
                prefs.getBoolean( "key_checkbox_core_use_mmp_fast_load_nds" , true ) ?
                        "true" : "false" );

        // 3D描画プラグイン
        String strRender = prefs.getString(
                "key_list_core_3d_renderer_nds" , "Soft" );

        switch( strRender )
        {
            case "None":
                skipType = "0";
                break;

            case "OpenGLES":
                skipType = "1";
                break;
            case "Soft":
                skipType = "2";
                break;

            default:
                skipType = "0";
                break;
        }
        EmuDispatcher.setOption( "gameset_nds_renderer_type" , skipType );

        // 内臓スロットに挿すROMファイルのパス

        String gbaFile = gameData.getGbaSlotRomPath();

        if( gbaFile.equals( "none" ) ? false : new File( gbaFile ).exists() )
        {
            String gbaSave = gameData.getGbaSlotSavePath();

            boolean bSave = ( gbaSave.equals( "none" ) ? false : new File( gbaSave ).exists() );

            EmuDispatcher.setOption( "gameset_nds_gba_slot_file" , gbaFile );
            EmuDispatcher.setOption( "gameset_nds_gba_slot_sav_file" , bSave ? gbaSave : "" );
            EmuDispatcher.setOption( "gameset_nds_gba_slot_type" , "3" );
        }
        else
        {
            EmuDispatcher.setOption( "gameset_nds_gba_slot_file" , "" );
            EmuDispatcher.setOption( "gameset_nds_gba_slot_sav_file" , "" );
            EmuDispatcher.setOption( "gameset_nds_gba_slot_type" , "0" );
        }

        // バイオス使用

        EmuDispatcher.setOption( "gameset_nds_use_bios" ,
                prefs.getBoolean( "key_checkbox_bios_enable_nds" , false )
                        ? "true" : "false" );

        // ARM7 バイオスバス

        EmuDispatcher.setOption( "gameset_nds_arm7bios_path" , gameData.getBiosPath( "NDS_BIOS_ARM7" ) );

        // ARM9 バイオスバス
        EmuDispatcher.setOption( "gameset_nds_arm9bios_path" , gameData.getBiosPath( "NDS_BIOS_ARM9" ) );

        // ファームウェア使用
        EmuDispatcher.setOption( "gameset_nds_use_fw" ,
                prefs.getBoolean( "key_checkbox_fw_enable_nds" , false ) ?
                        "true" : "false" );

        // ファームウェアロムイメージ
        EmuDispatcher.setOption( "gameset_nds_fw_path" , gameData.getBiosPath( "NDS_FW" ) );

        // 使用言語
        EmuDispatcher.setOption( "gameset_nds_fw_language" ,
                prefs.getString( "key_list_core_firmware_language_nds" , "1" ) );

        // ファームウェア経由のブート
        EmuDispatcher.setOption( "gameset_nds_boot_from_fw" , "false" );
    }

    /**
     * The region preference goes to the core unchanged, with "0" as the default.
     */
    private void applyMdSettings()
    {
        final String data =
                prefs.getString( "key_list_region_md" , "0" );
        EmuDispatcher.setOption( "gameset_region" , data );
    }

    /**
     * Passes the PSP system directory, latency, language, clock and button preference. Frame skip
     * "OFF" becomes "0" with auto off, and "AUTO" becomes "1" with auto on. Any other value is
     * passed unchanged as the skip count with auto off.
     */
    private void applyPspSettings()
    {
        // psp system settings

        // common settings
        // directory path
        EmuDispatcher.setOption( "gameset_psp_system_dir" , gameData.getPspSystemDirectory() );
        // latency
        EmuDispatcher.setOption( "gameset_psp_audio_latency" ,
                prefs.getString( "key_list_core_audio_latency_psp" , "1" ) );
        // language
        EmuDispatcher.setOption( "gameset_system_language" ,
                prefs.getString( "key_list_core_system_language_psp" , "english" ) );
        // cpu clock
        EmuDispatcher.setOption( "gameset_psp_cpu_clock_speed" ,
                prefs.getString( "key_list_core_cpu_clock_speed_psp" , "off" ) );
        // button preference
        EmuDispatcher.setOption( "gameset_psp_button_preference" ,
                prefs.getString( "key_list_core_button_preference_psp" , "cross" ) );

        String skipAuto = "false";
        String skipType = prefs.getString( "key_list_core_frame_skip_psp" , "OFF" );
        switch( skipType )
        {
            case "OFF":
                skipAuto = "false";
                skipType = "0";
                break;

            case "AUTO":
                skipAuto = "true";
                skipType = "1";
                break;
        }

        // frame skip
        EmuDispatcher.setOption( "gameset_frame_skip_auto_mode" , skipAuto );
        EmuDispatcher.setOption( "gameset_frame_skip" , skipType );

        // internal resolution
        EmuDispatcher.setOption( "gameset_internal_resolution" ,
                prefs.getString( "key_list_core_gpu_internal_resolution_psp" , "480x272" ) );
    }

    /**
     * Loads the ROM into the core, preferring a non-empty unarchivedPath, which must exist and not
     * be a directory. frameLoop is created only on success, so isEmulatorRunning stays false after
     * a failed load.
     */
    private boolean loadRom( String romFile )
    {
        if( romFile == null )
        {
            return false;
        }

        // use the extracted file when the ROM came from an archive
        if( unarchivedPath != null && !unarchivedPath.equals( "" ) )
        {
            File check = new File( unarchivedPath );

            if( !check.exists() || check.isDirectory() )
            {
                return false;
            }

            romFile = unarchivedPath;
        }

        if( !EmuDispatcher.loadRom( romFile ) )
        {
            return false;
        }

        frameLoop = new FpsCounter( frameLayout, messageHandler );

        return true;
    }

    // Orientation; VR mode forces landscape
    private void applyLayoutDirection()
    {
        // Maps the orientation preference to an ActivityInfo constant, with unknown values staying
        // unspecified. VR mode overrides any choice with landscape.
        final String dir =
                prefs.getString( "list_settings_layout_direction_key" , "auto" );
        int screenOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        switch( dir )
        {
            case "auto":
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;

            case "portrait":
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case "landscape":
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            case "reverse_portrait":
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case "reverse_landscape":
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }

        if( prefs.getBoolean( "key_cb_vr_enable" , false ) )
        {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            postInfoMessage( 1 , getString( R.string.vr_mode_enable ) );
        }

        setRequestedOrientation( screenOrientation );
    }

    /**
     * Starts audio, resets frameLoop with the FPS flag, and starts the emulation thread. Outside
     * BIOS mode, unless this is a new start or a load is already pending, it queues the launch
     * slot's state, with slot 0 meaning the quick save path. For N64 and PSP that load is queued
     * 800 ms later. Cheats are applied afterwards, 1000 ms later for PSP.
     */
    private void startEmulation()
    {
        // set audio engine
        initAudio();

        frameLoop.reset( showFps );

        emuThread = new Thread( this );
        emuThread.start();

        if( mode.equals( "BIOS" ) )
        {
            return;
        }

        if( !newStart && !pendingLoad )
        {
            String savePath = ( loadSlot == 0 ) ? quickSavePath :
                    gameData.getDataPath( romPath , AdState.SaveKey.KEY_STATE_SAVE_DATA , loadSlot );

            if( !platformInfo.isCurrentConsole( "N64" ) && !platformInfo.isCurrentConsole( "PSP" ) )
            {
                requestLoadState( savePath );
            }
            else
            {
                // delay the load for these cores
                final String stateFile = savePath;

                messageHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        requestLoadState( stateFile );
                    }
                } , 800 );
            }
        }

        if( platformInfo.isCurrentConsole( "PSP" ) )
        {
            messageHandler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    applyCheats();
                }
            } , 1000 );
        }
        else
        {
            applyCheats();
        }
    }

    /**
     * Creates and starts the audio track. The delay preference "0", "1" or "2" selects LOW, NORMAL
     * or HIGH buffers, and other numbers select NORMAL. Integer.parseInt throws for a value that
     * is not a number. Mute is the inverse of the audio active checkbox, and the gains come from
     * the left and right preferences, default 100.
     */
    public void initAudio()
    {
        final String strBuffer =
                prefs.getString( "list_audio_delay_key" , "1" );
        final int iBuffer = Integer.parseInt( strBuffer );

        AudioOutput.BufferSize bufferSize;

        switch( iBuffer )
        {
            case 0:
                bufferSize = AudioOutput.BufferSize.LOW;
                break;

            case 1:
                bufferSize = AudioOutput.BufferSize.NORMAL;
                break;

            case 2:
                bufferSize = AudioOutput.BufferSize.HIGH;
                break;

            default:
                bufferSize = AudioOutput.BufferSize.NORMAL;
        }

        final boolean muted =
                !prefs.getBoolean( "checkbox_audio_active_key" , true );

        final int left = prefs.getInt( "key_audio_gain_left" , 100 );
        final int right = prefs.getInt( "key_audio_gain_right" , 100 );

        final AudioManager audioManager =
                (AudioManager) getSystemService( Activity.AUDIO_SERVICE );

        audioOutput = new AudioOutput(
                audioManager , bufferSize );
        audioOutput.createTrack();

        audioOutput.setMuted( muted );
        audioOutput.setTrackVolume( left , right );

        applyAudioVolume();

        // start audio
        audioOutput.play();
    }

    /**
     * Sets the system volume from the preference: "100", "75", "50" and "25" give 1.0 down to
     * 0.25. The default "-1" or any other value leaves the volume alone. Does nothing before prefs
     * and audio exist.
     */
    public void applyAudioVolume()
    {
        if(prefs == null || audioOutput == null ) return;
        float fSetVolume = -1.0f;
        String strVolume =
                prefs.getString( "key_audio_volume" , "-1" );

        switch( strVolume )
        {
            case "100":
                fSetVolume = 1.0f;
                break;

            case "75":
                fSetVolume = 0.75f;
                break;

            case "50":
                fSetVolume = 0.50f;
                break;

            case "25":
                fSetVolume = 0.25f;
                break;
        }

        if( fSetVolume > 0.0f )
        {
            audioOutput.setSystemVolume( fSetVolume );
        }
    }

    /**
     * Pauses while asking. Cancel resumes; OK resumes, raises resetRequested for the game loop and
     * reapplies cheats.
     */
    private void showResetDialog()
    {
        if( isFinishing() )
        {
            return;
        }

        dialogOpen = true;
        emulationPaused = true;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( getString( R.string.item_playing_menu_reset ) );
        builder.setMessage( getString( R.string.item_playing_menu_reset_message ) );
        builder.setCancelable( false );
        builder.setNegativeButton(
                getString( R.string.string_cancel ) ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which )
                    {
                        dialogOpen = false;
                        emulationPaused = false;
                    }
                } );
        builder.setPositiveButton(
                getString( R.string.string_ok ) ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which )
                    {
                        dialogOpen = false;
                        emulationPaused = false;
                        resetRequested = true;
                        applyCheats();
                    }
                } );

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Pauses while asking about exit. With the "confirm" default or an unknown setting, it offers
     * cancel, exit without save and exit with save. "force_save" and "no_save" offer cancel plus
     * one OK that fixes saveOnExit. Each exit button sets saveOnExit before finish, and
     * shutdownEmulator reads it.
     */
    private void showExitDialog()
    {
        if( isFinishing() )
        {
            return;
        }

        final String autoSave =
                prefs.getString( "key_list_auto_save_when_game_exit" , "confirm" );
        dialogOpen = true;
        emulationPaused = true;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( getString( R.string.item_playing_menu_exit ) );

        switch( autoSave )
        {
            default:
                builder.setMessage( R.string.item_playing_menu_exit_message );
                break;

            case "force_save":
                builder.setMessage( R.string.item_playing_menu_exit_with_autosave_message );
                break;

            case "no_save":
                builder.setMessage( R.string.item_playing_menu_exit_with_nosave_message );
                break;
        }

        builder.setCancelable( false );
        builder.setNegativeButton(
                R.string.string_cancel ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which )
                    {
                        dialogOpen = false;
                        emulationPaused = false;
                    }
                } );

        switch( autoSave )
        {
            default:
                builder.setNeutralButton(
                        R.string.item_playing_menu_exit_without_save ,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                saveOnExit = false;
                                finish();
                            }
                        } );

                builder.setPositiveButton(
                        R.string.item_playing_menu_exit_with_save ,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                saveOnExit = true;
                                finish();
                            }
                        } );
                break;

            case "force_save":
                builder.setPositiveButton(
                        R.string.string_ok ,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                saveOnExit = true;
                                finish();
                            }
                        } );
                break;

            case "no_save":
                builder.setPositiveButton(
                        R.string.string_ok ,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog , int which )
                            {
                                saveOnExit = false;
                                finish();
                            }
                        } );
                break;
        }

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Asks the emulation loop to stop and polls every 100 ms until the loop clears pauseRequested
     * or the thread dies. Returns at once when emulation is not running. The FPS display is
     * switched off.
     */
    private void pauseEmulationThread()
    {
        if( !isEmulatorRunning() )
        {
            return;
        }

        pauseRequested = true;
        showFps = false;

        while( pauseRequested )
        {
            sleepMillis( 100 );

            // recheck emu thread if still running
            if( !isEmulatorRunning() )
            {
                pauseRequested = false;
                break;
            }
        }
    }

    /**
     * Sleep that logs an interruption instead of passing it on.
     */
    private void sleepMillis( long timeMillis )
    {
        try
        {
            Thread.sleep( timeMillis );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    // for playing notification
    @TargetApi( Build.VERSION_CODES.O )
    private void createNotificationChannel()
    {
        // On Android O and later, notifications need a channel. Its id must match the id given to
        // the builder in showPlayingNotification.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            String id = "notification_channel_game_playing";
            String name ="GamePlaying";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel( id , name , importance );

            channel.enableVibration( false );

            notificationManager.createNotificationChannel( channel );
        }
    }


    // Playing Notification
    private void showPlayingNotification()
    {
        // Shows a notification with id 1, titled by the ROM file name without extension, after
        // cancelling earlier ones. Tapping it opens TopActivity with the ROM, the new start flag
        // and the mode. FLAG_CANCEL_CURRENT replaces any earlier pending intent that carried other
        // extras.
        final String name = FileUtils.removeExtension(
                new File( romPath ).getName() );

        cancelNotification();

        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // notification channel for Android O and later
        createNotificationChannel();

        // launch activity
        Intent contentIntent = new Intent( getApplicationContext() , TopActivity.class );

        contentIntent.setAction( Intent.ACTION_MAIN );
        contentIntent.addFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
        contentIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        contentIntent.putExtra( "ROM_FILE" , romPath );
        contentIntent.putExtra( "NEW_START" , newStart );
        contentIntent.putExtra( "MODE" , mode );

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this , 0 /*Request code*/ ,
                contentIntent ,
                PendingIntent.FLAG_CANCEL_CURRENT );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,"notification_channel_game_playing" );

        builder.setContentIntent( pendingIntent );
        builder.setTicker( name );

        // set icon
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            builder.setSmallIcon( R.drawable.ic_games );
            builder.setLargeIcon( BitmapFactory.decodeResource(
                    getResources() , R.drawable.ic_launcher ) );
        }
        else
        {
            builder.setSmallIcon( R.drawable.ic_launcher );
        }

        builder.setContentTitle( "Matsu Player " );
        builder.setContentText(
                name + getString( R.string.string_playing ) );

        builder.setWhen( System.currentTimeMillis() );
        builder.setAutoCancel( false );

        notificationManager.notify( 1 , builder.build() );
    }

    // cancel
    private void cancelNotification()
    {
        // notificationManager is set only by showPlayingNotification, so before that there is
        // nothing to cancel. cancelAll removes every notification this app posted, and failures
        // are logged.
        if( notificationManager == null )
        {
            return;
        }

        try
        {
            notificationManager.cancelAll();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Saves a thumbnail for slot 0, announces the save, and saves to the quick save path, deferred
     * to the loop while it is running.
     */
    private void quickSave()
    {
        Bitmap quickThumbnail = loadThumbnail();

        String romName = new File( romPath ).getName();
        if( quickThumbnail != null )
        {
            gameData.saveThumbnail( romName , quickThumbnail , 0 );
            quickThumbnail.recycle();
        }

        postInfoMessage( 1 , getString( R.string.string_quick_save_store ) );
        requestSaveState( quickSavePath , false );
    }

    /**
     * Announces the load and queues a load of the quick save path for the game loop.
     */
    private void quickLoad()
    {
        postInfoMessage( 1 , getString( R.string.string_quick_save_load ) );
        requestLoadState( quickSavePath );
    }

    /**
     * Captures and scales the frame, saves it as a snapshot named after the ROM without extension,
     * and shows the result string from saveSnapshot. Both bitmaps are recycled; a failed capture
     * returns without a message.
     */
    private void takeSnapshot()
    {
        Bitmap frameImage = captureFrameBitmap();

        if( frameImage == null )
        {
            return;
        }

        Bitmap snap = scaleSnapshot( frameImage );
        if( snap == null )
        {
            frameImage.recycle();
            return;
        }

        final String gameName = FileUtils.removeExtension(
                new File( romPath ).getName() );

        final String result = gameData.saveSnapshot( gameName , snap );

        frameImage.recycle();
        snap.recycle();

        postInfoMessage( 1 ,
                getResources().getString( R.string.string_snap_shot ) +
                        "\n\r" + result );
    }

    /**
     * Flips fast forward and returns the new speed. Turning it on reads the console's speed
     * preference, default "2"; turning it off, or an unparsable value, gives 1.0. Emulation is
     * paused for about 100 ms around the change, so audio and frameLoop get the new speed between
     * frames. Returns 1.0 with no change when emulation is not running.
     */
    private double toggleFastForward()
    {
        if( !isEmulatorRunning() )
        {
            return 1.0;
        }

        emulationPaused = true;

        double speed = 1.0;
        if( !fastForward )
        {
            try
            {
                final String speedStr =
                        prefs.getString( platformInfo.appendConsoleSuffix( "key_list_fast_forward" ) , "2" );
                speed = Float.parseFloat( speedStr );
            }
            catch( NumberFormatException e )
            {
            }
        }

        fastForward = !fastForward;

        final String message =
                getResources().getString( R.string.string_speedy_play_msg ) + "(x" + speed + ")";
        postInfoMessage( 1 , message );

        sleepMillis( 100 );

        audioOutput.setSpeed( speed );
        frameLoop.setSpeed( speed );
        emulationPaused = false;

        return speed;
    }

    /**
     * Opens the rewind dialog at the bottom of the screen at 0.7 alpha, or shows a toast when
     * rewind is off. The slider runs from 0 to the number of stored states and starts at the right
     * end. Moving it sets rewindTarget to the distance from that end. OK calls
     * enterPlayBackPreview(false) at the current position. Cancel asks for target 0 and waits up
     * to 3 s (30 × 100 ms) for the loop to take it. Either button resumes unless a menu dialog is
     * open.
     */
    private void showRewindDialog()
    {
        if( !rewindEnabled )
        {
            ToastCompat.makeText( this ,
                    getResources().getString( R.string.string_playback_invalid_msg ) ,
                    Toast.LENGTH_LONG ).show();
            return;
        }

        if( isFinishing() )
        {
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder( this );

        builder.title( R.string.settings_core_playback_title );
        builder.customView( R.layout.custom_view_rewind , false );
        builder.cancelable( false );
        builder.positiveText( R.string.string_ok );

        builder.onPositive( new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick( MaterialDialog dialog , DialogAction which )
            {
                EmuDispatcher.enterPlayBackPreview( false );

                if( !dialogOpen )
                {
                    emulationPaused = false;
                }
            }

        } );

        builder.negativeText( R.string.string_cancel );
        builder.onNegative( new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick( MaterialDialog dialog , DialogAction which )
            {
                rewindTarget = 0;

                int waitCount = 0;

                while( rewindTarget != -1 )
                {
                    sleepMillis( 100 );
                    waitCount++;

                    if( waitCount >= 30 )
                    {
                        break;
                    }
                }

                EmuDispatcher.enterPlayBackPreview( false );

                if( !dialogOpen )
                {
                    emulationPaused = false;
                }
            }
        } );

        rewindDialog = builder.build();
        rewindDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        rewindDialog.getWindow().getAttributes().alpha = 0.7f;

        final TextView timeTextView =
                (TextView) rewindDialog.getCustomView().findViewById( R.id.tv_rewind_time );

        final SeekBar playBackSeekBar =
                (SeekBar) rewindDialog.getCustomView().findViewById( R.id.sb_rewind_seek_bar );

        playBackSeekBar.setMax( EmuDispatcher.getPlayBackStateNum() );
        playBackSeekBar.setProgress( playBackSeekBar.getMax() );
        playBackSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar , int progress , boolean fromTouch )
            {
                // For example, with 10 states, progress 7 gives jumpTime 3, and at a 30-frame
                // interval the label reads 30 × -1 / 60 × 3 = "-1.5sec". A jump of 0 leaves
                // rewindTarget unchanged.
                int jumpTime = ( seekBar.getMax() - progress );

                Log.d( logTag , "rewind time = " + jumpTime );

                if( jumpTime != 0 )
                {
                    rewindTarget = jumpTime;
                }

                float rewindSpeed = (float) rewindIntervalFrames * -1.0f
                        / 60.0f;

                final String strRewindTime =
                        String.valueOf( rewindSpeed * (float) jumpTime ) + "sec";
                timeTextView.setText( strRewindTime );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
            }
        } );

        // Pausing before the preview starts lets the loop's rewind check, which runs ahead of its
        // pause check, update the picture while the game is stopped.
        emulationPaused = true;

        EmuDispatcher.enterPlayBackPreview( true );

        rewindDialog.show();
    }

    /**
     * Reloads the cheat list from storage, clears all codes in the core, and sets each enabled
     * one. PSX takes each code whole; other consoles split multi-line codes on the system line
     * separator and set every line. Does nothing when cheats are disabled for the console.
     */
    private void applyCheats()
    {
        if( !cheatsEnabled )
        {
            return;
        }

        cheatList = new CheatManager(
                getApplicationContext() , romPath );
        cheatList.loadCheats( false );

        ArrayList<String> codes = cheatList.codes;
        ArrayList<Boolean> statuses = cheatList.enabled;

        // cheats reset
        EmuDispatcher.resetAllCheatCode();

        // return if chearcodes are not exist
        if( codes == null || statuses == null )
        {
            return;
        }

        for( int i = 0; i < codes.size(); i++ )
        {
            // apply enabled cheat only
            if( statuses.get( i ) )
            {
                if( platformInfo.isCurrentConsole( "PSX" ) )
                {
                    EmuDispatcher.setCheatCode( codes.get( i ) );
                }
                else
                {
                    // multiple col value to decompose
                    String lineSep = System.getProperty( "line.separator" );

                    String[] tokens = codes.get( i ).split( lineSep );

                    for( int j = 0; j < tokens.length; j++ )
                    {
                        EmuDispatcher.setCheatCode( tokens[j] );
                    }
                }
            }
        }
    }

    /**
     * Controller options dialog with checkboxes for turbo repeat of A (0) and B (1). It adds X
     * (12) and Y (13) when the console has them, and a player 2 checkbox when player selection
     * exists. The checkbox index therefore varies: index 2 is player select on consoles with
     * player selection but no X and Y, and the X button otherwise. Index 4 exists only with both.
     * OK resumes emulation.
     */
    private void showControllerDialog()
    {
        if( isFinishing() )
        {
            return;
        }

        dialogOpen = true;
        emulationPaused = true;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( getString( R.string.item_playing_menu_controller ) );

        builder.setPositiveButton( "OK" ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which )
                    {
                        dialogOpen = false;
                        emulationPaused = false;
                    }
                } );

        builder.setCancelable( false );

        String[] items;
        boolean[] flags;

        if( platformInfo.hasXYButtons() )
        {
            if( platformInfo.hasPlayerSelect() )
            {
                // 1 2 3 4
                if( platformInfo.isCurrentConsole( "PSX" ) )
                {
                    items = new String[] {
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_a_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_b_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_x_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_y_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_player_message ) };

                    boolean isPlayerTwo = touchInput.getPlayer() == 1 ? true : false;
                    flags = new boolean[5];
                    flags[0] = touchInput.isRepeatEnabled( 0 );
                    flags[1] = touchInput.isRepeatEnabled( 1 );
                    flags[2] = touchInput.isRepeatEnabled( 12 );
                    flags[3] = touchInput.isRepeatEnabled( 13 );
                    flags[4] = isPlayerTwo;
                }
                else
                {
                    items = new String[] {
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_a_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_b_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_x_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_y_button_repeat_message ) ,
                            getString(
                                    R.string.item_playing_menu_controller_checkbox_player_message ) };
                    boolean isPlayerTwo = touchInput.getPlayer() == 1 ? true : false;
                    flags = new boolean[5];
                    flags[0] = touchInput.isRepeatEnabled( 0 );
                    flags[1] = touchInput.isRepeatEnabled( 1 );
                    flags[2] = touchInput.isRepeatEnabled( 12 );
                    flags[3] = touchInput.isRepeatEnabled( 13 );
                    flags[4] = isPlayerTwo;
                }
            }
            else
            {
                // 1 2 3 4
                items = new String[] {
                        getString( R.string.item_playing_menu_controller_checkbox_a_button_repeat_message ) ,
                        getString( R.string.item_playing_menu_controller_checkbox_b_button_repeat_message ) ,
                        getString( R.string.item_playing_menu_controller_checkbox_x_button_repeat_message ) ,
                        getString( R.string.item_playing_menu_controller_checkbox_y_button_repeat_message ) };

                flags = new boolean[] {
                        touchInput.isRepeatEnabled( 0 ) ,
                        touchInput.isRepeatEnabled( 1 ) ,
                        touchInput.isRepeatEnabled( 12 ) ,
                        touchInput.isRepeatEnabled( 13 ) };
            }
        }
        else
        {
            if( platformInfo.hasPlayerSelect() )
            {
                // 1 2 3
                items = new String[] {
                        getString( R.string.item_playing_menu_controller_checkbox_a_button_repeat_message ) ,
                        getString( R.string.item_playing_menu_controller_checkbox_b_button_repeat_message ) ,
                        getString( R.string.item_playing_menu_controller_checkbox_player_message ) };

                boolean isPlayerTwo = touchInput.getPlayer() == 1 ? true : false;
                flags = new boolean[3];
                flags[0] = touchInput.isRepeatEnabled( 0 );
                flags[1] = touchInput.isRepeatEnabled( 1 );
                flags[2] = isPlayerTwo;
            }
            else
            {
                // 1 2
                items = new String[] {
                        getString( R.string.item_playing_menu_controller_checkbox_a_button_repeat_message ) ,
                        getString( R.string.item_playing_menu_controller_checkbox_b_button_repeat_message ) };

                flags = new boolean[] {
                        touchInput.isRepeatEnabled( 0 ) ,
                        touchInput.isRepeatEnabled( 1 ) };
            }
        }

        builder.setMultiChoiceItems(
                items , flags ,
                new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which , boolean isChecked )
                    {
                        switch( which )
                        {
                            case 0:
                                touchInput.setRepeatEnabled( 0 , isChecked );
                                break;
                            case 1:
                                touchInput.setRepeatEnabled( 1 , isChecked );
                                break;
                            case 2:
                                if( platformInfo.hasPlayerSelect() && !platformInfo.hasXYButtons() )
                                {
                                    touchInput.setPlayer( isChecked ? 1 : 0 );
                                }
                                else
                                {
                                    touchInput.setRepeatEnabled( 12 , isChecked );
                                }
                                break;
                            case 3:
                                touchInput.setRepeatEnabled( 13 , isChecked );
                                break;
                            case 4:
                                touchInput.setPlayer( isChecked ? 1 : 0 );
                                break;
                        }
                    }
                } );

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * NDS touch input dialog with ON at index 0 and OFF at index 1. Choosing an item applies it at
     * once, and OK resumes emulation.
     */
    private void showTouchInputDialog()
    {
        if( isFinishing() )
        {
            return;
        }

        dialogOpen = true;
        emulationPaused = true;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( R.string.item_playing_menu_touch_input_nds );

        builder.setPositiveButton( R.string.string_ok ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog , int which )
                    {
                        dialogOpen = false;
                        emulationPaused = false;
                    }
                } );

        builder.setCancelable( false );

        String[] items = new String[] { "ON" , "OFF" };

        // index ^ 1 swaps the order. Touch enabled gives index 1, so item 0 (ON) is checked;
        // disabled gives 0, so item 1 (OFF) is checked.
        int index = touchInput.isTouchInputEnabled() ? 1 : 0;

        builder.setSingleChoiceItems( items , index ^ 1 ,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog , int index )
                    {
                        if( index == 0 || index == 1 )
                        {
                            touchInput.setTouchInputEnabled( index == 0 ? true : false );
                        }
                    }
                } );

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Lists screen sizes and preselects the stored value for this console, or index 0 if none
     * matches. Tapping an entry previews it with setScreenSize(value, false). OK applies the last
     * tapped entry with true, while Cancel and back reload the layout to drop the preview. An
     * entry equal to the stored value is not applied again.
     */
    private void showScreenSizeDialog()
    {
        if( isFinishing() )
        {
            return;
        }

        dialogOpen = false;
        emulationPaused = false;

        final String[] entries =
                getResources().getStringArray(
                        R.array.list_entries_settings_layout_screen_size );

        final String[] values =
                getResources().getStringArray(
                        R.array.list_values_settings_layout_screen_size );

        final String current =
                prefs.getString( platformInfo.appendConsoleSuffix( "key_list_settings_layout_screen_size" ) ,
                        "normal" );
        final List<Integer> selection = new ArrayList<>();
        int currentIndex = 0;

        for( int i = 0; i < values.length; ++i )
        {
            if( current.equals( values[i] ) )
            {
                currentIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( R.string.settings_layout_screen_size_title );

        builder.setSingleChoiceItems(
                entries ,
                currentIndex ,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog , int index )
                    {
                        // selection keeps only the last tapped index, so OK acts on it. It is
                        // empty until something is tapped, so OK without a tap changes nothing.
                        selection.clear();
                        selection.add( index );

                        if( selection.isEmpty() )
                        {
                            return;
                        }

                        int selectedIndex = selection.get( 0 );

                        if( !current.equals( values[selectedIndex] ) )
                        {
                            String screenSizeValue = values[selectedIndex];

                            emuView.setScreenSize( screenSizeValue , false );
                        }
                    }
                } );

        builder.setPositiveButton(
                R.string.string_ok ,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog , int id )
                    {
                        if( selection.isEmpty() )
                        {
                            return;
                        }

                        int selectedIndex = selection.get( 0 );

                        if( !current.equals( values[selectedIndex] ) )
                        {
                            String screenSizeValue = values[selectedIndex];
                            emuView.setScreenSize( screenSizeValue , true );
                        }
                    }
                } );

        builder.setNegativeButton(
                R.string.string_cancel ,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog , int id )
                    {
                        emuView.reloadLayout();
                    }
                } );

        builder.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            public void onCancel( DialogInterface dialog )
            {
                emuView.reloadLayout();
            }
        } );

        currentDialog = builder.create();

        // background clear
        currentDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable( 0xa0ffffff ) );

        currentDialog.show();
    }

    /**
     * Height of the banner view, or 0 for the NOT_NEED and WARNING levels or when no banner
     * exists. onTouchEvent uses it to shift touches.
     */
    private int getBannerHeight()
    {
        AdStates.AdLevel level = gameData.getAdLevel();

        if( level == AdStates.AdLevel.NOT_NEED )
        {
            return 0;
        }
        if( level == AdStates.AdLevel.WARNING )
        {
            return 0;
        }

        if( bannerAd == null )
        {
            return 0;
        }

        return bannerAd.getAdView().getHeight();
    }

    /**
     * Creates the interstitial manager only for ad levels other than NOT_NEED and WARNING.
     * onActivityResult shows it after state and cheat actions.
     */
    private void initBannerAd()
    {
        AdStates.AdLevel level = gameData.getAdLevel();

        if( level == AdStates.AdLevel.NOT_NEED )
        {
            return;
        }
        if( level == AdStates.AdLevel.WARNING )
        {
            return;
        }

        // create interstitial
        interstitialAd = new InterstitialAdManager(
                this , getString( R.string.admob_interstitial_id ) , "SecondActivity" );
    }

    /* Determine the memory card paths */
    private String getMemoryCardPath( final String romPath , final int number )
    {
        // Builds both memory card paths from the PSX data prefix. Number 1 returns card 1 and any
        // other number returns card 2. The active slot setting disables cards with "none", so
        // "slot2" gives "none" and prefix + "2.mcr". Unknown settings behave like "all".
        String paths[] = new String[2];

        final String activeSlot = prefs.getString(
                "key_list_memory_card_active_slot_psx" , "all" );
        final String prefix = gameData.getDataPath(
                romPath , AdState.SaveKey.KEY_MCD_DATA , 0 );

        switch( activeSlot )
        {
            case "all":
                paths[0] = prefix + "1.mcr";
                paths[1] = prefix + "2.mcr";
                break;

            case "slot1":
                paths[0] = prefix + "1.mcr";
                paths[1] = "none";
                break;

            case "slot2":
                paths[0] = "none";
                paths[1] = prefix + "2.mcr";
                break;

            case "none":
                paths[0] = "none";
                paths[1] = "none";
                break;

            default:
                paths[0] = prefix + "1.mcr";
                paths[1] = prefix + "2.mcr";
                break;
        }

        if( number == 1 )
        {
            return paths[0];
        }
        else
        {
            return paths[1];
        }
    }

    /**
     * Plays the stored macro on the UI thread. Each step clears the current player's buttons, sets
     * the step's value, and reschedules itself after the macro interval. After the last step the
     * buttons are cleared and macroRunning is released. With no steps it shows a toast instead.
     */
    private void runMacro()
    {
        if( macroRunning )
        {
            return;
        }
        macroRunning = true;

        final ControllerProfileStore macroProvider =
                new ControllerProfileStore( this );
        macroProvider.load();
        final int macroNum = macroProvider.getButtonCount();
        if( macroNum <= 0 )
        {
            macroRunning = false;
            ToastCompat.makeText( this , getString( R.string.not_found_active_macro ) ,
                    Toast.LENGTH_SHORT ).show();
            return;
        }

        final int sleepTime = macroProvider.getInterval();

        Log.d( logTag , "Start Macro" );

        final Handler handler;
        handler = new Handler();
        handler.post( new Runnable()
        {
            int i = 0;

            @Override
            public void run()
            {
                if( i >= macroNum )
                {
                    Log.d( logTag , "End of Macro" );
                    macroRunning = false;
                    touchInput.clearButtons( touchInput.getPlayer() );
                    return;
                }
                int macroValue = macroProvider.getKeyCode( i );
                // -1 is a step naming no button of this console: it presses nothing
                if( macroValue == -1 )
                {
                    macroValue = 0;
                }
                touchInput.clearButtons( touchInput.getPlayer() );
                touchInput.setMacroButtons( touchInput.getPlayer() , macroValue );
                Log.d( logTag , "Player = " + touchInput.getPlayer() + ", Macro = " + macroValue );
                i++;
                handler.postDelayed( this , sleepTime );
            }
        } );
    }

    /**
     * Handler on the UI thread that holds the activity weakly, so queued messages do not keep a
     * destroyed activity alive. Message what 1 shows text and schedules what 2 four seconds later;
     * what 2 clears the board.
     */
    private static class MessageHandler extends Handler
    {
        private final WeakReference<SecondActivity> activityRef;

        MessageHandler( SecondActivity activity )
        {
            activityRef = new WeakReference<>( activity );
        }

        @Override
        public void handleMessage( Message msg )
        {
            SecondActivity activity = activityRef.get();
            if( activity == null )
            {
                return;
            }

            final String EMPTY_STRING = "";

            switch( msg.what )
            {
                case 1:
                    activity.showBoardText( (String) msg.obj );
                    activity.postDelayedMessage( 2 , 4000 );
                    break;

                case 2:
                    activity.showBoardText( EMPTY_STRING );
                    break;
            }
        }
    }
}
