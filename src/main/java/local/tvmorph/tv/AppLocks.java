/*
 * Gates app launches and the parental-control screens behind numeric PINs kept in a private
 * SharedPreferences file. guard first defers to ParentalTimer, then, for a locked app, opens a
 * verify prompt against that app's own PIN verifier or the parent one. settings, parent, appPin,
 * unlockApp and timerSettings run their follow-up only after verify or newPin succeeds. PIN checks
 * and verifier creation run on one background executor and report back on the UI thread, and every
 * verifier shares one failure counter and retry time. The prompts map allows one unlock dialog per
 * activity: an entry is added when the dialog is built and removed on dismiss.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; all state lives in the preferences file (keys "apps", "verifier",
 * "appPin:<id>", "failures", "retryAt") plus the two static fields below.
 */
final class AppLocks {
    /**
     * A single worker thread runs PinSecret work one task at a time, keeping slow PIN checks and
     * verifier creation off the UI thread; results are posted back with runOnUiThread.
     */
    private static final ExecutorService crypto =
            Executors.newSingleThreadExecutor();

    /**
     * Marks activities that already show an unlock prompt so a second guard call cannot stack
     * another dialog; weak keys let a finished activity be collected even if its entry was never
     * removed.
     */
    private static final Map<Activity, Boolean> prompts =
            new WeakHashMap<>();

    /**
     * Every read and write in this class goes through this one private preferences file, so
     * clearing it in the menu wipes all PINs, lock choices and retry state together.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(
                "tvmorph-app-locks",
                Context.MODE_PRIVATE
        );
    }

    private static String t(
            Context c,
            String ar,
            String en
    ) {
        return FamilyText.t(c, ar, en);
    }

    /**
     * Returns a fresh copy of the stored locked-app set, because the set handed out by
     * SharedPreferences must not be modified; appPin and unlockApp add to or remove from this copy
     * and write it back.
     */
    private static Set<String> ids(Context c) {
        return new HashSet<>(
                prefs(c).getStringSet(
                        "apps",
                        Collections.emptySet()
                )
        );
    }

    /**
     * The parent PIN counts as set once a non-empty verifier is stored; nothing here checks the
     * verifier's format.
     */
    static boolean configured(Context c) {
        return !prefs(c).getString(
                "verifier",
                ""
        ).isEmpty();
    }

    /**
     * An app is locked only while a parent PIN exists, and then if it is in the locked set or has
     * its own PIN verifier; so after a full clear no app stays locked.
     */
    static boolean locked(Context c, String id) {
        return configured(c) && (
                ids(c).contains(id) ||
                !prefs(c).getString("appPin:" + id, "").isEmpty()
        );
    }

    /**
     * Builds the shared PIN input: one line, numeric password entry, at most 8 characters, with
     * Done as the keyboard action that editorSubmit turns into a tap on the positive button.
     */
    private static EditText field(
            Activity a,
            String hint
    ) {
        EditText input = new EditText(a);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setImeOptions(
                EditorInfo.IME_ACTION_DONE
        );
        input.setInputType(
                InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
        );
        input.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(8)
                }
        );
        // Keeps typed digits out of the saved view state, so a recreated activity does not restore
        // a half-entered PIN.
        input.setSaveEnabled(false);

        return input;
    }

    /**
     * Runs allowed at once for an unlocked app, or only after a correct PIN; if the timer refuses
     * or the prompt cannot open, allowed never runs and the caller gets no signal.
     */
    static void guard(
            Activity a,
            String id,
            Runnable allowed
    ) {
        // The time-allowance check comes before the lock, so an app out of time is refused even
        // when its PIN is known.
        if (!ParentalTimer.allow(a, id)) {
            return;
        }

        if (locked(a, id)) {
            // An app with its own PIN is checked against that PIN, otherwise against the parent PIN.
            String appKey = "appPin:" + id;
            verify(
                    a,
                    prefs(a).getString(
                            appKey,
                            ""
                    ).isEmpty()
                            ? "verifier"
                            : appKey,
                    allowed
            );
        } else {
            allowed.run();
        }
    }

    /**
     * Shortcut that checks the entered PIN against the parent verifier.
     */
    private static void verify(
            Activity a,
            Runnable allowed
    ) {
        verify(
                a,
                "verifier",
                allowed
        );
    }

    /**
     * Shows the unlock dialog and runs allowed after a PIN that matches the verifier stored under
     * verifierKey. It does nothing when the activity is going away or already has a prompt open.
     */
    private static void verify(
            Activity a,
            String verifierKey,
            Runnable allowed
    ) {
        // An already-open prompt makes this call a silent no-op, so a repeated key press cannot
        // open a second dialog.
        if (
                a.isFinishing() ||
                a.isDestroyed() ||
                prompts.containsKey(a)
        ) {
            return;
        }

        // Paired with the remove in the dismiss listener; every way the dialog closes clears the
        // mark so the next guard can prompt again.
        prompts.put(a, true);
        EditText in = field(
                a,
                t(
                        a,
                        "الرقم السري · ٤ إلى ٨ أرقام",
                        "PIN · 4–8 digits"
                )
        );

        // The buttons are given null listeners here and the positive one is rewired after show, so
        // a wrong PIN leaves the dialog open instead of closing it automatically.
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(
                        t(
                                a,
                                "التطبيق مقفول",
                                "App locked"
                        )
                )
                .setView(in)
                .setPositiveButton(
                        t(
                                a,
                                "فتح",
                                "Unlock"
                        ),
                        null
                )
                .setNegativeButton(
                        t(
                                a,
                                "إلغاء",
                                "Cancel"
                        ),
                        null
                )
                .create();

        dialog.setOnDismissListener(d -> {
            prompts.remove(a);
            hideKeyboard(a, in);
        });
        // Lets Done or Enter on the remote trigger the same Unlock path as the button.
        editorSubmit(
                in,
                dialog
        );

        // The positive button exists only once the dialog is shown, so focus and the Unlock
        // handler are attached here.
        dialog.setOnShowListener(d -> {
            in.requestFocus();
            dialog.getButton(
                    AlertDialog.BUTTON_POSITIVE
            ).setOnClickListener(v -> {
                // Milliseconds left in the lockout; retryAt is 0 when none is active, giving a
                // negative wait.
                long wait = prefs(a)
                        .getLong("retryAt", 0L)
                        - System.currentTimeMillis();

                // Seconds are rounded up so a partial second still shows as one: wait 1500 ms
                // gives (1500+999)/1000 = 2 seconds.
                if (wait > 0) {
                    in.setError(
                            t(
                                    a,
                                    "محاولات كثيرة. انتظر ",
                                    "Too many attempts. Wait "
                            ) +
                            (
                                    (wait + 999L) /
                                    1000L
                            ) +
                            t(
                                    a,
                                    " ثانية.",
                                    " seconds."
                            )
                    );

                    return;
                }

                String pin =
                        in.getText().toString();
                // The field is emptied straight after reading, so a wrong or valid PIN never stays
                // visible in the dialog.
                in.setText("");

                // Bad-format input is rejected before any background work and does not count
                // toward the failure limit.
                if (!PinSecret.valid(pin)) {
                    in.setError(
                            t(
                                    a,
                                    "استخدم ٤ إلى ٨ أرقام.",
                                    "Use 4–8 digits."
                            )
                    );

                    return;
                }

                Button positive =
                        dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE
                        );
                // Disabling the button blocks repeat taps and, through editorSubmit's isEnabled
                // check, repeat Enter presses while a check is in flight.
                positive.setEnabled(
                        false
                );
                // The verifier is read on the UI thread before the check so the result can be
                // compared against the current value afterwards.
                String expectedVerifier =
                        prefs(a).getString(
                                verifierKey,
                                ""
                        );
                crypto.execute(() -> {
                    boolean match = false;

                    // Any exception from PinSecret is treated as a non-match, so a broken verifier
                    // shows as an incorrect PIN.
                    try {
                        match = PinSecret.matches(
                                pin,
                                expectedVerifier
                        );
                    } catch (Exception ignored) {}

                    final boolean accepted = match;
                    a.runOnUiThread(() -> {
                        // If the activity died or the dialog closed during the check, the result
                        // is dropped: allowed does not run and the failure count is not touched.
                        if (
                                a.isDestroyed() ||
                                !dialog.isShowing()
                        ) {
                            return;
                        }

                        // Re-enabled on both outcomes so the user can retry after a wrong PIN.
                        positive.setEnabled(
                                true
                        );
                        // The stored verifier must not have changed while the check was running.
                        if (
                                accepted &&
                                expectedVerifier.equals(
                                        prefs(a).getString(
                                                verifierKey,
                                                ""
                                        )
                                )
                        ) {
                            // A correct PIN resets the shared counter and lockout, so earlier
                            // misses on any lock no longer count.
                            prefs(a).edit()
                                    .putInt(
                                            "failures",
                                            0
                                    )
                                    .putLong(
                                            "retryAt",
                                            0L
                                    )
                                    .apply();
                            // Dismissing first runs the dismiss listener, which clears the prompt
                            // mark and hides the keyboard before allowed starts.
                            dialog.dismiss();
                            allowed.run();
                        } else {
                            // Every fifth failure starts a 30 second lockout.
                            int failures = prefs(a)
                                    .getInt(
                                            "failures",
                                            0
                                    ) + 1;
                            // The counter and lockout are shared by the parent PIN and every app
                            // PIN. With 4 stored failures, a miss makes failures 5, which stores 0
                            // and retryAt now plus 30000 ms; a match that fails the
                            // verifier-change check also counts here.
                            prefs(a).edit()
                                    .putInt(
                                            "failures",
                                            failures >= 5
                                                    ? 0
                                                    : failures
                                    )
                                    .putLong(
                                            "retryAt",
                                            failures >= 5
                                                    ? System.currentTimeMillis() +
                                                      30_000L
                                                    : 0L
                                    )
                                    .apply();
                            in.setError(
                                    t(
                                            a,
                                            "الرقم غير صحيح.",
                                            "Incorrect PIN."
                                    )
                            );
                        }
                    });
                });
            });
        });

        dialog.show();
    }

    /**
     * Shortcut that sets or replaces the parent PIN.
     */
    private static void newPin(
            Activity a,
            Runnable done
    ) {
        newPin(
                a,
                "verifier",
                done
        );
    }

    /**
     * Asks for a new PIN twice, stores its verifier under verifierKey, then runs done; on cancel
     * or failure done never runs.
     */
    private static void newPin(
            Activity a,
            String verifierKey,
            Runnable done
    ) {

        // Stacks the two PIN fields vertically inside the dialog; the padding values are raw
        // pixels.
        LinearLayout box =
                new LinearLayout(a);
        box.setOrientation(
                LinearLayout.VERTICAL
        );
        box.setPadding(
                28,
                12,
                28,
                12
        );

        EditText first = field(
                a,
                t(
                        a,
                        "رقم جديد · ٤ إلى ٨ أرقام",
                        "New PIN · 4–8 digits"
                )
        );
        EditText second = field(
                a,
                t(
                        a,
                        "أعد كتابة الرقم",
                        "Confirm PIN"
                )
        );

        box.addView(first);
        box.addView(second);

        // The title tells a parent PIN ("verifier") apart from any per-app key.
        AlertDialog dialog =
                new AlertDialog.Builder(a)
                        .setTitle(
                                t(
                                        a,
                                        verifierKey.equals("verifier")
                                                ? "تعيين الرقم السري للأهل"
                                                : "تعيين رقم سري لهذا التطبيق",
                                        verifierKey.equals("verifier")
                                                ? "Set app-lock PIN"
                                                : "Set app PIN"
                                )
                        )
                        .setView(box)
                        .setPositiveButton(
                                t(
                                        a,
                                        "حفظ",
                                        "Save"
                                ),
                                null
                        )
                        .setNegativeButton(
                                t(
                                        a,
                                        "إلغاء",
                                        "Cancel"
                                ),
                                null
                        )
                        .create();

        // As in verify, the Save handler replaces the default one so a rejected PIN keeps the
        // dialog open.
        dialog.setOnShowListener(d ->
                dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE
                ).setOnClickListener(v -> {
                    String pin =
                            first.getText().toString();

                    // Only the first field is format-checked; the second just has to equal it.
                    if (!PinSecret.valid(pin)) {
                        first.setError(
                                t(
                                        a,
                                        "استخدم ٤ إلى ٨ أرقام.",
                                        "Use 4–8 digits."
                                )
                        );
                        return;
                    }

                    // Both fields keep their text on a mismatch so only the confirmation needs
                    // retyping.
                    if (
                            !pin.equals(
                                    second.getText().toString()
                            )
                    ) {
                        second.setError(
                                t(
                                        a,
                                        "الرقمان مختلفان.",
                                        "PINs do not match."
                                )
                        );
                        return;
                    }

                    // Both fields are cleared once the PIN is accepted, before the slower verifier
                    // creation starts.
                    first.setText("");
                    second.setText("");
                    Button positive =
                            dialog.getButton(
                                    AlertDialog.BUTTON_POSITIVE
                            );
                    // Prevents a second save from being queued while the verifier is being
                    // created.
                    positive.setEnabled(
                            false
                    );
                    // Verifier creation runs on the shared worker thread; a slow verify task ahead
                    // of it delays this save.
                    crypto.execute(() -> {
                        try {
                            String verifier =
                                    PinSecret.create(pin);
                            // The preferences are written on the UI thread, and only if the dialog
                            // is still open, so cancelling during creation saves nothing.
                            a.runOnUiThread(() -> {
                                if (
                                        a.isDestroyed() ||
                                        !dialog.isShowing()
                                ) {
                                    return;
                                }

                                // A new PIN also resets the shared counter and lockout so it can
                                // be tried at once.
                                prefs(a).edit()
                                        .putString(
                                                verifierKey,
                                                verifier
                                        )
                                        .putInt(
                                                "failures",
                                                0
                                        )
                                        .putLong(
                                                "retryAt",
                                                0L
                                        )
                                        .apply();

                                dialog.dismiss();
                                done.run();
                            });
                        } catch (Exception ignored) {
                            // Failure re-enables Save and shows an error; the fields were already
                            // cleared, so both PINs must be typed again.
                            a.runOnUiThread(() -> {
                                if (!dialog.isShowing()) {
                                    return;
                                }

                                positive.setEnabled(
                                        true
                                );

                                first.setError(
                                        t(
                                                a,
                                                "تعذّر حفظ الرقم. حاول مرة أخرى.",
                                                "Could not save PIN. Try again."
                                        )
                                );
                            });
                        }
                    });
                })
        );
        // Hides the keyboard using the second field's window token, which both fields share, since
        // focus may be on either one.
        dialog.setOnDismissListener(d ->
                hideKeyboard(a, second)
        );
        // Overrides field's Done so the first field's keyboard action moves to the confirmation
        // field instead of submitting.
        first.setImeOptions(
                EditorInfo.IME_ACTION_NEXT
        );
        // Only the confirmation field submits, so pressing Enter in the first field cannot save an
        // unconfirmed PIN.
        editorSubmit(
                second,
                dialog
        );

        dialog.show();
        // Focus is requested after show so the first field starts with input focus when the dialog
        // opens.
        first.requestFocus();
    }

    /**
     * Best effort: any failure, such as a missing input service, is ignored because the keyboard
     * may simply not be open.
     */
    private static void hideKeyboard(Activity a, View view) {
        try {
            ((InputMethodManager)
                    a.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            view.getWindowToken(),
                            0
                    );
        } catch (Exception ignored) {}
    }

    /**
     * Maps the keyboard Done action or a hardware Enter key-down to a click on the dialog's
     * positive button, going through the same checks a real tap does.
     */
    private static void editorSubmit(
            EditText input,
            AlertDialog dialog
    ) {
        input.setOnEditorActionListener((view, action, event) -> {
            // A null event means the action came from the on-screen keyboard, so only the action
            // code decides; key-up events do not count as Enter.
            boolean enter =
                    event != null &&
                    event.getKeyCode() ==
                            KeyEvent.KEYCODE_ENTER &&
                    event.getAction() ==
                            KeyEvent.ACTION_DOWN;
            // Returning false for other actions leaves their default handling alone.
            if (
                    action != EditorInfo.IME_ACTION_DONE &&
                    !enter
            ) {
                return false;
            }

            // Skips the click while the button is disabled during a background check, but still
            // consumes the key so nothing else reacts to it.
            if (
                    dialog.isShowing() &&
                    dialog.getButton(
                            AlertDialog.BUTTON_POSITIVE
                    ).isEnabled()
            ) {
                dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE
                ).performClick();
            }

            return true;
        });
    }

    /**
     * Entry point for the parental-control screen: with a PIN set it asks for it, otherwise it
     * explains the feature and offers to create one; both paths end in the menu.
     */
    static void settings(TvActivity a) {
        if (configured(a)) {
            verify(a, () -> menu(a));
        } else {
            // The intro dialog's Set PIN uses a builder listener, so the intro closes before the
            // new-PIN dialog appears.
            new AlertDialog.Builder(a)
                    .setTitle(
                            t(
                                    a,
                                    "الرقابة الأبوية",
                                    "Parental controls"
                            )
                    )
                    .setMessage(
                            t(
                                    a,
                                    "عيّن رقمًا سريًا للأهل لإدارة القفل والوقت لكل تطبيق على حدة. كل تطبيق يمكن أن يكون له رقمه الخاص. توقيت التطبيقات الخارجية يحتاج خدمة التنقل الاختيارية. الرقم لا يُحفظ كنص واضح ولا يُرسل للموبايل.",
                                    "Set a parent PIN to manage individual app locks and time allowances. Each app can have its own PIN. External app timers need the optional navigation service. Your PIN is not stored as plain text or sent to the phone."
                            )
                    )
                    .setPositiveButton(
                            t(
                                    a,
                                    "تعيين رقم سري",
                                    "Set PIN"
                            ),
                            (d, w) ->
                                    newPin(
                                            a,
                                            () -> menu(a)
                                    )
                    )
                    .setNegativeButton(
                            t(
                                    a,
                                    "رجوع",
                                    "Back"
                                    ),
                            null
                    )
                    .show();
        }
    }

    /**
     * Builds the parental menu; each choice opens its own screen, and only Change PIN returns here
     * through newPin's callback.
     */
    private static void menu(TvActivity a) {
        new AlertDialog.Builder(a)
                .setTitle(
                        t(
                                a,
                                "الرقابة الأبوية",
                                "Parental controls"
                        )
                )
                .setItems(
                        new String[]{
                                t(
                                        a,
                                        "اختيار التطبيقات المقفولة",
                                        "Choose locked apps"
                                ),
                                t(
                                        a,
                                        "وقت التطبيقات المسموح",
                                        "App time allowances"
                                ),
                                t(
                                        a,
                                        "تغيير الرقم السري للأهل",
                                        "Change PIN"
                                ),
                                t(
                                        a,
                                        "إلغاء الرقم والقفل",
                                        "Remove PIN and locks"
                                )
                        },
                        (d, w) -> {

                            // The item index follows the array order above: 0 locked apps, 1 time
                            // allowances, 2 change PIN, anything else remove all.
                            if (w == 0) {
                                choose(a);
                            } else if (w == 1) {
                                chooseTime(a);
                            } else if (w == 2) {
                                // Replacing the parent PIN leaves each app's own PIN verifier in
                                // place.
                                newPin(
                                        a,
                                        () -> menu(a)
                                );
                            } else {
                                new AlertDialog.Builder(a)
                                        .setMessage(
                                                t(
                                                        a,
                                                        "إلغاء قفل كل التطبيقات؟",
                                                        "Remove all app locks?"
                                                )
                                        )
                                        .setPositiveButton(
                                                t(
                                                        a,
                                                        "إلغاء القفل",
                                                        "Remove locks"
                                                ),
                                                (dialog, which) -> {
                                                    // Clearing the whole file removes the parent
                                                    // verifier, every app PIN, the locked set and the
                                                    // retry state, so locked then returns false for
                                                    // every app; ParentalTimer state is cleared with it.
                                                    prefs(a).edit()
                                                            .clear()
                                                            .apply();
                                                    ParentalTimer
                                                            .clear(a);
                                                }
                                        )
                                        .setNegativeButton(
                                                t(
                                                        a,
                                                        "رجوع",
                                                        "Back"
                                                        ),
                                                null
                                        )
                                        .show();
                            }
                        }
                )
                .setNegativeButton(
                        t(
                                a,
                                "رجوع",
                                "Back"
                        ),
                        null
                )
                .show();
    }

    /**
     * Shows every installed app as a checkbox, ticked when its id is in the locked set, and writes
     * the new set on Save.
     */
    private static void choose(TvActivity a) {
        try {
            // Any failure here, from reading the app list or a missing "id" or "name", skips the
            // dialog and shows the toast below.
            JSONArray apps =
                    a.apps();
            String[] names =
                    new String[apps.length()];
            String[] installIds =
                    new String[apps.length()];
            boolean[] checked =
                    new boolean[apps.length()];
            // A private copy from ids, so ticking boxes changes nothing until Save.
            Set<String> selected =
                    ids(a);

            for (int i = 0; i < apps.length(); i++) {
                JSONObject app =
                        apps.getJSONObject(i);

                installIds[i] =
                        app.getString("id");
                names[i] =
                        app.getString("name");
                checked[i] =
                        selected.contains(
                                installIds[i]
                        );
            }

            // The checked array is both the starting state and the live selection; the listener
            // keeps it in step as boxes change.
            new AlertDialog.Builder(a)
                    .setTitle(
                            t(
                                    a,
                                    "اختيار التطبيقات المقفولة",
                                    "Choose locked apps"
                            )
                    )
                    .setMultiChoiceItems(
                            names,
                            checked,
                            (d, w, c) ->
                                    checked[w] = c
                    )
                    .setPositiveButton(
                            t(
                                    a,
                                    "حفظ",
                                    "Save"
                            ),
                            (d, w) -> {
                                // The new set holds only listed ids, so a stored id that is no
                                // longer in the app list drops out of the set, though an own PIN
                                // stored for it is kept.
                                Set<String> out =
                                        new HashSet<>();

                                for (int i = 0; i < installIds.length; i++) {
                                    if (checked[i]) {
                                        out.add(
                                                installIds[i]
                                        );
                                    }
                                }
                                // The set write and the PIN removals share one editor so they are
                                // applied together.
                                SharedPreferences.Editor editor =
                                        prefs(a).edit()
                                                .putStringSet(
                                                        "apps",
                                                        out
                                                );

                                // Unlocked apps also lose their own PIN.
                                for (String id : installIds) {
                                    if (!out.contains(id)) {
                                        editor.remove(
                                                "appPin:" +
                                                id
                                        );
                                    }
                                }

                                editor.apply();
                            }
                    )
                    .setNegativeButton(
                            t(
                                    a,
                                    "إلغاء",
                                    "Cancel"
                            ),
                            null
                    )
                    .show();
        } catch (Exception ignored) {
            // A long toast reports that the app list could not be read; no lock settings change.
            Toast.makeText(
                    a,
                    t(
                            a,
                            "تعذّر قراءة التطبيقات.",
                            "Could not read TV apps."
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Runs done after the parent PIN is entered, or, if none exists yet, after one is created;
     * cancelling either dialog means done never runs.
     */
    static void parent(
            Activity a,
            Runnable done
    ) {
        if (configured(a)) {
            verify(
                    a,
                    done
            );
        } else {
            newPin(
                    a,
                    done
            );
        }
    }

    /**
     * Gives one listed app its own PIN after parent approval; unknown ids are ignored.
     */
    static void appPin(
            TvActivity a,
            String id
    ) {
        if (!valid(a, id)) return;

        // With no parent PIN yet, this chain first creates the parent PIN and then opens the app
        // PIN dialog.
        parent(a, () -> newPin(
                a,
                "appPin:" + id,
                () -> {
                    // Runs only after the app verifier is saved; adding the id to the set as well
                    // keeps the app ticked in the locked-apps chooser.
                    Set<String> locked = ids(a);
                    locked.add(id);
                    prefs(a).edit()
                            .putStringSet("apps", locked)
                            .apply();
                }
        ));
    }

    /**
     * After parent approval, removes one listed app from the locked set and drops its own PIN in
     * the same write, so locked returns false for it.
     */
    static void unlockApp(
            TvActivity a,
            String id
    ) {
        if (!valid(a, id)) return;
        parent(a, () -> {
            Set<String> locked = ids(a);
            locked.remove(id);
            prefs(a).edit()
                    .putStringSet("apps", locked)
                    .remove("appPin:" + id)
                    .apply();
        });
    }

    /**
     * True only when the id matches an "id" entry in the current app list; a read error or a null
     * id makes it false.
     */
    static boolean valid(
            TvActivity a,
            String id
    ) {
        try {
            JSONArray apps = a.apps();
            for (int i = 0; i < apps.length(); i++) {
                if (
                        id.equals(
                                apps.getJSONObject(i)
                                        .getString("id")
                        )
                ) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Opens the timer settings for one app, but only after parent approval; unlike appPin and
     * unlockApp, the id is not checked against the app list.
     */
    static void timerSettings(
            Activity a,
            String id
    ) {
        parent(a, () ->
                ParentalTimer.configure(
                        a,
                        id
                )
        );
    }

    /**
     * Lists every app with its remaining time and opens ParentalTimer settings for the chosen one;
     * it is reached from the menu, so no extra PIN check is made here.
     */
    private static void chooseTime(
            TvActivity a
    ) {
        try {
            JSONArray apps = a.apps();
            String[] names =
                    new String[apps.length()];
            String[] ids =
                    new String[apps.length()];

            for (int i = 0; i < apps.length(); i++) {
                JSONObject app =
                        apps.getJSONObject(i);
                ids[i] = app.getString("id");
                // A negative value from ParentalTimer.remaining is shown as no time limit.
                long rem =
                        ParentalTimer.remaining(
                                a,
                                ids[i]
                        );

                // Milliseconds are rounded up to whole minutes: rem 60001 gives
                // (60001+59999)/60000 = 2, and rem 0 gives 0.
                names[i] =
                        app.getString("name") +
                        " · " +
                        (
                                rem < 0
                                        ? t(
                                                a,
                                                "بدون حد زمني",
                                                "No time limit"
                                          )
                                        : t(
                                                a,
                                                "الدقائق المتبقية: ",
                                                "Remaining minutes: "
                                          ) +
                                          ((rem + 59_999L) / 60_000L)
                        );
            }

            // ids is indexed in the same order as names, so the tapped position selects the
            // matching app.
            new AlertDialog.Builder(a)
                    .setTitle(
                            t(
                                    a,
                                    "وقت التطبيقات المسموح",
                                    "App time allowances"
                            )
                    )
                    .setItems(
                            names,
                            (d, w) ->
                                    ParentalTimer.configure(
                                            a,
                                            ids[w]
                                    )
                    )
                    .setNegativeButton(
                            t(
                                    a,
                                    "رجوع",
                                    "Back"
                            ),
                            null
                    )
                    .show();
        } catch (Exception ignored) {
            // As in the locked-apps chooser, a failed read of the app list says so.
            Toast.makeText(
                    a,
                    t(
                            a,
                            "تعذّر قراءة التطبيقات.",
                            "Could not read TV apps."
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
