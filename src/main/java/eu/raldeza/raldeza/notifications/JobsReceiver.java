package eu.raldeza.raldeza.notifications;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import eu.raldeza.raldeza.MainActivity;

/**
 * Passed to JobsService in the "receiver" extra. A result sent through it arrives on the main thread
 * and is handed to MainActivity's Message, which shows it.
 */
public class JobsReceiver extends ResultReceiver {

    private final MainActivity.Message message;

    public JobsReceiver(MainActivity.Message message) {
        super(new Handler(Looper.getMainLooper()));
        this.message = message;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        message.displayMessage(resultCode, resultData);
    }
}
