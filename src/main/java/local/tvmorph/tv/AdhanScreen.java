/*
 * Builds and shows a full-screen dialog over the given activity announcing prayer time, with a
 * focused button that runs the caller's stop callback. The text array is chosen from
 * UiSettings.language: Arabic, French, Chinese or Japanese, with English for anything else. In
 * every array, index 0 is the title, 1 is the resume note, 2 is the button label and 3 to 7 are
 * the prayer names in the order of keys. A background picture, a dark gradient and the text column
 * are stacked in a FrameLayout. Back or cancel also runs stop, and the caller keeps the returned
 * dialog to dismiss it.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

final class AdhanScreen {
    static Dialog show(Activity activity, String prayer, Runnable stop) throws Exception {
        String language = UiSettings.language(activity);
        // Every language array must keep eight entries in the same order, since indexes 0 to 7 are
        // read below.
        String[] text = language.equals("ar") ? new String[] {"حان وقت الصلاة", "المشاهدة تستكمل بعد انتهاء الأذان إذا كان الفيديو يعمل.", "إيقاف الأذان والرجوع", "الفجر", "الظهر", "العصر", "المغرب", "العشاء"} :
                language.equals("fr") ? new String[] {"C’est l’heure de la prière", "La vidéo reprend après l’Adhan si elle était en cours.", "Arrêter l’Adhan et revenir", "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"} :
                language.equals("zh") ? new String[] {"礼拜时间到了", "宣礼结束后，之前正在播放的视频将继续。", "停止宣礼并返回", "晨礼", "晌礼", "晡礼", "昏礼", "宵礼"} :
                language.equals("ja") ? new String[] {"礼拝の時間です", "再生中だった動画はアザーンの終了後に再開します。", "アザーンを停止して戻る", "ファジュル", "ズフル", "アスル", "マグリブ", "イシャー"} :
                new String[] {"It is time for prayer", "Video resumes after the Adhan if it was playing.", "Stop Adhan and return", "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        float density = activity.getResources().getDisplayMetrics().density;
        // Compact below 700 × 450 dp: 1920×1080 at density 2 is 960×540 dp, not compact; 1280×720
        // at density 2 is 640 dp wide, compact.
        boolean compact = activity.getResources().getDisplayMetrics().widthPixels / density < 700 || activity.getResources().getDisplayMetrics().heightPixels / density < 450;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF071A2A);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background picture is optional; a failure to load it is ignored.
        try (InputStream input = activity.getAssets().open("tv/assets/prayer-pause-v1.webp")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the bitmap's memory; the
            // picture needs no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            image.setImageBitmap(BitmapFactory.decodeStream(input, null, options));
        } catch (Exception ignored) {}
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(activity);
        // Nearly opaque on the left, where the text column sits, fading to light on the right so
        // the picture shows.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xDD04101A, 0x3304101A}));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (40 * density);
        body.setPadding(pad, (int) (24 * density), pad, (int) (24 * density));
        // Arabic lays the column out right to left; the others stay left to right.
        body.setLayoutDirection(language.equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Non-compact screens give the column 68% of the width, pinned to the absolute left edge.
        root.addView(body, new FrameLayout.LayoutParams(compact ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.68), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        TextView brand = text(activity, "MORPH TV", compact ? 16 : 22);
        brand.setTextColor(0xFF9DDFF1);
        body.addView(brand);
        body.addView(text(activity, text[0], compact ? 30 : 48));
        String prayerName = "";
        String[] keys = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        // The prayer argument must match an English key exactly; anything else leaves the name
        // empty and its line is skipped.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(prayer)) prayerName = text[i + 3];
        if (!prayerName.isEmpty()) body.addView(text(activity, prayerName, compact ? 25 : 36));
        body.addView(text(activity, text[1], compact ? 16 : 23));
        Button stopButton = new Button(activity);
        stopButton.setText(text[2]);
        stopButton.setAllCaps(false);
        stopButton.setTextColor(0xFFFFFFFF);
        stopButton.setTextSize(compact ? 16 : 24);
        stopButton.setMinHeight((int) (56 * density));
        stopButton.setPadding((int) (22 * density), 0, (int) (22 * density), 0);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xDD163C58);
        button.setCornerRadius(14 * density);
        button.setStroke((int) (2 * density), 0xFFB2F1FF);
        stopButton.setBackground(button);
        stopButton.setOnClickListener(view -> stop.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (24 * density);
        body.addView(stopButton, params);
        dialog.setContentView(root);
        // Cancel, such as the back key, runs stop; dismiss only drops the bitmap, because stop
        // dismisses the dialog itself.
        dialog.setOnCancelListener(done -> stop.run());
        dialog.setOnDismissListener(done -> image.setImageDrawable(null));
        dialog.show();
        Window window = dialog.getWindow();
        // Size and keep-screen-on are set after show, which creates the window, and keep the
        // display awake while the dialog is up.
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Focusing the button lets a remote's select key stop the adhan straight away.
        stopButton.requestFocus();
        return dialog;
    }

    /**
     * Size is in sp, the default unit of setTextSize, so it scales with the user's font setting.
     */
    private static TextView text(Activity activity, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(size);
        // This padding is raw pixels, not scaled by density as the other sizes are.
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    private AdhanScreen() {}
}
