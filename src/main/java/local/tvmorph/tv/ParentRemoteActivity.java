/*
 * Handles a parental-control request from the phone. Once a parent approves through
 * AppLocks.parent, it either stops the ParentalTimer for the package named in the intent or sets
 * it to a number of minutes.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class ParentRemoteActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    TextView t = new TextView(this);
    t.setText(FamilyText.t(this,
      "طلب رقابة أبوية من الموبايل — أدخل رقم الأهل للموافقة",
      "Phone parental-control request — enter the parent PIN to approve"));
    t.setTextSize(28); t.setPadding(48,48,48,48); setContentView(t);
    String packageName = getIntent().getStringExtra("app");
    String operation = getIntent().getStringExtra("operation");
    // A default of -1 makes a missing extra fail the 1 to 1440 minute range, which is one day.
    int minutes = getIntent().getIntExtra("minutes", -1);
    if (packageName != null && AppLocks.configured(this)) {
      // The activity finishes inside the approval callback; an unknown operation finishes without
      // any change.
      AppLocks.parent(this, () -> { if ("stop".equals(operation)) ParentalTimer.stop(this, packageName); else if ("time".equals(operation) && minutes >= 1 && minutes <= 1440) ParentalTimer.set(this, packageName, minutes); finish(); });
    } else {
      // The activity stays open showing this message when the package extra is missing or no
      // parent PIN is configured.
      t.setText(FamilyText.t(this,
        "عيّن رقم الأهل أولًا من إعدادات Morph TV ← الرقابة الأبوية، ثم أعد الطلب.",
        "Set a parent PIN in Morph TV Settings > Parental controls, then retry."));
    }
  }
}
