package network;

import config.ServerConfiguration;

import util.LogTags;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Runs work on a worker thread and hands its result to a Handler.
 */
public abstract class BackgroundTask {

    protected abstract Object run(Context context, ServerConfiguration config) throws Exception;

    /**
     * Starts the work; the handler receives the result, or null when the work failed.
     */
    public void start(Context context, ServerConfiguration config, Handler handler) {
        new Thread(() -> {
            Object result = null;
            try {
                result = run(context, config);
            } catch (Exception e) {
                Log.e(LogTags.of(this), "Background task failed", e);
            }
            handler.sendMessage(handler.obtainMessage(0, result));
        }).start();
    }

    public abstract static class ResultCallback implements Handler.Callback {
        public abstract void onResult(Object result);

        @Override
        public boolean handleMessage(Message msg) {
            onResult(msg.obj);
            return true;
        }
    }
}
