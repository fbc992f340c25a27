/*
 * An immutable menu row; the action is only stored here and runs when the code showing the menu
 * calls it.
 */
package local.tvmorph.tv;

/** One row of a player menu: its label, whether it is the current choice, and what choosing it does. */
final class PlayerChoice {
    final String label; final boolean checked; final Runnable action;
    PlayerChoice(String label, boolean checked, Runnable action) { this.label = label; this.checked = checked; this.action = action; }
}
