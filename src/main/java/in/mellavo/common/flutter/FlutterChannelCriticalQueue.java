/*
 * addToQueue appends a CriticalInfo or puts it first; processQueue's timer hands the current head
 * on at each tick after the first and at finish, so items added mid-run are also taken.
 */
package in.mellavo.common.flutter;

import android.os.CountDownTimer;

import java.util.ArrayList;

/**
 * Messages held for Dart until a channel can take them. processQueue drains one item per second,
 * over (size + 5) seconds, handing each to the processor and removing it once handed on.
 */
public class FlutterChannelCriticalQueue {

    public interface QueueProcessor {
        void process(CriticalInfo info);
    }

    public static class CriticalInfo {
        public String params;
        public boolean isActivity;

        CriticalInfo(String params, boolean isActivity) {
            this.params = params;
            this.isActivity = isActivity;
        }
    }

    private final ArrayList<CriticalInfo> queue = new ArrayList<>();

    public void addToQueue(String params, boolean isActivity, boolean addToFront) {
        CriticalInfo info = new CriticalInfo(params, isActivity);
        if (addToFront) queue.add(0, info);
        else queue.add(info);
    }

    public void processQueue(final QueueProcessor processor) {
        if (queue.isEmpty()) return;
        new CountDownTimer((queue.size() + 5) * 1000L, 1000) {
            // CountDownTimer ticks once right at start; skipping that tick spaces items a second
            // apart. Example: 2 items give a 7000 ms timer, handed on near 1 s and 2 s; later
            // ticks find nothing.
            private boolean firstTick = false;

            public void onTick(long millisUntilFinished) {
                if (firstTick) action();
                firstTick = true;
            }

            public void onFinish() {
                action();
            }

            private void action() {
                if (!queue.isEmpty()) {
                    CriticalInfo info = queue.get(0);
                    processor.process(info);
                    // Removing by object, not index 0, drops the handed item even if another was
                    // put ahead of it meanwhile.
                    queue.remove(info);
                }
            }
        }.start();
    }
}
