/*
 * Plays a pass-through TV input full screen in a TvView, with a bottom panel of four buttons and a
 * status message. Each onResume posts tune after 100 ms. tune either opens the input or falls back
 * to choose, and choose picks among the pass-through inputs and calls tune again. TvView callbacks
 * set videoAvailable and the message. videoAvailable decides whether scheduleHide hides the panel
 * 4 seconds later. Key handling brings the panel back, and onPause and onDestroy drop pending
 * callbacks, mute and release audio, and reset the view.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputActivity extends Activity {
  private String inputId = "";
  private int revealKey;
  private boolean videoAvailable;
  private TvView tv;
  private LinearLayout panel;
  private TextView message;
  private Button primary;
  private InputAudioSession inputAudio;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Hides only while video plays and the window has focus, so the panel stays up over errors,
   * waiting states and an open chooser dialog.
   */
  private final Runnable hidePanel = () -> {
    if (videoAvailable && hasWindowFocus()) {
      panel.setVisibility(View.GONE);
      tv.requestFocus();
    }
  };

  /**
   * Returns the Arabic text for "ar". For "fr", "zh" and "ja" it looks up the English text in a
   * table, at column 0, 1 or 2. Any other language, or English text missing from the table,
   * returns the English as given. For example, language "ja" with "Retry" gives index 2, "再試行".
   * The table is rebuilt on every call.
   */
  private String t(String arabic, String english) {
    String language = UiSettings.language(this);
    if (language.equals("ar")) return arabic;
    int index = language.equals("fr")
        ? 0 : language.equals("zh")
            ? 1 : language.equals("ja") ? 2 : -1;
    if (index < 0) return english;
    Map<String, String[]> values = new HashMap<>();
    values.put("Change input", new String[] { "Changer d’entrée", "切换输入", "入力を変更" });
    values.put("Retry", new String[] { "Réessayer", "重试", "再試行" });
    values.put("TV settings", new String[] { "Réglages TV", "电视设置", "テレビ設定" });
    values.put("Back to Morph TV", new String[] { "Retour à Morph TV", "返回 Morph TV", "Morph TV に戻る" });
    values.put(
        "The firmware did not open this input inside the app. Try TV settings.",
        new String[] {
            "Le système ne permet pas cette entrée dans l’application. Essayez les réglages TV.",
            "系统无法在应用内打开此输入。请尝试电视设置。",
            "アプリ内で入力を開けません。テレビ設定をお試しください。"
        });
    values.put(
        "Input disconnected. Try again.",
        new String[] {
            "Entrée déconnectée. Réessayez.", "输入已断开，请重试。", "入力が切断されました。再試行してください。"
        });
    values.put(
        "Input playing · Back returns to Morph TV",
        new String[] {
            "Entrée en cours · Retour vers Morph TV",
            "输入播放中 · 返回键回到 Morph TV",
            "入力再生中 · 戻るで Morph TV へ"
        });
    values.put(
        "Waiting for input signal. Check the connected device and cable.",
        new String[] {
            "En attente du signal. Vérifiez l’appareil et le câble.",
            "正在等待输入信号。请检查设备和连接线。",
            "入力信号を待っています。機器とケーブルをご確認ください。"
        });
    values.put(
        "Opening input…", new String[] { "Ouverture de l’entrée…", "正在打开输入…", "入力を開いています…" });
    values.put(
        "Firmware blocked this input. Use TV settings.",
        new String[] {
            "Le système bloque cette entrée. Utilisez les réglages TV.",
            "系统阻止了此输入。请使用电视设置。",
            "この入力はシステムに拒否されました。テレビ設定をご利用ください。"
        });
    values.put(
        "No TV inputs are exposed to apps. Open TV settings.",
        new String[] {
            "Aucune entrée accessible aux applications. Ouvrez les réglages TV.",
            "应用无法访问电视输入。请打开电视设置。",
            "アプリが利用できる入力がありません。テレビ設定を開いてください。"
        });
    values.put("Choose input", new String[] { "Choisir une entrée", "选择输入", "入力を選択" });
    values.put("Back", new String[] { "Retour", "返回", "戻る" });
    return values.containsKey(english) ? values.get(english)[index] : english;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow()
        .addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    FrameLayout root = new FrameLayout(this);
    root.setBackground(new LoadingBackground(this));
    // The TvView must exist before InputAudioSession, because the session sets this view's stream
    // volume.
    tv = new TvView(this);
    inputAudio = new InputAudioSession(this, tv);
    root.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(20, 12, 20, 12);
    panel.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 230));
    message = new TextView(this);
    message.setTextColor(Color.WHITE);
    message.setTextSize(20);
    panel.addView(message);
    LinearLayout row = new LinearLayout(this);
    // The first button added becomes primary, so "Change input" is the button that gets focus
    // whenever showPanel runs.
    add(
        row, t("تبديل المدخل", "Change input"),
        this::choose);
    add(
        row, t("إعادة المحاولة", "Retry"),
        this::tune);
    add(
        row, t("إعدادات التلفزيون", "TV settings"),
        () -> SystemSettingsTools.openSystem(this));
    add(
        row, t("رجوع إلى Morph TV", "Back to Morph TV"),
        this::finish);
    panel.addView(row);
    root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    setContentView(root);
    // Every callback calls showPanel. Only onVideoAvailable sets videoAvailable to true, so only
    // that case lets the panel auto-hide.
    tv.setCallback(
        new TvView.TvInputCallback() {
          @Override
          public void onConnectionFailed(String input) {
            videoAvailable = false;
            showPanel();
            message.setText(
                t(
                    "النظام لم يسمح بفتح المدخل داخل التطبيق. جرّب إعدادات التلفزيون.",
                    "The firmware did not open this input inside the app. Try TV settings."));
          }

          @Override
          public void onDisconnected(String input) {
            videoAvailable = false;
            showPanel();
            message.setText(
                t(
                    "انقطع اتصال المدخل. جرّب إعادة المحاولة.",
                    "Input disconnected. Try again."));
          }

          @Override
          public void onVideoAvailable(String input) {
            videoAvailable = true;
            showPanel();
            scheduleHide();
            message.setText(
                t(
                    "المدخل يعمل · رجوع للعودة إلى Morph TV",
                    "Input playing · Back returns to Morph TV"));
          }

          @Override
          public void onVideoUnavailable(String input, int reason) {
            videoAvailable = false;
            showPanel();
            message.setText(
                t(
                    "في انتظار إشارة المدخل. تأكد من تشغيل الجهاز والكابل.",
                    "Waiting for input signal. Check the connected device and cable."));
          }
        });
    // A missing extra leaves an empty id, which tune passes to physical before tuning.
    inputId = getIntent().getStringExtra("inputId");
    if (inputId == null) inputId = "";
  }

  /**
   * Width 0 with weight 1 gives each button an equal share of the row. Focusing or clicking a
   * button restarts the hide timer, so the panel stays while the user is using it.
   */
  private void add(LinearLayout row, String text, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    if (primary == null) primary = button;
    button.setOnFocusChangeListener(
        (view, focused) -> {
          if (focused) scheduleHide();
        });
    button.setOnClickListener(
        view -> {
          action.run();
          scheduleHide();
        });
    row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Clears videoAvailable first, so the panel stays visible until the new input reports video.
   */
  private void tune() {
    videoAvailable = false;
    showPanel();
    try {
      TvInputManager manager =
          (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
      // A missing TV input service, or an id that physical does not accept, opens the chooser
      // instead of tuning.
      if (manager == null || !physical(inputId)) {
        choose();
        return;
      }
      message.setText(t("جاري فتح المدخل…", "Opening input…"));
      // Other app audio is stopped before focus is requested, and focus is requested before tune.
      // The session mutes the view until focus is granted.
      InputAudioHandoff.prepare(this);
      inputAudio.acquire();
      tv.tune(inputId, TvContract.buildChannelUriForPassthroughInput(inputId));
    } catch (RuntimeException ignored) {
      if (inputAudio != null) inputAudio.release();
      message.setText(
          t(
              "النظام منع فتح المدخل. استخدم إعدادات التلفزيون.",
              "Firmware blocked this input. Use TV settings."));
    }
  }

  /**
   * Accepts an input only when AndroidInputs.find returns an object whose "passthrough" flag is
   * true. A null result or any exception counts as not physical.
   */
  private boolean physical(String input) {
    try {
      JSONObject source = AndroidInputs.find(this, input);
      return source != null && source.optBoolean("passthrough");
    } catch (Exception ignored) {
      return false;
    }
  }

  private void choose() {
    try {
      JSONArray values = AndroidInputs.collect(this);
      List<JSONObject> physical = new ArrayList<>();
      // Keeps only entries flagged "passthrough", matching the check in physical, so a picked id
      // passes tune's test.
      for (int i = 0; i < values.length(); i++) {
        if (values.getJSONObject(i).optBoolean("passthrough")) {
          physical.add(values.getJSONObject(i));
        }
      }
      // With no pass-through inputs, only the message changes and no dialog opens.
      if (physical.isEmpty()) {
        message.setText(
            t(
                "الشاشة لا تعرض مداخل متاحة للتطبيق. افتح إعدادات التلفزيون.",
                "No TV inputs are exposed to apps. Open TV settings."));
        return;
      }
      String[] labels = new String[physical.size()];
      for (int i = 0; i < labels.length; i++) labels[i] = physical.get(i).optString("title");
      new AlertDialog.Builder(this)
          .setTitle(t("اختار المدخل", "Choose input"))
          .setItems(
              labels,
              (dialog, index) -> {
                // The picked index maps back into the filtered list, so labels and ids stay
                // aligned.
                inputId = physical.get(index).optString("id");
                tune();
              })
          .setNegativeButton(t("رجوع", "Back"), null)
          .show();
    } catch (Exception ignored) {
      message.setText(
          t(
              "النظام منع فتح المدخل. استخدم إعدادات التلفزيون.",
              "Firmware blocked this input. Use TV settings."));
    }
  }

  /**
   * Always cancels a pending hide first, then re-arms it only while video plays. Losing video
   * therefore cancels any countdown in flight.
   */
  private void scheduleHide() {
    handler.removeCallbacks(hidePanel);
    if (videoAvailable) handler.postDelayed(hidePanel, 4000);
  }

  private void showPanel() {
    if (panel != null) {
      panel.setVisibility(View.VISIBLE);
      // Moves focus to primary only when no panel button already holds it, so a user's current
      // choice is not taken away.
      if (primary != null && !panel.hasFocus()) primary.requestFocus();
    }
    scheduleHide();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (TvSourceKey.handle(this, event)) return true;
    int key = event.getKeyCode();
    // After a key has revealed the panel, its repeats and its release are swallowed. This keeps
    // the same press from also clicking the newly focused button. revealKey is cleared on
    // ACTION_UP.
    if (revealKey != 0 && key == revealKey) {
      if (event.getAction() == KeyEvent.ACTION_UP) revealKey = 0;
      return true;
    }
    boolean selection =
        key == KeyEvent.KEYCODE_DPAD_CENTER
            || key == KeyEvent.KEYCODE_ENTER
            || key == KeyEvent.KEYCODE_MENU
            || key == KeyEvent.KEYCODE_DPAD_UP
            || key == KeyEvent.KEYCODE_DPAD_DOWN
            || key == KeyEvent.KEYCODE_DPAD_LEFT
            || key == KeyEvent.KEYCODE_DPAD_RIGHT;
    if (selection && panel != null) {
      // The first navigation/selection key only reveals the hidden panel; the rest of that
      // key's events are swallowed until it is released.
      if (panel.getVisibility() != View.VISIBLE) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          revealKey = key;
          showPanel();
        }
        return true;
      }
      // While the panel is visible, each navigation press restarts the 4-second timer and then
      // goes on to normal dispatch.
      if (event.getAction() == KeyEvent.ACTION_DOWN) scheduleHide();
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Losing focus, for example to the chooser dialog, cancels the hide. Regaining focus re-arms
    // it if video plays.
    if (focused) scheduleHide();
    else handler.removeCallbacks(hidePanel);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ParentalTimer.window(this, getPackageName());
    // Tunes again on every resume. The 100 ms delay runs tune after the resume has finished, and
    // onPause removes it if the activity leaves first.
    handler.postDelayed(this::tune, 100);
  }

  @Override
  protected void onPause() {
    // Removing all callbacks drops both a pending tune and a pending hide, so neither runs after
    // the input is reset.
    handler.removeCallbacksAndMessages(null);
    if (inputAudio != null) inputAudio.release();
    tv.reset();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (inputAudio != null) inputAudio.release();
    tv.reset();
    super.onDestroy();
  }
}
