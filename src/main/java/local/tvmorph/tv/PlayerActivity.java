/*
 * Plays one stream or file full screen, with a control bar built in code over the video. The
 * intent supplies the url, name, poster, live flag and resume key. The prepared listener restores
 * any saved position and starts playback. While the activity is resumed, a one-second checkpoint
 * saves the position and refreshes the bar. Holding D-pad left or right drives a per-frame scrub
 * through seekHold that is committed as one seek on release, and pending-seek flags keep the
 * displayed and saved positions consistent until the player reports the seek complete.
 * Package-level methods such as key, replacePlayback and pauseForAdhan let other code drive the
 * current instance.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerActivity extends Activity {
    /**
     * Set in onResume and cleared in onPause only if it still points at this instance; start calls
     * in the prepared, seek-complete and scrub callbacks check it so a paused activity does not
     * restart playback.
     */
    static volatile PlayerActivity active;
    final class SizedVideo extends BufferedVideo {
        SizedVideo() { super(PlayerActivity.this); }
        /**
         * The size comes from the "scale" preference, the space offered and the video's own width
         * and height, then is forced with EXACTLY specs so the parent cannot resize it.
         */
        @Override protected void onMeasure(int ws, int hs) {
            int[] size = VideoSizing.measure(
                    UiSettings.prefs(PlayerActivity.this).getString("scale", "fit"),
                    MeasureSpec.getSize(ws), MeasureSpec.getSize(hs), width, height);
            super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        }
    }

    private SizedVideo video;
    private LinearLayout controls;
    private TextView elapsed, duration;
    private Button pauseButton, previousButton, nextButton;
    private TextView title;
    private SeekBar timeline;
    /**
     * completed and failed stop remember from overwriting the saved position. seekingResume stays
     * true from seekTo until the seek-complete callback so a stale position is not saved.
     * resumeAfterSeek restarts playback when that seek completes.
     */
    private boolean dragging, prepared, live, completed, failed, seekingResume, resumeAfterSeek;
    private String resumeKey;
    /**
     * pendingResume is a position in ms applied on preparation; requestedSeek is -1 when no seek
     * is outstanding, otherwise its target is shown instead of the player position.
     */
    private int pendingResume, requestedSeek = -1;
    private MediaPlayer engine;
    private final SeekHoldPolicy seekHold = new SeekHoldPolicy();
    /**
     * scrubWasPlaying records whether playback was running when a hold began, and scrubPaused
     * whether the scrub loop paused it; both must be true for a scrub to resume playback.
     * browserPanel keeps the controls pinned open.
     */
    private boolean scrubWasPlaying, scrubPaused, browserPanel;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Hides only during normal playback; while paused, dragging, scrubbing or with the browser
     * panel open, the bar stays visible.
     */
    private final Runnable hide = () -> { if (prepared && video.isPlaying() && !dragging && !seekHold.active() && !browserPanel) { controls.setVisibility(View.GONE); video.requestFocus(); } };
    /**
     * Reposts itself every 1000 ms; onResume posts it and onPause removes it, so it only runs
     * while the activity is resumed.
     */
    private final Runnable checkpoint = new Runnable() { @Override public void run() { remember(); update(); timer.postDelayed(this, 1000); } };
    // Runs every frame while a D-pad seek is held; pauses playback once the hold lasts long enough.
    private final Runnable scrubFrame = new Runnable() { @Override public void run() {
        if (!seekHold.active() || !prepared || isFinishing()) return;
        long now = SystemClock.uptimeMillis();
        // A stale hold is committed and resumed exactly as a key release would be.
        if (seekHold.stale(now)) { finishScrub(true, true); return; }
        seekHold.advance(now);
        // The pause happens once per hold; scrubPaused remembers it so finishScrub knows whether
        // to restart playback.
        if (seekHold.held(now) && !scrubPaused) { if (video.isPlaying()) video.pause(); scrubPaused = true; }
        update(); timer.postDelayed(this, 16);
    }};

    /**
     * Rounds to the nearest pixel: 36 dp at density 1.5 is 54 + 0.5, which truncates to 54.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
    // Arabic is passed in directly; French, Chinese and Japanese are looked up by the English text.
    private String t(String ar, String en) {
        String lang=UiSettings.language(this);
        // Any language other than ar, fr, zh or ja gets the English text; idx picks the column of
        // each translation array.
        if(lang.equals("ar")) return ar; int idx=lang.equals("fr")?0:lang.equals("zh")?1:lang.equals("ja")?2:-1; if(idx<0) return en;
        Map<String,String[]> tr=new HashMap<>();
        tr.put("Size",new String[]{"Format","画面尺寸","表示サイズ"}); tr.put("Audio",new String[]{"Audio","音频","音声"});
        tr.put("Back",new String[]{"Retour","返回","戻る"}); tr.put("Unable to play",new String[]{"Lecture impossible","无法播放","再生できません"}); tr.put("Check your subscription and connection. Some formats are not supported on this device.",new String[]{"Vérifiez votre abonnement et votre connexion. Certains formats ne sont pas pris en charge.","请检查订阅和网络。此设备可能不支持部分格式。","契約と接続を確認してください。一部の形式はこの機器に対応していません。"});
        tr.put("Video size",new String[]{"Format vidéo","视频尺寸","動画サイズ"}); tr.put("Close",new String[]{"Fermer","关闭","閉じる"});
        tr.put("Subtitles off",new String[]{"Sous-titres désactivés","关闭字幕","字幕オフ"}); tr.put("No supported tracks available for this content",new String[]{"Aucune piste compatible disponible","此内容没有可用的兼容轨道","このコンテンツに対応するトラックがありません"});
        tr.put("Audio track",new String[]{"Piste audio","音轨","音声トラック"}); tr.put("Track not supported",new String[]{"Piste non prise en charge","不支持此轨道","このトラックは非対応です"});
        tr.put("Tracks unavailable",new String[]{"Pistes indisponibles","轨道不可用","トラックを利用できません"});
        // English strings without an entry, such as "Files", are returned unchanged for every
        // language except Arabic.
        return tr.containsKey(en)?tr.get(en)[idx]:en;
    }
    private int themeColor(int alpha) {
        String id=UiSettings.prefs(this).getString("theme","blue"); String custom=UiSettings.prefs(this).getString("cardColor","");
        // A non-empty cardColor overrides the theme; otherwise the theme id is looked up in the
        // preset table, and unknown ids get the default colour.
        if(custom.isEmpty()){Map<String,String>m=new HashMap<>();m.put("ahly","#691c32");m.put("zamalek","#65404e");m.put("madrid","#655c70");m.put("barcelona","#552747");m.put("egypt","#6a2232");m.put("argentina","#31576b");m.put("portugal","#642c3a");m.put("ismaily","#173665");m.put("king-salman","#063d31");m.put("crown-prince","#064d42");m.put("nassr","#12377a");m.put("hilal","#081d5a");m.put("ittihad","#171714");m.put("ahli-saudi","#073c2e");m.put("montreal","#102343");m.put("toronto","#102956");m.put("basketball","#633222");m.put("baseball","#273a54");m.put("emerald","#28564f");m.put("amber","#674b32");m.put("violet","#573665");custom=m.containsKey(id)?m.get(id):"#293d60";}
        // The alpha goes in the top byte: alpha 0x55 with colour 0x293d60 gives 0x55293d60. A
        // colour that does not parse falls back to the same default.
        int rgb; try{rgb=Color.parseColor(custom);}catch(Exception e){rgb=0x293d60;} return (alpha<<24)|(rgb&0xFFFFFF);
    }
    private TextView label(String text,int size){TextView v=new TextView(this);v.setText(text);v.setTextColor(0xFFF5F7FA);v.setTextSize(size);return v;}
    /**
     * Focus switches the background between alpha 0x55 and 0xBB, and every focus change or click
     * restarts the hide timer, so moving through the bar keeps it open.
     */
    private Button button(String text,Runnable action){Button b=new Button(this);b.setText(text);b.setTextColor(0xFFF2F7FC);b.setTextSize(14);b.setAllCaps(false);b.setPadding(dp(10),dp(3),dp(10),dp(3));b.setMinHeight(0);b.setMinimumHeight(0);b.setBackground(draw(themeColor(0x55)));b.setOnFocusChangeListener((v,f)->{v.setBackground(draw(themeColor(f?0xBB:0x55)));scheduleHide();});b.setOnClickListener(v->{action.run();scheduleHide();});return b;}
    /**
     * The gradient end masks the alpha with 0xCF: 0xBB becomes 0x8B, 0x55 becomes 0x45, and 0x88
     * stays 0x88.
     */
    private GradientDrawable draw(int c){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{c,c&0xCFFFFFFF});d.setCornerRadius(dp(10));d.setStroke(dp(1),0x66C6E8EF);return d;}
    private void add(LinearLayout p,Button b){LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(36));l.setMargins(dp(3),0,dp(3),0);p.addView(b,l);}

    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        // Keeps the screen awake and hides the status bar for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(0xFF070B14);
        video=new SizedVideo(); root.addView(video,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
        ProgressBar spinner=new ProgressBar(this); root.addView(spinner,new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER));

        // Live streams, and any session with the "resume" preference off, start from 0.
        live=getIntent().getBooleanExtra("live",false); resumeKey=getIntent().getStringExtra("resumeKey"); pendingResume=!live&&UiSettings.prefs(this).getBoolean("resume",true)?PlaybackMemory.get(this,resumeKey):0;
        controls=new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); controls.setPadding(dp(16),dp(7),dp(16),dp(9)); controls.setBackground(draw(themeColor(0x88)));
        FrameLayout.LayoutParams cl=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM); cl.setMargins(dp(20),0,dp(20),dp(16)); root.addView(controls,cl);

        LinearLayout progressRow=new LinearLayout(this); progressRow.setGravity(Gravity.CENTER_VERTICAL); elapsed=label("00:00",12); duration=label(live?"LIVE":"00:00",12); progressRow.addView(elapsed);
        // Progress runs from 0 to 100000 as a fraction of the duration. Left and right are
        // consumed here: key-down starts or continues a scrub, key-up commits it, and losing focus
        // ends it without seeking.
        timeline=new SeekBar(this); timeline.setMax(100000); timeline.setOnKeyListener((v,k,e)->{if(k!=KeyEvent.KEYCODE_DPAD_LEFT&&k!=KeyEvent.KEYCODE_DPAD_RIGHT)return false;if(e.getAction()==KeyEvent.ACTION_DOWN)beginScrub(k,e.getRepeatCount()>0);else if(e.getAction()==KeyEvent.ACTION_UP)finishScrub(true,true);return true;}); timeline.setOnFocusChangeListener((v,f)->{if(!f)finishScrub(false,true);}); timeline.setEnabled(!live); progressRow.addView(timeline,new LinearLayout.LayoutParams(0,dp(28),1)); progressRow.addView(duration); controls.addView(progressRow);

        LinearLayout bottom=new LinearLayout(this); bottom.setGravity(Gravity.CENTER_VERTICAL); ImageView poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); bottom.addView(poster,new LinearLayout.LayoutParams(dp(34),dp(46)));
        LinearLayout titles=new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(10),0,0,0); title=label(getIntent().getStringExtra("name"),18); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); titles.addView(title); titles.addView(label("Morph IPTV"+(live?" · LIVE":""),10)); bottom.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        LinearLayout actions=new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
        // Both buttons stay hidden until adjacentAvailable shows them.
        previousButton=button("⏮",()->adjacent(-1)); nextButton=button("⏭",()->adjacent(1)); previousButton.setVisibility(View.GONE); nextButton.setVisibility(View.GONE); add(actions,previousButton);
        if(!live)add(actions,button("↶ 10s",()->seek(-10000))); pauseButton=button("Ⅱ",this::toggle); add(actions,pauseButton); if(!live)add(actions,button("10s ↷",()->seek(10000)));
        // The Files button appears only when localMedia returns true. Back saves the position
        // before finishing.
        add(actions,button(t("المقاس","Size"),this::settings)); add(actions,button(t("الصوت","Audio"),()->tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO))); add(actions,button("CC",()->tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE))); add(actions,nextButton); if(localMedia())add(actions,button(t("الملفات","Files"),this::localFiles)); add(actions,button(t("رجوع","Back"),()->{remember();finish();}));
        controls.addView(bottom); controls.addView(actions); setContentView(root);

        // User changes preview the time and, unless a touch drag is in progress, seek immediately.
        // A drag cancels any D-pad scrub and blocks hiding until it is released.
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u&&prepared&&!live){elapsed.setText(clock((int)(video.getDuration()*(p/100000.0))));if(!dragging)commitSeek();}if(u)scheduleHide();}public void onStartTrackingTouch(SeekBar s){finishScrub(false,true);dragging=true;timer.removeCallbacks(hide);}public void onStopTrackingTouch(SeekBar s){dragging=false;commitSeek();scheduleHide();}});
        // A saved position is used only if it lies more than 10 s before the end: with a 600000 ms
        // duration, 595000 is skipped and 300000 is kept. An unknown duration seeks anyway.
        // Playback starts only if this instance is the active one.
        video.setOnPreparedListener(mp->{engine=mp;spinner.setVisibility(View.GONE);prepared=true;MediaPlayer.OnSeekCompleteListener seekDone=done->{seekingResume=false;requestedSeek=-1;if(resumeAfterSeek&&active==this&&!isFinishing())video.start();resumeAfterSeek=false;update();scheduleHide();};MediaPlayer.OnVideoSizeChangedListener sized=(p,w,h)->{video.width=Math.max(1,w);video.height=Math.max(1,h);video.requestLayout();};
            // On the Media3 path mp is null: seek and size changes come from the video's own setters.
            if(mp!=null){mp.setOnSeekCompleteListener(seekDone);video.width=Math.max(1,mp.getVideoWidth());video.height=Math.max(1,mp.getVideoHeight());mp.setOnVideoSizeChangedListener(sized);}else{video.setOnSeekCompleteListener(seekDone);video.setOnVideoSizeChangedListener(sized);}video.requestLayout();if(pendingResume>0&&video.getDuration()>0&&pendingResume<video.getDuration()-10000){seekingResume=true;video.seekTo(pendingResume);}else if(pendingResume>0&&video.getDuration()<=0){seekingResume=true;video.seekTo(pendingResume);}pendingResume=0;if(active==this)video.start();loadPoster(poster,getIntent().getStringExtra("poster"));update();scheduleHide();});
        // Finishing normally clears the saved position so the next open starts at the beginning.
        video.setOnCompletionListener(mp->{completed=true;PlaybackMemory.put(this,resumeKey,0,0);finish();});
        // Returning true marks the error handled, and the dialog's Back closes the player.
        video.setOnErrorListener((mp,what,extra)->{failed=true;spinner.setVisibility(View.GONE);new AlertDialog.Builder(this).setTitle(t("تعذّر تشغيل المحتوى","Unable to play")).setMessage(t("راجع الاشتراك والإنترنت. بعض الصيغ غير مدعومة على الجهاز.","Check your subscription and connection. Some formats are not supported on this device.")).setPositiveButton(t("رجوع","Back"),(d,w)->finish()).show();return true;});
        // The spinner is kept in a field so replacePlayback can show it again; open runs last,
        // after every listener is in place.
        this.spinner=spinner; open(); pauseButton.requestFocus();
    }
    private ProgressBar spinner;
    // An intent without a url (an empty USB queue) opens nothing.
    private boolean open(){String url=getIntent().getStringExtra("url");if(url==null)return false;String origin=getIntent().getStringExtra("networkOrigin");video.useBuffered(localMedia());if(origin!=null)video.network(origin,live);video.setVideoURI(Uri.parse(url),null);return true;}
    /**
     * Returning false keeps buffering off, the Files button hidden and the subtitle picker out of
     * the CC list; the three hooks below also do nothing here.
     */
    protected boolean localMedia(){return false;}
    protected void adjacent(int direction){}
    protected void localFiles(){}
    protected void pickSubtitle(){}
    /**
     * Toggles the previous and next buttons independently.
     */
    void adjacentAvailable(boolean previous,boolean next){previousButton.setVisibility(previous?View.VISIBLE:View.GONE);nextButton.setVisibility(next?View.VISIBLE:View.GONE);}
    /** Plays another item here: the position is saved first, then the state starts over with the new resume key. */
    boolean replacePlayback(Intent intent){remember();finishScrub(false,false);setIntent(intent);prepared=completed=failed=seekingResume=resumeAfterSeek=false;requestedSeek=-1;engine=null;live=intent.getBooleanExtra("live",false);resumeKey=intent.getStringExtra("resumeKey");pendingResume=!live&&UiSettings.prefs(this).getBoolean("resume",true)?PlaybackMemory.get(this,resumeKey):0;title.setText(intent.getStringExtra("name"));spinner.setVisibility(View.VISIBLE);return open();}
    void attachSubtitle(Uri uri,String mime){video.subtitle(uri,mime);}
    /**
     * Returns whether playback was actually paused, so the caller can pass that to endAdhan and
     * resume only what it stopped.
     */
    boolean pauseForAdhan(){boolean playing=prepared&&video.isPlaying();if(playing){remember();video.pause();update();}return playing;}
    /**
     * Does nothing if the activity is finishing or destroyed, or if playback never reached the
     * prepared state.
     */
    void endAdhan(boolean resume){if(resume&&prepared&&!isFinishing()&&!isDestroyed()){video.start();update();}}
    void leaveForInput(){remember();finish();}
    boolean phonePalette(){return getIntent().getBooleanExtra("phonePalette",false);}
    /**
     * While the panel is visible, the bar is shown and the hide timer is cancelled; closing the
     * panel restarts the timer.
     */
    void setBrowserPanelVisible(boolean visible){browserPanel=visible;if(visible){timer.removeCallbacks(hide);controls.setVisibility(View.VISIBLE);}else scheduleHide();}
    // Downloads at most 1 MB of poster image and shows it downsampled.
    private void loadPoster(ImageView v,String url){if(url==null||!url.matches("https?://.+"))return;new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(5000);c.setReadTimeout(5000);try(InputStream in=c.getInputStream();ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[]b=new byte[8192];int n;while((n=in.read(b))!=-1){if(o.size()+n>1048576)return;o.write(b,0,n);}byte[]r=o.toByteArray();BitmapFactory.Options opts=new BitmapFactory.Options();opts.inSampleSize=4;Bitmap bm=BitmapFactory.decodeByteArray(r,0,r.length,opts);runOnUiThread(()->{if(!isDestroyed())v.setImageBitmap(bm);});}}catch(Exception ignored){}finally{if(c!=null)c.disconnect();}},"player-poster").start();}
    /**
     * clock turns 3725000 ms into 01:02:05 and 59000 into 00:59, with negative values clamped to
     * 00:00. scheduleHide always cancels any pending hide, but posts a new one only while playing
     * and not scrubbing.
     */
    private static String clock(int ms){int s=Math.max(0,ms/1000);return s>=3600?String.format(Locale.US,"%02d:%02d:%02d",s/3600,s/60%60,s%60):String.format(Locale.US,"%02d:%02d",s/60,s%60);}    private void scheduleHide(){timer.removeCallbacks(hide);if(prepared&&video.isPlaying()&&!seekHold.active())timer.postDelayed(hide,4000);}
    /**
     * Focusing the pause button gives the D-pad a starting point in the bar.
     */
    private void show(){controls.setVisibility(View.VISIBLE);pauseButton.requestFocus();scheduleHide();}
    /**
     * The shown position is chosen in order: the scrub position, the drag preview, the outstanding
     * seek target, then the player. The progress uses long arithmetic because 1800000 × 100000
     * overflows an int; over a 3600000 ms duration it gives 50000. Views are changed only when the
     * text differs.
     */
    private void update(){if(!prepared)return;int duration=video.getDuration();int current=seekHold.active()?(int)seekHold.position():dragging&&duration>0?(int)(duration*(timeline.getProgress()/100000.0)):requestedSeek>=0?requestedSeek:video.getCurrentPosition();String nextElapsed=clock(current),nextDuration=live?"LIVE":clock(duration);if(!nextElapsed.contentEquals(elapsed.getText()))elapsed.setText(nextElapsed);if(!nextDuration.contentEquals(this.duration.getText()))this.duration.setText(nextDuration);if(!dragging)timeline.setProgress(duration>0?(int)(current*100000L/duration):0);String play=video.isPlaying()?"Ⅱ":"▶";if(!play.contentEquals(pauseButton.getText()))pauseButton.setText(play);}
    /**
     * The position is saved before pausing, and the bar stays open while paused.
     */
    private void toggle(){if(!prepared)return;if(video.isPlaying()){remember();video.pause();show();}else{video.start();scheduleHide();}update();}
    /**
     * beginScrub ignores a repeat event when no hold is active, so auto-repeat after a cancel does
     * not start a new scrub. It starts from the outstanding seek target if there is one and takes
     * over a pending resumeAfterSeek. finishScrub with commit seeks and leaves the restart to the
     * seek-complete callback; without commit it restarts directly if the scrub had paused playing
     * video.
     */
    private void beginScrub(int key,boolean repeat){if(!prepared||live)return;long now=SystemClock.uptimeMillis();boolean wasHeld=seekHold.active();if(!wasHeld&&repeat)return;int from=wasHeld?(int)seekHold.position():requestedSeek>=0?requestedSeek:video.getCurrentPosition();if(!wasHeld){scrubWasPlaying=video.isPlaying()||resumeAfterSeek;scrubPaused=resumeAfterSeek&&!video.isPlaying();resumeAfterSeek=false;controls.setVisibility(View.VISIBLE);timeline.requestFocus();}if(!seekHold.begin(key,repeat,now,from,video.getDuration()))return;timer.removeCallbacks(hide);timer.removeCallbacks(scrubFrame);update();timer.postDelayed(scrubFrame,16);}    private void finishScrub(boolean commit,boolean resume){if(!seekHold.active())return;int target=(int)seekHold.position();seekHold.reset();timer.removeCallbacks(scrubFrame);if(commit&&prepared&&!live){requestedSeek=target;seekingResume=true;resumeAfterSeek=resume&&scrubPaused&&scrubWasPlaying;video.seekTo(target);}else if(resume&&scrubPaused&&scrubWasPlaying&&active==this)video.start();scrubPaused=false;update();scheduleHide();}
    /**
     * Steps from the outstanding target, so rapid presses add up before a seek completes. The
     * result is clamped to 0 through duration minus 1000: at 55000 of 60000, +10000 gives 59000.
     */
    private void seek(int delta){if(!prepared||live)return;boolean keepFocus=getCurrentFocus()==timeline;finishScrub(false,true);int target=Math.max(0,Math.min(Math.max(0,video.getDuration()-1000),(requestedSeek>=0?requestedSeek:video.getCurrentPosition())+delta));requestedSeek=target;seekingResume=true;video.seekTo(target);update();show();if(keepFocus)timeline.requestFocus();}
    /**
     * commitSeek needs a known duration to convert progress into ms. remember saves nothing during
     * seeks, scrubs, drags, live or failed playback, or after completion, and ignores any error
     * from saving.
     */
    private void commitSeek(){if(!prepared||live||video.getDuration()<=0)return;requestedSeek=(int)(video.getDuration()*(timeline.getProgress()/100000.0));seekingResume=true;video.seekTo(requestedSeek);update();}private void remember(){if(live||completed||failed||seekingResume||seekHold.active()||dragging||!prepared||!UiSettings.prefs(this).getBoolean("resume",true))return;try{PlaybackMemory.put(this,resumeKey,video.getCurrentPosition(),video.getDuration());}catch(Exception ignored){}}
    /**
     * An unknown stored scale gives index -1, so no item is checked. requestLayout re-measures the
     * video with the new scale.
     */
    private void settings(){finishScrub(false,true);final String[] labels={"Fit","Fill","Stretch"},values={"fit","fill","stretch"};new AlertDialog.Builder(this).setTitle(t("مقاس الفيديو","Video size")).setSingleChoiceItems(labels,Arrays.asList(values).indexOf(UiSettings.prefs(this).getString("scale","fit")),(d,w)->{UiSettings.prefs(this).edit().putString("scale",values[w]).apply();video.requestLayout();d.dismiss();show();}).setNegativeButton(t("إغلاق","Close"),null).show();}
    /**
     * Buffered playback without a MediaPlayer lists choices from the video itself. Otherwise
     * subtitles get an "off" entry first, with id -1, which deselects the current track. Numbers
     * start at 1 for both types: audio uses size plus one before adding, and subtitles count the
     * "off" entry. key accepts only the listed codes and runs them on the UI thread. ENTER clicks
     * the focused view only while the bar is visible; otherwise, like UP and DOWN, it shows the
     * bar.
     */
    private void tracks(int type){if(engine==null&&video.buffered()){List<PlayerChoice>choices=video.chromeTracks(type,type==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE&&localMedia()?this::pickSubtitle:null,this::show);if(choices.isEmpty()){Toast.makeText(this,t("المسارات غير متاحة","Tracks unavailable"),Toast.LENGTH_LONG).show();return;}String[]labels=new String[choices.size()];for(int i=0;i<labels.length;i++)labels[i]=(choices.get(i).checked?"✓ ":"")+choices.get(i).label;new AlertDialog.Builder(this).setTitle(type==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE?"CC":t("مسار الصوت","Audio track")).setItems(labels,(d,w)->choices.get(w).action.run()).show();return;}if(engine==null)return;try{MediaPlayer.TrackInfo[]tracks=engine.getTrackInfo();ArrayList<Integer>ids=new ArrayList<>();ArrayList<String>labels=new ArrayList<>();boolean off=type==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;if(off){ids.add(-1);labels.add(t("إيقاف الترجمة","Subtitles off"));}for(int i=0;i<tracks.length;i++)if(tracks[i].getTrackType()==type){ids.add(i);labels.add(tracks[i].getLanguage()+" · "+(labels.size()+(off?0:1)));}if(ids.size()<=(off?1:0)){Toast.makeText(this,t("المسارات غير متاحة لهذا المحتوى على الجهاز","No supported tracks available for this content"),Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(this).setTitle(off?"CC":t("مسار الصوت","Audio track")).setItems(labels.toArray(new String[0]),(d,w)->{try{int id=ids.get(w);if(id<0){int selected=engine.getSelectedTrack(type);if(selected>=0)engine.deselectTrack(selected);}else engine.selectTrack(id);}catch(RuntimeException unsupported){Toast.makeText(this,t("المسار غير مدعوم","Track not supported"),Toast.LENGTH_LONG).show();}show();}).show();}catch(RuntimeException unavailable){Toast.makeText(this,t("المسارات غير متاحة","Tracks unavailable"),Toast.LENGTH_LONG).show();}}    boolean key(final String code){if(!Arrays.asList("RETURN","HOME","LEFT","RIGHT","PAUSE","PLAY","ENTER","SETTINGS","UP","DOWN").contains(code))return false;runOnUiThread(()->{if(code.equals("RETURN")||code.equals("HOME")){remember();finish();}else if(code.equals("SETTINGS"))settings();else if(code.equals("LEFT"))seek(-10000);else if(code.equals("RIGHT"))seek(10000);else if(code.equals("PAUSE")){if(video.isPlaying())toggle();}else if(code.equals("PLAY")){if(!video.isPlaying())toggle();}else if(code.equals("ENTER")&&controls.getVisibility()==View.VISIBLE&&getCurrentFocus()!=null)getCurrentFocus().performClick();else show();});return true;}
    /**
     * Back with the bar open hides it instead of leaving. With the bar hidden, left and right
     * scrub directly on non-live content, and any other D-pad key just shows the bar. With the bar
     * open, arrows fall through to normal focus movement.
     */
    @Override public boolean onKeyDown(int code,KeyEvent e){scheduleHide();if(code==KeyEvent.KEYCODE_BACK&&controls.getVisibility()==View.VISIBLE){finishScrub(false,true);controls.setVisibility(View.GONE);video.requestFocus();return true;}if(code==KeyEvent.KEYCODE_MENU){settings();return true;}if(code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){toggle();return true;}if(code==KeyEvent.KEYCODE_MEDIA_PLAY){if(!video.isPlaying())toggle();return true;}if(code==KeyEvent.KEYCODE_MEDIA_PAUSE){if(video.isPlaying())toggle();return true;}if(!live&&controls.getVisibility()!=View.VISIBLE&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)){beginScrub(code,e.getRepeatCount()>0);return true;}if(controls.getVisibility()!=View.VISIBLE&&(code==KeyEvent.KEYCODE_DPAD_CENTER||(code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_RIGHT))){show();return true;}return super.onKeyDown(code,e);}
    /**
     * Key-up commits a scrub started from the hidden-bar path; without an active hold, finishScrub
     * returns at once.
     */
    @Override public boolean onKeyUp(int code,KeyEvent e){if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)finishScrub(true,true);return super.onKeyUp(code,e);}
    /**
     * A dialog or other window taking focus ends the scrub without seeking, resuming playback only
     * if the scrub had paused it.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(!focused)finishScrub(false,true);}
    /**
     * Before preparation, playback is started by the prepared listener instead. onPause cancels
     * any scrub without resuming and saves the position before pausing. The position is also kept
     * as the pending resume, because the system VideoView prepares again after leaving the screen.
     */
    @Override protected void onResume(){super.onResume();ParentalTimer.enter(this,"local.tvmorph.tv.play");active=this;if(prepared)video.start();timer.postDelayed(checkpoint,1000);}    @Override protected void onPause(){finishScrub(false,false);resumeAfterSeek=false;ParentalTimer.leave("local.tvmorph.tv.play");remember();if(prepared&&!live)pendingResume=requestedSeek>=0?requestedSeek:video.getCurrentPosition();timer.removeCallbacks(checkpoint);timer.removeCallbacks(hide);if(active==this)active=null;video.pause();super.onPause();}
    /**
     * Removes every pending runnable, including the checkpoint, hide and scrub frame, before
     * stopping playback, so none can touch a released player.
     */
    @Override protected void onDestroy(){timer.removeCallbacksAndMessages(null);video.stopPlayback();super.onDestroy();}
}
