/*
 * Runs a console emulator on Android: it picks a ROM with the document picker, builds a Nes core
 * from its bytes, and drives that core on a dedicated emulation thread, while a separate audio
 * thread streams the core's APU samples into an AudioTrack. The emulation thread renders each
 * frame into one of three ARGB buffers and publishes that buffer's index together with a sequence
 * number. A Choreographer callback on the UI thread copies the newest buffer into a 256x240 bitmap
 * once per vsync, and it also applies performance and diagnostic text that the worker leaves in
 * volatile fields. Touch buttons, the D-pad view, gamepad keys and analog sticks each keep their
 * own pressed state, and these are merged per player before they reach the core. Frame stepping,
 * rendering, reset and mode switches on the core all run under nesLock, and the audio feed loop
 * ends as soon as liveRunning turns false.
 */
package com.example.gbemu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Locale;

public final class NesMainActivity extends Activity implements InputManager.InputDeviceListener, DPadView.Listener {
    /**
     * Request code for the ROM document picker; onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int PICK=1001;
    /**
     * The three mode values double as indexes into the labels of the gamepad settings dialog and
     * as the value persisted under "gamepadMode", so their order must match those labels.
     */
    private static final int PAD_MODE_SINGLE = 0;
    private static final int PAD_MODE_TOUCH_P1_PAD_P2 = 1;
    private static final int PAD_MODE_DUAL_GAMEPAD = 2;
    /**
     * Number of emulated frames to skip before FPS and frame-time measurement begins, so startup
     * frames do not distort the first reported numbers.
     */
    private static final long PERF_WARMUP_FRAMES=90L;
    /**
     * Stick hysteresis thresholds. An axis must pass 0.55 to register as a direction, and it only
     * returns to neutral once it falls back inside 0.35. This keeps a stick resting near one
     * threshold from chattering between pressed and released.
     */
    private static final float STICK_PRESS=0.55f,STICK_RELEASE=0.35f;

    /**
     * nes is volatile because the emulation and audio threads read it to detect that a new ROM has
     * replaced their core. nesLock serializes frame stepping, rendering and mode changes between
     * those threads and the UI thread.
     */
    private volatile Nes nes; private final Object nesLock=new Object(); private Bitmap bitmap; private ImageView screen; private TextView status,gamepadStatus,inputStatus,perfStatus,versionText,volumePercent;
    private SeekBar volumeSeek;
    private View rootView,headerPanel,mainDeck,screenFrame,gamepadPanel,utilityStatusPanel,rightStatusPanel,controllerPanel,bottomActions,coverCard,aBtn,bBtn,startBtn,selectBtn,footerPanel,exitFullscreen;
    private TextView coverTitle,coverMeta,coverSource;
    private ImageView coverImage;
    private NesCoverArtManager coverArtManager;
    private String activeCoverCrc;
    private NesCoverArtManager.Metadata currentCoverMeta;
    private DPadView dpad; private Button run;
    private boolean fullscreenMode=false;
    /**
     * touchDown holds the on-screen controls, which only ever drive player 0. gamepadDown holds
     * physical pad state per player, and inputDown holds the merged state last sent to the core.
     * The index of every array is a NesBus button constant from 0 to 7.
     */
    private final boolean[] touchDown=new boolean[8]; private final boolean[][] gamepadDown=new boolean[][]{new boolean[8],new boolean[8]}; private final boolean[][] inputDown=new boolean[][]{new boolean[8],new boolean[8]};
    private InputManager inputManager; private int gamepadMode=PAD_MODE_SINGLE;
    /**
     * liveRunning is the stop flag polled by both worker loops. gameStarted only chooses between
     * the START GAME and RESUME labels.
     */
    private Thread emuThread; private volatile boolean liveRunning,gameStarted;
    /**
     * The audio counters are written by the audio thread and read on the UI thread for the
     * diagnostics text.
     */
    private volatile AudioTrack audioTrack; private Thread audioThread; private volatile boolean audioRunning; private volatile long audioUnderruns,audioSamplesPlayed,audioStarveEvents;
    /**
     * Triple buffer of 256x240 ARGB frames. The emulation thread writes into a buffer that is
     * neither the published one nor the one the UI is copying, so a frame being read is never
     * overwritten by the next one.
     */
    private final int[][] presentBuffers=new int[][]{new int[256*240],new int[256*240],new int[256*240]};
    /**
     * publishedFrameSequence increases once per published frame. The vsync callback compares it
     * with displayedFrameSequence to skip the bitmap upload when nothing new has arrived, and
     * uiReadingBufferIndex is -1 whenever the UI is not copying a buffer.
     */
    private volatile int publishedBufferIndex=0,uiReadingBufferIndex=-1; private volatile long publishedFrameSequence=0L; private long displayedFrameSequence=-1L; private volatile long presentedFramesTotal=0L;
    private volatile boolean uiCallbacksAlive=true;
    /**
     * Per-player stick direction on each axis: -1 for left or up, 0 for neutral, 1 for right or
     * down. hysteresisDirection needs it to know which threshold applies.
     */
    private final TextView[] gamepadSlots=new TextView[4]; private final int[] stickXState=new int[2],stickYState=new int[2];

    /**
     * Loads the saved gamepad mode and falls back to single player if the stored value lies
     * outside 0..2. It then binds the views, starts listening for device hot-plug, and posts the
     * first vsync callback, which keeps re-posting itself from then on.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); coverArtManager=new NesCoverArtManager(this); gamepadMode=getSharedPreferences("nes_city",MODE_PRIVATE).getInt("gamepadMode",PAD_MODE_SINGLE); if(gamepadMode<PAD_MODE_SINGLE||gamepadMode>PAD_MODE_DUAL_GAMEPAD)gamepadMode=PAD_MODE_SINGLE; bindUi(); inputManager=(InputManager)getSystemService(INPUT_SERVICE); if(inputManager!=null)inputManager.registerInputDeviceListener(this,null); refreshGamepadStatus(); refreshInputStatus(); Choreographer.getInstance().postFrameCallback(displayFrameCallback); }

    /**
     * Inflates the layout and rewires every view field and listener. onConfigurationChanged calls
     * it again, so the end of the method restores the performance text, cover card, screen image,
     * status and fullscreen state from fields that survive the rebind.
     */
    private void bindUi(){
        setContentView(R.layout.activity_nes);
        // Cleared so the next frame presentation creates a fresh bitmap and attaches it to the
        // newly inflated ImageView.
        bitmap = null;
        rootView=findViewById(R.id.nesRoot);
        applySafeInsets(rootView);
        headerPanel=findViewById(R.id.nesHeaderPanel);
        mainDeck=findViewById(R.id.nesMainDeck);
        screenFrame=findViewById(R.id.nesScreenFrame);
        gamepadPanel=findViewById(R.id.nesGamepadPanel);
        utilityStatusPanel=findViewById(R.id.nesUtilityStatusPanel);
        rightStatusPanel=findViewById(R.id.nesRightStatusPanel);
        controllerPanel=findViewById(R.id.nesControllerPanel);
        bottomActions=findViewById(R.id.nesBottomActions);
        footerPanel=findViewById(R.id.nesFooter);
        exitFullscreen=findViewById(R.id.nesExitFullscreen);
        status=findViewById(R.id.nesStatus);
        screen=findViewById(R.id.nesScreen);
        if(screen!=null){
            screen.setAdjustViewBounds(false);
            screen.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        gamepadStatus=findViewById(R.id.nesGamepadStatus);
        inputStatus=findViewById(R.id.nesInputStatus);
        perfStatus=findViewById(R.id.nesPerfStatus);
        versionText=findViewById(R.id.nesVersionText);
        if(versionText!=null)versionText.setText("v"+getAppVersionName());
        volumeSeek=findViewById(R.id.nesVolumeSeek);
        volumePercent=findViewById(R.id.nesVolumePercent);
        gamepadSlots[0]=findViewById(R.id.nesGamepad1);
        gamepadSlots[1]=findViewById(R.id.nesGamepad2);
        gamepadSlots[2]=findViewById(R.id.nesGamepad3);
        gamepadSlots[3]=findViewById(R.id.nesGamepad4);
        coverCard=findViewById(R.id.nesCoverCard);
        coverImage=findViewById(R.id.nesCoverImage);
        coverTitle=findViewById(R.id.nesCoverTitle);
        coverMeta=findViewById(R.id.nesCoverMeta);
        coverSource=findViewById(R.id.nesCoverSource);
        dpad=findViewById(R.id.nesDpad);
        aBtn=findViewById(R.id.nesA); bBtn=findViewById(R.id.nesB); startBtn=findViewById(R.id.nesStart); selectBtn=findViewById(R.id.nesSelect);
        Button openButton=findViewById(R.id.nesOpen), reset=findViewById(R.id.nesReset), copy=findViewById(R.id.nesCopyLog), options=findViewById(R.id.nesOptions), netplay=findViewById(R.id.nesNetplay), info=findViewById(R.id.nesInfo), full=findViewById(R.id.nesFullscreen); run=findViewById(R.id.nesRun);
        dpad.setListener(this); bindControl(aBtn,NesBus.BTN_A,"A"); bindControl(bBtn,NesBus.BTN_B,"B"); bindControl(startBtn,NesBus.BTN_START,"START"); bindControl(selectBtn,NesBus.BTN_SELECT,"SELECT");
        // Touch controls stay disabled until a core exists; bindControl's listener ignores touches
        // while its view is disabled.
        setControlsEnabled(nes!=null);
        openButton.setOnClickListener(v->openRomPicker());
        // A single button toggles between pausing and resuming, and it does nothing before a ROM
        // is loaded.
        run.setOnClickListener(v->{ if(nes==null)return; if(liveRunning)stopLiveEmulation(); else startLiveEmulation(); });
        reset.setOnClickListener(v->{
            // Stopping first ensures the emulation thread is no longer stepping the core when
            // reset runs. Releasing inputs keeps a held button from carrying over into the
            // restarted game.
            stopLiveEmulation();
            releaseAllInputs();
            Nes n=nes;
            if(n!=null){
                // The reset returns the core to trace mode and normal performance mode, which is
                // the same state a paused game is left in, and redraws the screen from the freshly
                // reset core.
                synchronized(nesLock){ n.setPerformanceMode(false); n.reset(); n.ppu.setTraceEnabled(true); refreshScreenLocked(n); }
                gameStarted=false;
                resetPerformanceDisplay();
                updateRunButton();
                status.setText("Reset complete. START GAME starts from the beginning.");
            }
        });
        copy.setOnClickListener(v->{
            String log=currentDiagnostics();
            ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("NES CITY Emulator Log",log));
            Toast.makeText(this,"Log copied",Toast.LENGTH_SHORT).show();
        });
        options.setOnClickListener(v->showOptionsDialog());
        netplay.setOnClickListener(v->Toast.makeText(this,"Netplay is prepared in the UI and will be connected to the network core later.",Toast.LENGTH_LONG).show());
        info.setOnClickListener(v->showInfoDialog());
        full.setOnClickListener(v->toggleFullscreen());
        if(exitFullscreen!=null)exitFullscreen.setOnClickListener(v->{ fullscreenMode=false; applyFullscreenUiState(false); applyFullscreen(false); });
        bindStatePlaceholders();
        bindVolume();
        refreshGamepadStatus(); refreshInputStatus(); updateRunButton();
        if(latestPerfText!=null)perfStatus.setText(latestPerfText);
        if(currentCoverMeta!=null)showCover(currentCoverMeta); else showEmptyLibrary();
        Nes n=nes;
        // After a rebind the current frame is redrawn straight away, so the new ImageView is not
        // blank until the next published frame.
        if(n!=null){ synchronized(nesLock){ refreshScreenLocked(n); } status.setText((currentRomName==null?"ROM loaded":currentRomName)+(liveRunning?" · running":" · ready")); }
        applyFullscreenUiState(fullscreenMode);
        if(fullscreenMode)applyFullscreen(true);
    }

    private void openRomPicker(){ stopLiveEmulation(); releaseAllInputs(); Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/octet-stream"); i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/octet-stream","application/zip","*/*"}); startActivityForResult(i,PICK); }

    private String currentRomName;

    private void bindStatePlaceholders(){
        int[] loads={R.id.nesLoad1,R.id.nesLoad2,R.id.nesLoad3,R.id.nesLoad4};
        int[] saves={R.id.nesSave1,R.id.nesSave2,R.id.nesSave3,R.id.nesSave4};
        for(int i=0;i<4;i++){
            final int slot=i+1;
            View load=findViewById(loads[i]);
            View save=findViewById(saves[i]);
            if(load!=null)load.setOnClickListener(v->Toast.makeText(this,"Load State slot "+slot+": NES save-state core will be added later.",Toast.LENGTH_SHORT).show());
            if(save!=null)save.setOnClickListener(v->Toast.makeText(this,"Save State slot "+slot+": NES save-state core will be added later.",Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Maps the device's music-stream volume onto a 0..100 seek bar. With a maximum of 15 and a
     * current volume of 7, the bar starts at round(46.67) = 47 %. Moving it to 50 sets
     * round(15*50/100f) = round(7.5) = 8. The max of at least 1 guards the division.
     */
    private void bindVolume(){
        if(volumeSeek==null)return;
        AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
        final int max=Math.max(1,am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int cur=am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int pct=Math.round(cur*100f/max);
        volumeSeek.setProgress(pct);
        if(volumePercent!=null)volumePercent.setText(pct+"%");
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar sb,int progress,boolean fromUser){
                if(volumePercent!=null)volumePercent.setText(progress+"%");
                // Only changes made by the user write the system volume; programmatic progress
                // updates just refresh the percentage label.
                if(fromUser){
                    int v=Math.round(max*progress/100f);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,v,0);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb){}
            @Override public void onStopTrackingTouch(SeekBar sb){}
        });
    }

    /**
     * Returns an empty string when the version is missing or the package lookup fails, so callers
     * can always concatenate the result.
     */
    private String getAppVersionName(){
        try{
            PackageInfo info=getPackageManager().getPackageInfo(getPackageName(),0);
            return info.versionName!=null?info.versionName:"";
        }catch(PackageManager.NameNotFoundException e){
            return "";
        }
    }

    private void showOptionsDialog(){
        final String[] items=new String[]{"Graphic Filters","Frameskip","Gamepad Settings","Paths"};
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Options")
                .setItems(items,(d,which)->{
                    // Only the third entry opens a real dialog; every other entry just shows a
                    // toast that names the entry.
                    if(which==2)showGamepadSettingsDialog();
                    else Toast.makeText(this,items[which]+" settings will be added here.",Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Close",null)
                .create();
        dialog.show();
    }

    private void showGamepadSettingsDialog(){
        final String[] labels=new String[]{
                "Single Player · Touch/Gamepads → P1",
                "Local 2P · Touch=P1 · Gamepad 1=P2",
                "Local 2P · Gamepad 1=P1 · Gamepad 2=P2"
        };
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Gamepad Settings")
                .setSingleChoiceItems(labels,gamepadMode,(d,which)->{
                    // Buttons are released before the mapping changes. Otherwise a pad button held
                    // under the old mapping could stay latched on a player that no longer receives
                    // its release.
                    releaseAllInputs();
                    gamepadMode=which;
                    // apply() writes the preference asynchronously, and onCreate reads it back on
                    // the next launch.
                    getSharedPreferences("nes_city",MODE_PRIVATE).edit().putInt("gamepadMode",which).apply();
                    refreshGamepadStatus();
                    refreshInputStatus();
                    Toast.makeText(this,labels[which],Toast.LENGTH_SHORT).show();
                    d.dismiss();
                })
                .setNegativeButton("Close",null)
                .create();
        dialog.show();
    }

    private void showInfoDialog(){
        String text="NES CITY Emulator\n© Sample Developer\nhttps://emulator.example\n\nOur target is perfect emulation.";
        SpannableString msg=new SpannableString(text);
        // Locates the link inside the message text so that a URLSpan can cover exactly those
        // characters.
        int start=text.indexOf("https://emulator.example");
        msg.setSpan(new URLSpan("https://emulator.example"),start,start+"https://emulator.example".length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("NES CITY Emulator v"+getAppVersionName())
                .setMessage(msg)
                .setPositiveButton("OK",null)
                .create();
        // The message TextView only exists after the dialog has been shown, so the link movement
        // method that makes the span clickable is attached in the show listener.
        dialog.setOnShowListener(d->{
            TextView messageView=dialog.findViewById(android.R.id.message);
            if(messageView!=null)messageView.setMovementMethod(LinkMovementMethod.getInstance());
        });
        dialog.show();
    }

    private void toggleFullscreen(){
        fullscreenMode=!fullscreenMode;
        applyFullscreenUiState(fullscreenMode);
        applyFullscreen(fullscreenMode);
    }

    /**
     * Sets panel visibility for both modes. In the shown code only the exit-fullscreen button
     * actually depends on the flag; every other panel gets a fixed visibility.
     */
    private void applyFullscreenUiState(boolean fullscreen){
        setVisible(headerPanel,true);
        setVisible(coverCard,true);
        setVisible(gamepadPanel,true);
        setVisible(utilityStatusPanel,true);
        setVisible(rightStatusPanel,false);
        setVisible(perfStatus,true);
        setVisible(bottomActions,true);
        setVisible(footerPanel,false);
        setVisible(exitFullscreen,fullscreen);

        setVisible(mainDeck,true);
        setVisible(screenFrame,true);
        setVisible(controllerPanel,true);
    }

    private static void setVisible(View v,boolean visible){ if(v!=null)v.setVisibility(visible?View.VISIBLE:View.GONE); }

    /**
     * In fullscreen the back key only leaves fullscreen, and a second press then closes the
     * activity as usual.
     */
    @Override public void onBackPressed(){
        if(fullscreenMode){
            fullscreenMode=false;
            applyFullscreenUiState(false);
            applyFullscreen(false);
            return;
        }
        super.onBackPressed();
    }

    private void applyFullscreen(boolean on){
        // Der so genannte Fullscreen blendet in beiden Fällen die Android-Systemleisten aus.
        // Sticky-Immersive versteckt sie nur temporär; situativ wird das Overlay erneut angezeigt.
        View decor=getWindow().getDecorView();
        // From API 30 the insets controller hides the status and navigation bars and lets a swipe
        // reveal them for a while. The legacy layout flags are still set so that content is laid
        // out behind the bars.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            android.view.WindowInsetsController controller=getWindow().getInsetsController();
            if(controller!=null){
                int statusAndNavigation=android.view.WindowInsets.Type.statusBars()|android.view.WindowInsets.Type.navigationBars();
                if(on){
                    controller.hide(statusAndNavigation);
                    controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }else controller.show(statusAndNavigation);
            }
            decor.setSystemUiVisibility(on? android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE|android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0);
        }else{
            // Before API 30 the same effect needs the deprecated system UI flags, and
            // IMMERSIVE_STICKY is what lets the bars hide again after a swipe.
            int sticky=android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            @SuppressWarnings("deprecation")
            int visibility = on ? sticky : 0;
            decor.setSystemUiVisibility(visibility);
        }
        // Requesting insets again makes applySafeInsets recompute the root padding for the new
        // mode. The delayed second request runs the listener once more after the bar visibility
        // change has been applied.
        if(rootView!=null){
            rootView.requestApplyInsets();
            rootView.postDelayed(()->{ if(rootView!=null)rootView.requestApplyInsets(); },120L);
        }
        if(screen!=null){
            screen.setScaleType(ImageView.ScaleType.FIT_XY);
            screen.requestLayout();
            screen.invalidate();
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 4 dp gives (int)(11.0
     * + 0.5) = 11 px.
     */
    private int dp(float value){
        return (int)(value*getResources().getDisplayMetrics().density+0.5f);
    }

    /**
     * Pads the root by the system bar insets plus a small margin so that controls are not drawn
     * under the bars. In fullscreen the insets are ignored and only a 2 dp margin remains, against
     * 4 dp otherwise. The listener returns the insets unchanged, so children still receive them.
     */
    private void applySafeInsets(View root){
        if(root==null)return;
        root.setOnApplyWindowInsetsListener((v,insets)->{
            int left=0,top=0,right=0,bottom=0;
            if(!fullscreenMode){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                    android.graphics.Insets systemBars=insets.getInsets(android.view.WindowInsets.Type.systemBars());
                    left=systemBars.left; top=systemBars.top; right=systemBars.right; bottom=systemBars.bottom;
                }else{
                    left=insets.getSystemWindowInsetLeft();
                    top=insets.getSystemWindowInsetTop();
                    right=insets.getSystemWindowInsetRight();
                    bottom=insets.getSystemWindowInsetBottom();
                }
            }
            int margin=dp(fullscreenMode?2:4);
            v.setPadding(left+margin,top+margin,right+margin,bottom+margin);
            return insets;
        });
        root.requestApplyInsets();
    }

    /**
     * When the activity handles configuration changes itself, the layout is re-inflated here, for
     * example to pick a resource set for the new orientation. All emulator state lives in fields
     * and survives the rebind.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        bindUi();
    }

    /**
     * Handles press and release through raw touch events, so a button can be held down. Every
     * action returns true, which keeps the view receiving the rest of the gesture. CANCEL counts
     * as a release, so a gesture stolen by a parent does not leave the button stuck.
     */
    private void bindControl(View v,int button,String label){ v.setOnTouchListener((view,event)->{ if(!view.isEnabled())return false; int action=event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){ view.setPressed(true); setSourceInput(touchDown,button,true,label); return true; } if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){ view.setPressed(false); setSourceInput(touchDown,button,false,label); view.performClick(); return true; } return true; }); }
    /**
     * The D-pad reports all four directions at once. setSourceInput ignores the ones that did not
     * change, so only real transitions reach the core.
     */
    @Override public void onDPadChanged(boolean up,boolean down,boolean left,boolean right){ setSourceInput(touchDown,NesBus.BTN_UP,up,"UP"); setSourceInput(touchDown,NesBus.BTN_DOWN,down,"DOWN"); setSourceInput(touchDown,NesBus.BTN_LEFT,left,"LEFT"); setSourceInput(touchDown,NesBus.BTN_RIGHT,right,"RIGHT"); }

    /**
     * Records a touch-control change and pushes the merged result for player 0. Indexes outside
     * 0..7 and repeated reports of the same state are ignored, so the status text is only
     * refreshed on an actual change.
     */
    private void setSourceInput(boolean[] arr,int b,boolean pressed,String label){
        if(b<0||b>=8||arr!=touchDown||arr[b]==pressed)return;
        arr[b]=pressed;
        recomputePlayerButton(0,b);

        refreshInputStatus();
    }

    /**
     * Gamepad counterpart of setSourceInput for players 0 and 1. A state that has not changed is
     * dropped, so stick updates that re-send the same direction are cheap.
     */
    private void setGamepadInput(int player,int b,boolean pressed,String label){
        if(player<0||player>1||b<0||b>=8||gamepadDown[player][b]==pressed)return;
        gamepadDown[player][b]=pressed;
        recomputePlayerButton(player,b);

        refreshInputStatus();
    }

    /**
     * The core only sees the OR of touch and gamepad state, and only when that OR flips. For
     * example, if touch A and pad A are both held and touch A is released, pad A keeps the merged
     * state true and no call is made. Touch only contributes to player 0.
     */
    private void recomputePlayerButton(int player,int b){
        boolean pressed=gamepadDown[player][b]||(player==0&&touchDown[b]);
        if(inputDown[player][b]==pressed)return;
        inputDown[player][b]=pressed;
        Nes n=nes;
        if(n!=null)n.setButton(player,b,pressed);
    }

    private void setControlsEnabled(boolean e){ dpad.setEnabled(e); aBtn.setEnabled(e); bBtn.setEnabled(e); startBtn.setEnabled(e); selectBtn.setEnabled(e); }

    /**
     * Clears the core's buttons and every per-source and merged array, so after a pause, reset or
     * new ROM no source starts with a stale press. It also resets the stick state, so the next
     * stick movement is compared against neutral.
     */
    private void releaseAllInputs(){ Nes n=nes; if(n!=null)n.releaseButtons(); for(int b=0;b<8;b++){ touchDown[b]=false; for(int p=0;p<2;p++){ gamepadDown[p][b]=false; inputDown[p][b]=false; } } stickXState[0]=stickXState[1]=0; stickYState[0]=stickYState[1]=0; View[] views=new View[]{aBtn,bBtn,startBtn,selectBtn}; for(View v:views)if(v!=null)v.setPressed(false); refreshInputStatus(); }

    private String playerInputText(int player){
        // The label order must follow the NesBus button indexes, because position i is printed
        // whenever inputDown[player][i] is set.
        StringBuilder t=new StringBuilder(); String[] n=new String[]{"A","B","SEL","START","↑","↓","←","→"};
        for(int i=0;i<8;i++)if(inputDown[player][i]){ if(t.length()>0)t.append('+'); t.append(n[i]); }
        return t.length()==0?"—":t.toString();
    }

    /**
     * Player 2 is shown only in the two-player modes.
     */
    private void refreshInputStatus(){ if(inputStatus==null)return; if(gamepadMode==PAD_MODE_SINGLE){ inputStatus.setText("P1: "+playerInputText(0)); } else { inputStatus.setText("P1: "+playerInputText(0)+"  P2: "+playerInputText(1)); } }

    /**
     * Switches the core into fast mode without tracing and empties the APU sample queue before
     * audio starts, so playback begins with fresh samples instead of leftovers. The worker loop
     * keeps running only while liveRunning is set, the same core is still loaded and the thread
     * has not been interrupted.
     */
    private void startLiveEmulation(){
        Nes n=nes; if(n==null||liveRunning)return;
        liveRunning=true; gameStarted=true; updateRunButton();
        synchronized(nesLock){ n.ppu.setTraceEnabled(false); n.setPerformanceMode(true); n.apu.clearSamples(); }
        startAudioOutput(n);
        emuThread=new Thread(()->{
            try{ android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY); }catch(Throwable ignored){}
            double targetFps=n.targetFps();
            // Nanoseconds per emulated frame. If targetFps returns 60.0, this is (long)(1e9 / 60)
            // = 16,666,666 ns.
            long frameNs=(long)(1_000_000_000.0/targetFps);
            long emulatedDisplayFrames=0L;
            boolean measurementStarted=false;
            long measureStart=System.nanoTime();
            long measureFrames=0L,measurePresented=presentedFramesTotal;
            long next=measureStart;
            long lastFrameStartNs=0L;
            long frameIntervalTotalNs=0L,maxFrameIntervalNs=0L,frameIntervalCount=0L,slowFrames=0L;
            while(liveRunning&&nes==n&&!Thread.currentThread().isInterrupted()){
                long frameStartNs=System.nanoTime();
                // Frame intervals are only accumulated after warm-up. An interval counts as slow
                // when it exceeds the frame budget by more than 1 ms, for example more than
                // 17,666,666 ns at 60 fps.
                if(measurementStarted&&lastFrameStartNs!=0L){
                    long delta=frameStartNs-lastFrameStartNs;
                    frameIntervalTotalNs+=delta; frameIntervalCount++;
                    if(delta>maxFrameIntervalNs)maxFrameIntervalNs=delta;
                    if(delta>frameNs+1_000_000L)slowFrames++;
                }
                if(measurementStarted)lastFrameStartNs=frameStartNs;

                boolean halted=false;
                String diagToPublish=null;
                synchronized(nesLock){
                    // Steps exactly one frame. The second argument is passed straight through to
                    // the core, and its meaning is defined there.
                    n.runFrames(1,100000);
                    halted=n.cpu.halted;
                    emulatedDisplayFrames++;
                    if(measurementStarted)measureFrames++;
                    int[] pixels=n.ppu.renderFrameArgb();
                    // The frame is copied into a buffer that the UI is not reading, and the index
                    // and sequence are published only after the copy has finished, so the vsync
                    // callback never picks up a half-written frame.
                    int buf=choosePublishBuffer();
                    System.arraycopy(pixels,0,presentBuffers[buf],0,presentBuffers[buf].length);
                    publishedBufferIndex=buf; publishedFrameSequence++;
                    // Diagnostics are gathered while still holding the lock, so they describe the
                    // halted core state.
                    if(halted)diagToPublish=n.diagnostics();
                }
                {
                    long now=System.nanoTime();
                    // Once 90 frames have been emulated, all counters and the pacing target
                    // restart from now, so the first measured second starts clean.
                    if(!measurementStarted&&emulatedDisplayFrames>=PERF_WARMUP_FRAMES){
                        measurementStarted=true;
                        measureStart=now;
                        measureFrames=0L;
                        measurePresented=presentedFramesTotal;
                        lastFrameStartNs=0L;
                        slowFrames=0L; frameIntervalCount=0L; maxFrameIntervalNs=0L; frameIntervalTotalNs=0L;
                        next=now;
                    }
                    long dt=now-measureStart;
                    // Publishes statistics about once a second. For example, 59 frames in 1.0 s
                    // against a 60 fps target gives FPS 59.0 and speed 98.3 %. The display FPS
                    // comes from how far presentedFramesTotal advanced during the same window.
                    if(measurementStarted&&dt>=1_000_000_000L){
                        double sec=dt/1_000_000_000.0;
                        lastMeasuredFps=measureFrames/sec;
                        long presentedNow=presentedFramesTotal;
                        lastMeasuredDisplayFps=(presentedNow-measurePresented)/sec; measurePresented=presentedNow;
                        lastMeasuredSpeed=lastMeasuredFps/targetFps*100.0;
                        lastMeasuredFrameMs=frameIntervalCount==0L?0.0:(frameIntervalTotalNs/(double)frameIntervalCount)/1_000_000.0;
                        lastMeasuredMaxFrameMs=maxFrameIntervalNs/1_000_000.0;
                        lastMeasuredSlowFrames=slowFrames;
                        measureFrames=0L; measureStart=now; frameIntervalTotalNs=0L; maxFrameIntervalNs=0L; frameIntervalCount=0L; slowFrames=0L;
                        latestPerfText=performanceText();
                    }
                }
                if(diagToPublish!=null)latestDiagText=diagToPublish;
                // A halted CPU ends the loop and clears liveRunning, which also ends the audio
                // feed loop.
                if(halted){ liveRunning=false; break; }
                // Längere Wartezeiten schlafen per parkNanos, nur die letzte Strecke wird busy-gewartet.
                next += frameNs;
                // Pacing: if the deadline has already passed, the schedule jumps to now. Otherwise
                // a wait longer than 0.65 ms parks for all but the last 0.32 ms and spins for the
                // rest. For example, a 10 ms wait parks for 9.68 ms and then spins about 0.32 ms.
                long now=System.nanoTime();
                if(now>next){
                    next=now; // Rückstand verwerfen statt aufholen
                }else{
                    long sleep=next-now;
                    if(sleep>650_000L)java.util.concurrent.locks.LockSupport.parkNanos(sleep-320_000L);
                    while(liveRunning&&!Thread.currentThread().isInterrupted()&&System.nanoTime()<next);
                }
            }
            // Skipped if another ROM was loaded in the meantime, so the old core's halt does not
            // overwrite the new status. The halt diagnostics count as applied, so the next vsync
            // does not replace the halt message with the running text.
            runOnUiThread(()->{
                // A newer core from a later ROM load wins, so a stale halt from the old core is
                // ignored here.
                if(nes!=n)return;
                updateRunButton();
                if(n.cpu.halted){ appliedDiagText=latestDiagText; status.setText(currentDiagnostics()+"\n\nEmulation stopped: CPU HALT."); }
            });
        },"NES-CITY-Live");
        emuThread.start();
    }

    /**
     * Stops both workers by clearing their flags and interrupting them, without waiting for them
     * to exit. The core then returns to trace mode and normal performance mode under the lock, and
     * the status shows the current diagnostics.
     */
    private void stopLiveEmulation(){ liveRunning=false; stopAudioOutput(); Thread t=emuThread; if(t!=null)t.interrupt(); emuThread=null; updateRunButton();
        Nes n=nes; if(n!=null){ synchronized(nesLock){ n.ppu.setTraceEnabled(true); n.setPerformanceMode(false); } status.setText(currentDiagnostics()+"\n\nPaused. RESUME continues the game."); }
    }

    private void updateRunButton(){ if(run==null)return; if(liveRunning)run.setText("PAUSE"); else if(gameStarted)run.setText("RESUME"); else run.setText("START GAME"); }

    /**
     * Builds the one-line summary from the last measured values. The audio field reports only
     * whether the audio thread flag is set; 44.1 kHz is the rate startAudioOutput uses.
     */
    private String performanceText(){
        Nes n=nes;
        String system=n==null?"—":(n.isPal()?"PAL":"NTSC");
        return String.format(Locale.getDefault(),
                "%s | FPS: %.1f | Speed: %.1f %% | Display: %.1f FPS | Frame: %.2f/%.2f ms | Drops: %d | Audio: %s",
                system,lastMeasuredFps,lastMeasuredSpeed,lastMeasuredDisplayFps,lastMeasuredFrameMs,lastMeasuredMaxFrameMs,lastMeasuredSlowFrames,audioRunning?"44.1 kHz":"Paused");
    }

    /**
     * Written by the emulation thread once per measurement window and read on the UI thread, hence
     * volatile.
     */
    private volatile double lastMeasuredFps=0.0,lastMeasuredSpeed=0.0,lastMeasuredFrameMs=0.0,lastMeasuredMaxFrameMs=0.0,lastMeasuredDisplayFps=0.0;
    private volatile long lastMeasuredSlowFrames=0L;
    private volatile String latestPerfText,latestDiagText;
    /**
     * UI-thread copies of the last text actually shown, so applyVsyncPresentation only calls
     * setText when the worker has produced something new.
     */
    private String appliedPerfText,appliedDiagText;

    /**
     * Clears every statistic and diagnostic, so a new ROM or a reset does not show figures from
     * the previous run.
     */
    private void resetPerformanceDisplay(){ lastMeasuredFps=0.0; lastMeasuredSpeed=0.0; lastMeasuredFrameMs=0.0; lastMeasuredMaxFrameMs=0.0; lastMeasuredDisplayFps=0.0; lastMeasuredSlowFrames=0L; latestPerfText=null; appliedPerfText=null; latestDiagText=null; appliedDiagText=null; audioUnderruns=0L; audioSamplesPlayed=0L; audioStarveEvents=0L; if(perfStatus!=null)perfStatus.setText("FPS: — | Speed: — | Display: — | Frame: — | Audio: —"); }

    /**
     * Returns the lowest index that is neither published nor being read. For example, with
     * published 0 and reading 1 it returns 2; with published 0 and no reader it returns 1.
     */
    private int choosePublishBuffer(){
        int pub=publishedBufferIndex; int reading=uiReadingBufferIndex;
        for(int i=0;i<3;i++) if(i!=pub&&i!=reading)return i;
        return (pub+1)%3;
    }

    // Überträgt pro Display-VSync das zuletzt veröffentlichte Bild auf den Bildschirm.
    private final Choreographer.FrameCallback displayFrameCallback=new Choreographer.FrameCallback(){
        // Re-posts itself every vsync until uiCallbacksAlive is cleared in onDestroy, so
        // presentation runs for the whole lifetime of the activity.
        @Override public void doFrame(long frameTimeNanos){
            if(!uiCallbacksAlive)return;
            applyVsyncPresentation();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    /**
     * Runs on the UI thread. It uploads the newest frame only when its sequence has changed,
     * marking the buffer as being read so the emulation thread picks another one. It then applies
     * any new performance or halt-diagnostic text.
     */
    private void applyVsyncPresentation(){
        long seq=publishedFrameSequence;
        if(seq!=displayedFrameSequence){
            int idx=publishedBufferIndex;
            uiReadingBufferIndex=idx;
            try{
                // The bitmap is created lazily because bindUi clears it and refreshScreenLocked
                // may not have run yet for the new views.
                if(bitmap==null){
                    bitmap=Bitmap.createBitmap(256,240,Bitmap.Config.ARGB_8888);
                    screen.setImageBitmap(bitmap);
                }
                bitmap.setPixels(presentBuffers[idx],0,256,0,0,256,240);
                screen.invalidate();
                displayedFrameSequence=seq;
                presentedFramesTotal++;
            }finally{
                uiReadingBufferIndex=-1;
            }
        }
        String pt=latestPerfText;
        if(pt!=null&&!pt.equals(appliedPerfText)&&perfStatus!=null){
            perfStatus.setText(pt);
            appliedPerfText=pt;
        }
        String diag=latestDiagText;
        // Only halt diagnostics set latestDiagText, so this branch fires once per new halt report
        // and is then suppressed by appliedDiagText.
        if(diag!=null&&!diag.equals(appliedDiagText)){
            StringBuilder sb=new StringBuilder();
            sb.append(diag).append("\n\n");
            sb.append("Game running – Touch/Gamepad active; Performance Mode 0.50 (banked CHR + nametable snapshots, automatic PAL/NTSC, Frameskip OFF, Mapper 0/1/2/3/4/7/9/10/11/34/37/66/71).\n");
            sb.append(performanceText());
            status.setText(sb.toString());
            appliedDiagText=diag;
        }
    }

    /**
     * Any previous audio thread is stopped first, so at most one feed loop writes to a track. The
     * new thread opens a 44.1 kHz mono 16-bit stream, waits for samples to build up, pre-fills the
     * track and only then starts playback.
     */
    private void startAudioOutput(Nes n){
        stopAudioOutput();
        audioRunning=true;
        audioThread=new Thread(()->{
            AudioTrack track=null;
            try{ android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); }catch(Throwable ignored){}
            try{
                int rate=44100;
                int channel=AudioFormat.CHANNEL_OUT_MONO;
                int encoding=AudioFormat.ENCODING_PCM_16BIT;
                int min=AudioTrack.getMinBufferSize(rate,channel,encoding);
                // The buffer is in bytes: four times the platform minimum, but never below 16384.
                // With a minimum of 3528 bytes this gives 14112, so 16384 is used.
                int target=Math.max(min>0?min*4:0,16384);
                track=new AudioTrack(AudioManager.STREAM_MUSIC,rate,channel,encoding,target,AudioTrack.MODE_STREAM);
                audioTrack=track;
                short[] chunk=new short[512];
                // About 46 ms of audio (2048 / 44100 s) is queued before play(). The wait for it
                // is capped at 350 ms, so a core that produces too few samples does not block
                // startup.
                int target16=2048;
                long warmupDeadline=System.nanoTime()+350_000_000L;
                while(audioRunning&&nes==n&&n.apu.bufferedSamples()<target16&&System.nanoTime()<warmupDeadline){
                    java.util.concurrent.locks.LockSupport.parkNanos(2_000_000L);
                }
                // The loop can also end because playback was stopped or a new ROM was loaded; in
                // that case the thread returns and the finally block releases the track.
                if(!audioRunning||nes!=n)return;
                int written=0;
                while(written<target16&&audioRunning&&nes==n){
                    int need=Math.min(chunk.length,target16-written);
                    int got=n.apu.readSamples(chunk,0,need);
                    if(got<=0){
                        java.util.concurrent.locks.LockSupport.parkNanos(1_000_000L);
                        continue;
                    }
                    int offset=0;
                    while(offset<got&&audioRunning&&nes==n){
                        // A stream-mode write can accept fewer samples than offered, so it is
                        // repeated until the chunk has been written. A negative result is an error
                        // and abandons the rest of the chunk.
                        int count=track.write(chunk,offset,got-offset);
                        if(count>0){ offset+=count; audioSamplesPlayed+=count; }
                        else if(count<0)break;
                    }
                    written+=offset;
                }
                if(!audioRunning||nes!=n)return;
                track.play();
                long lastFeedNs=0L;
                while(audioRunning&&liveRunning&&nes==n&&!Thread.currentThread().isInterrupted()){
                    int available=n.apu.bufferedSamples();
                    // When the APU queue is empty the thread polls every 1 ms, and it counts one
                    // starve event for each further 20 ms that the queue stays empty.
                    if(available<=0){
                        long now=System.nanoTime();
                        if(lastFeedNs==0L)lastFeedNs=now;
                        else if(now-lastFeedNs>=20_000_000L){ audioStarveEvents++; lastFeedNs=now; }
                        java.util.concurrent.locks.LockSupport.parkNanos(1_000_000L);
                        continue;
                    }
                    lastFeedNs=0L;
                    int want=Math.min(chunk.length,available), offset=0;
                    int got=n.apu.readSamples(chunk,0,want);
                    while(offset<got&&audioRunning&&nes==n){
                        int count=track.write(chunk,offset,got-offset);
                        if(count>0){ offset+=count; audioSamplesPlayed+=count; }
                        else if(count<0)break;
                    }
                    // getUnderrunCount exists from API 24.
                    if(Build.VERSION.SDK_INT>=24){
                        audioUnderruns=track.getUnderrunCount();
                    }
                }
            }catch(Throwable ignored){
                audioStarveEvents++;
            }finally{
                // The track is paused, flushed and released on the audio thread itself. audioTrack
                // is cleared only if it still refers to this track, so it cannot null out a track
                // that a newer audio thread has already published.
                if(track!=null){
                    if(Build.VERSION.SDK_INT>=24){ try{ audioUnderruns=track.getUnderrunCount(); }catch(Throwable ignored){} }
                    try{ track.pause(); }catch(Throwable ignored){}
                    try{ track.flush(); }catch(Throwable ignored){}
                    try{ track.release(); }catch(Throwable ignored){}
                }
                if(audioTrack==track)audioTrack=null;
            }
        },"NES-CITY-Audio");
        audioThread.start();
    }

    /**
     * Called on the UI thread. It pauses and flushes the current track at once, so sound stops
     * before the audio thread notices the flag, and it empties the APU queue so a later start does
     * not play stale samples.
     */
    private void stopAudioOutput(){ audioRunning=false; Thread t=audioThread; audioThread=null; if(t!=null)t.interrupt(); AudioTrack track=audioTrack; if(track!=null){ try{track.pause();}catch(Throwable ignored){} try{track.flush();}catch(Throwable ignored){} } Nes n=nes; if(n!=null)n.apu.clearSamples(); }

    /**
     * Renders and publishes a frame and draws it directly on the calling UI thread. It marks that
     * frame as displayed, so the next vsync does not upload it again. Callers hold nesLock, as the
     * name requires.
     */
    private void refreshScreenLocked(Nes n){
        int[] px=n.ppu.renderFrameArgb();
        int buf=choosePublishBuffer();
        System.arraycopy(px,0,presentBuffers[buf],0,presentBuffers[buf].length);
        publishedBufferIndex=buf;
        publishedFrameSequence++;
        if(bitmap==null){
            bitmap=Bitmap.createBitmap(256,240,Bitmap.Config.ARGB_8888);
            screen.setImageBitmap(bitmap);
        }
        bitmap.setPixels(presentBuffers[buf],0,256,0,0,256,240);
        displayedFrameSequence=publishedFrameSequence;
        screen.invalidate();
    }
    /**
     * Refreshes the underrun count on API 24 and later, then combines the core's diagnostics with
     * the audio counters while holding the lock, so the core is not stepped mid-report.
     */
    private String currentDiagnostics(){ Nes n=nes; if(n==null)return "No ROM loaded yet."; AudioTrack t=audioTrack; if(t!=null&&Build.VERSION.SDK_INT>=24){ try{audioUnderruns=t.getUnderrunCount();}catch(Throwable ignored){} } synchronized(nesLock){ return n.diagnostics()+String.format(Locale.getDefault(),"\nAndroid Audio: %s played=%d hwUnderruns=%d starves=%d apuBuf=%d",audioRunning?"running":"paused",audioSamplesPlayed,audioUnderruns,audioStarveEvents,n.apu.bufferedSamples()); } }

    /**
     * Ignores results from other requests, cancellations, and intents without data. Emulation is
     * stopped and inputs released before the new core replaces the old one.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode!=PICK||resultCode!=RESULT_OK||data==null)return; Uri u=data.getData();
        stopLiveEmulation();
        releaseAllInputs();
        setControlsEnabled(false);
        try(InputStream in=getContentResolver().openInputStream(u)){
            // The whole file is read into memory with a 64 MiB cap; readAll throws past that, and
            // the catch block reports the error.
            byte[] rom=readAll(in,64*1024*1024);
            String romName=name(u);
            Nes loaded=new Nes(rom,romName);
            // The new core is published before cover lookup and the first redraw. Worker threads
            // still bound to an old core see nes != their copy and exit.
            nes=loaded;
            currentRomName=romName;
            NesCoverArtManager.Metadata meta=coverArtManager.identify(loaded.cartridge,romName);
            currentCoverMeta=meta;
            synchronized(nesLock){
                loaded.ppu.setTraceEnabled(true);
                refreshScreenLocked(loaded);
            }
            setControlsEnabled(true);
            gameStarted=false;
            resetPerformanceDisplay();
            updateRunButton();
            status.setText("ROM loaded: "+romName+"\n\n"+currentDiagnostics()+"\n\nPress START GAME, then press START. Touch and Bluetooth Gamepad are active.");
            showCover(meta);
        }catch(Exception e){
            nes=null;
            gameStarted=false;
            activeCoverCrc=null;
            currentCoverMeta=null;
            currentRomName=null;
            showEmptyLibrary();
            resetPerformanceDisplay();
            updateRunButton();
            screen.setImageDrawable(null); bitmap=null;
            setControlsEnabled(false);
            status.setText("ROM could not be loaded:\n"+e.getMessage());
        }
    }

    private void showEmptyLibrary(){
        if(coverCard==null)return;
        // In fullscreen the empty cover card stays hidden.
        coverCard.setVisibility(fullscreenMode?View.GONE:View.VISIBLE);
        activeCoverCrc=null;
        if(coverImage!=null){
            coverImage.setImageDrawable(null);
            coverImage.setVisibility(View.INVISIBLE);
        }
        if(coverTitle!=null)coverTitle.setText("SELECT A ROM");
        if(coverMeta!=null)coverMeta.setText("NES CITY library\nChoose a game to begin.");
        if(coverSource!=null)coverSource.setText("Cartridge shelf ready");
    }

    private void showCover(NesCoverArtManager.Metadata meta){
        if(coverCard==null||coverArtManager==null||meta==null)return;
        currentCoverMeta=meta;
        // activeCoverCrc identifies the ROM whose cover is wanted. Both callbacks compare against
        // it, so a late result for a previously loaded ROM is dropped instead of overwriting the
        // current card.
        activeCoverCrc=meta.crc32;
        coverCard.setVisibility(View.VISIBLE);
        coverImage.setImageDrawable(null);
        coverImage.setVisibility(View.INVISIBLE);
        coverTitle.setText(meta.displayTitle);
        coverMeta.setText(meta.region+"  ·  Mapper "+meta.mapper+" / "+meta.mapperName+"\nPRG "+meta.prgKiB+" KiB  ·  CHR "+meta.chrKiB+" KiB "+meta.chrType+"  ·  "+meta.mirroring+"\nCRC32 "+meta.crc32);
        coverSource.setText("Searching for cover…");
        // The callbacks may arrive off the UI thread, so each one posts its view updates with
        // runOnUiThread and skips them while the activity is finishing.
        coverArtManager.loadCover(meta,new NesCoverArtManager.Callback(){
            @Override public void onLoaded(Bitmap bitmap,String sourceName,boolean fromCache){
                runOnUiThread(()->{
                    if(!meta.crc32.equals(activeCoverCrc)||isFinishing())return;
                    coverImage.setImageBitmap(bitmap);
                    coverImage.setVisibility(View.VISIBLE);
                    coverSource.setText(fromCache?"✓ Cover loaded from local cache":"✓ Cover found · cached for offline use");
                });
            }
            @Override public void onNotFound(){
                runOnUiThread(()->{
                    if(!meta.crc32.equals(activeCoverCrc)||isFinishing())return;
                    coverImage.setVisibility(View.GONE);
                    coverSource.setText("No cover found · a No-Intro filename can improve matching");
                });
            }
        });
    }
    /**
     * A device counts as a gamepad if its source has all the bits of joystick, D-pad or gamepad.
     */
    private boolean gamepadSource(int source){ return ((source & InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK) || ((source & InputDevice.SOURCE_DPAD)==InputDevice.SOURCE_DPAD) || ((source & InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD); }
    /**
     * Both face buttons of each pair map to the same console button: A and Y give A, B and X give
     * B. Every other key returns -1 and is left to normal handling.
     */
    private int mapGamepadKey(int k){ switch(k){ case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_BUTTON_Y: return NesBus.BTN_A; case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BUTTON_X: return NesBus.BTN_B; case KeyEvent.KEYCODE_DPAD_UP: return NesBus.BTN_UP; case KeyEvent.KEYCODE_DPAD_DOWN: return NesBus.BTN_DOWN; case KeyEvent.KEYCODE_DPAD_LEFT: return NesBus.BTN_LEFT; case KeyEvent.KEYCODE_DPAD_RIGHT: return NesBus.BTN_RIGHT; case KeyEvent.KEYCODE_BUTTON_START: return NesBus.BTN_START; case KeyEvent.KEYCODE_BUTTON_SELECT: return NesBus.BTN_SELECT; } return -1; }
    /**
     * Assigns stable player slots by sorting device IDs and counting only real, non-virtual
     * gamepads. For example, with IDs 3, 7 and 12 where 7 is not a gamepad, device 3 is index 0
     * and device 12 is index 1.
     */
    private int physicalGamepadIndex(int deviceId){
        int[] ids=InputDevice.getDeviceIds();
        java.util.Arrays.sort(ids);
        int index=0;
        for(int id:ids){
            InputDevice d=InputDevice.getDevice(id);
            if(d==null||d.isVirtual()||!gamepadSource(d.getSources()))continue;
            if(id==deviceId)return index;
            index++;
        }
        return -1;
    }
    /**
     * Single-player mode sends every pad to player 0. In touch-plus-pad mode only the first pad is
     * used, and it drives player 1. In dual mode the first two pads map to players 0 and 1.
     * Anything else gets -1.
     */
    private int playerForGamepadDevice(int deviceId){
        int idx=physicalGamepadIndex(deviceId);
        if(idx<0)return -1;
        if(gamepadMode==PAD_MODE_SINGLE)return 0;
        if(gamepadMode==PAD_MODE_TOUCH_P1_PAD_P2)return idx==0?1:-1;
        if(gamepadMode==PAD_MODE_DUAL_GAMEPAD){
            if(idx==0)return 0;
            if(idx==1)return 1;
        }
        return -1;
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        int b=mapGamepadKey(event.getKeyCode());
        if(b>=0&&gamepadSource(event.getSource())){
            int player=playerForGamepadDevice(event.getDeviceId());
            // Mapped keys from an unassigned pad are still consumed, so they do not trigger system
            // navigation.
            if(player<0)return true;
            if(event.getAction()==KeyEvent.ACTION_DOWN){
                // Auto-repeat events are ignored; a held key was already recorded on its first
                // down event.
                if(event.getRepeatCount()==0)setGamepadInput(player,b,true,"PAD");
            }else if(event.getAction()==KeyEvent.ACTION_UP){
                setGamepadInput(player,b,false,"PAD");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * The hat axes take priority when deflected past 0.5. Otherwise the analog stick goes through
     * hysteresis. Buttons are updated only when an axis direction changes, and both opposite
     * buttons are set together, so left and right are never held at the same time.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event){
        if(event.getAction()==MotionEvent.ACTION_MOVE&&gamepadSource(event.getSource())){
            int player=playerForGamepadDevice(event.getDeviceId());
            if(player<0)return true;
            float hx=event.getAxisValue(MotionEvent.AXIS_HAT_X), hy=event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            int nx=Math.abs(hx)>0.5f?(hx<0?-1:1):hysteresisDirection(event.getAxisValue(MotionEvent.AXIS_X),stickXState[player]);
            int ny=Math.abs(hy)>0.5f?(hy<0?-1:1):hysteresisDirection(event.getAxisValue(MotionEvent.AXIS_Y),stickYState[player]);
            if(nx!=stickXState[player]){ stickXState[player]=nx; setGamepadInput(player,NesBus.BTN_LEFT,nx<0,"STICK"); setGamepadInput(player,NesBus.BTN_RIGHT,nx>0,"STICK"); }
            if(ny!=stickYState[player]){ stickYState[player]=ny; setGamepadInput(player,NesBus.BTN_UP,ny<0,"STICK"); setGamepadInput(player,NesBus.BTN_DOWN,ny>0,"STICK"); }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
    /**
     * When the previous direction was negative, the axis stays negative until it rises above
     * -0.35; when it was positive, it stays positive until it falls below 0.35. From neutral, a
     * value of ±0.55 or more is needed. For example, from 1, a value of 0.4 keeps 1 and a value of
     * 0.3 gives 0.
     */
    private int hysteresisDirection(float value,int previous){
        if(previous<0)return value>-STICK_RELEASE?(value>STICK_PRESS?1:0):-1;
        if(previous>0)return value<STICK_RELEASE?(value<-STICK_PRESS?-1:0):1;
        if(value<=-STICK_PRESS)return -1;
        if(value>=STICK_PRESS)return 1;
        return 0;
    }

    /**
     * Lights the first N of the four slot indicators, where N is the number of connected
     * non-virtual gamepads. It does not track which device sits in which slot.
     */
    private void refreshGamepadStatus(){
        int count=0;
        for(int id:InputDevice.getDeviceIds()){ InputDevice d=InputDevice.getDevice(id); if(d!=null&&gamepadSource(d.getSources())&&!d.isVirtual())count++; }
        if(gamepadStatus!=null)gamepadStatus.setText("GAMEPAD STATUS 1–4");
        for(int i=0;i<gamepadSlots.length;i++){
            TextView slot=gamepadSlots[i]; if(slot==null)continue;
            boolean active=i<count;
            slot.setBackgroundResource(active?R.drawable.indicator_active:R.drawable.indicator_inactive);
            // Active slots get a light green text colour and inactive ones a muted tone; only the
            // RGB values switch.
            slot.setTextColor(Color.rgb(active?220:201,active?245:185,active?132:156));
            slot.setText(String.valueOf(i+1));
        }
    }

    @Override public void onInputDeviceAdded(int deviceId){ refreshGamepadStatus(); }
    @Override public void onInputDeviceChanged(int deviceId){ refreshGamepadStatus(); }
    /**
     * Any device removal releases every pad button for both players and resets the sticks, so a
     * disconnected controller cannot leave a button held. Touch input is unaffected, because
     * player 0's merged state is recomputed from touchDown.
     */
    @Override public void onInputDeviceRemoved(int deviceId){ for(int p=0;p<2;p++)for(int i=0;i<8;i++)setGamepadInput(p,i,false,"PAD"); stickXState[0]=stickXState[1]=0; stickYState[0]=stickYState[1]=0; refreshGamepadStatus(); }
    @Override protected void onResume(){ super.onResume(); refreshGamepadStatus(); }
    /**
     * Emulation pauses whenever the activity leaves the foreground, and all inputs are released,
     * because their release events would not arrive while the activity is paused.
     */
    @Override protected void onPause(){ super.onPause(); if(liveRunning)stopLiveEmulation(); releaseAllInputs(); }
    /**
     * uiCallbacksAlive is cleared first, so a vsync callback that is already queued returns
     * without re-posting. Workers, the input listener and the cover manager are shut down before
     * the activity is destroyed.
     */
    @Override protected void onDestroy(){ uiCallbacksAlive=false; try{ Choreographer.getInstance().removeFrameCallback(displayFrameCallback); }catch(Throwable ignored){} stopLiveEmulation(); releaseAllInputs(); if(inputManager!=null)inputManager.unregisterInputDeviceListener(this); if(coverArtManager!=null)coverArtManager.shutdown(); super.onDestroy(); }
    /**
     * Accumulates the stream in 16 KiB reads and throws as soon as the running total exceeds max,
     * so an oversized file is rejected without buffering all of it.
     */
    private byte[] readAll(InputStream in,int max)throws Exception{ java.io.ByteArrayOutputStream o=new java.io.ByteArrayOutputStream(); byte[] b=new byte[16384]; int n,t=0; while((n=in.read(b))!=-1){ t+=n; if(t>max) throw new Exception("File is larger than 64 MB."); o.write(b,0,n); } return o.toByteArray(); }
    /**
     * Uses the provider's display name when it has one, and falls back to "game.nes" when the
     * query fails or returns no usable column.
     */
    private String name(Uri u){ try(Cursor c=getContentResolver().query(u,null,null,null,null)){ if(c!=null&&c.moveToFirst()){ int i=c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if(i>=0)return c.getString(i); }}catch(Exception ignored){} return "game.nes"; }
}
