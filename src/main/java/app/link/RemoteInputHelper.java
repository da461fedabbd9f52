/*
 * Tags the remote-input results in an intent with the platform's free-form input source, used for
 * typed text.
 */
package app.link;

import android.app.RemoteInput;
import android.content.Intent;

public abstract class RemoteInputHelper {
    public static void markResultsSource(final Intent intent) {
        RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT);
    }
}
