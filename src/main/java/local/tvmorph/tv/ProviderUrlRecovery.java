/*
 * Allows one recovery attempt only for the first of exactly two candidates, when the state is
 * unchanged and the response was 403, 404 or 410.
 */
package local.tvmorph.tv;

final class ProviderUrlRecovery {
    static boolean shouldTry(boolean stateChanged, int index, int count, int responseCode) {
        return !stateChanged && index == 0 && count == 2 &&
                (responseCode == 403 || responseCode == 404 || responseCode == 410);
    }
}
