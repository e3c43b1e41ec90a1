/*
 * Runs the native speech recognizer in PilotCmdActivity on a single worker thread and reports each
 * outcome back through srHandler to an optional listener. The constructor queues initialization at
 * once, and recog and loadTask queue their own jobs behind it, so these jobs run in the order they
 * were submitted. Each job packs its status or result into a Message Bundle. The handler then
 * unpacks the Bundle and calls the matching listener method. Because srHandler is built with the
 * no-argument Handler constructor, it binds to the Looper of the thread that constructs PilotCmd,
 * and callbacks arrive on that thread.
 */
package itri.icle100.pilotCmd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import itri.icl.quiz.CONFIG;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PilotCmd {
    /**
     * INIT, LOADTASK and RESULT are used as Message.what codes, while INIT_FAIL, LOADTASK_FAIL,
     * TASK_NOT_EXISTS and Success are status values carried in "state" or passed to the listener.
     */
    public static final int INIT = 2;
    public static final int INIT_FAIL = 256;
    public static final int LOADTASK = 3;
    public static final int LOADTASK_FAIL = 257;
    public static final int RESULT = 1;
    public static final int Success = 0;
    public static final int TASK_NOT_EXISTS = 258;
    /**
     * May stay null, in which case every result is dropped in the handler; it is read on the
     * handler's thread and written by setPiliotCmdListener on the caller's thread.
     */
    OnPiliotCmdListener onPiliotCmdListener;
    /**
     * The task name is appended with no separator, so this path must end in "/"; for example, task
     * "abc" becomes "/sdcard/quiz/data/abc".
     */
    private String rootPath = "/sdcard/quiz/data/";
    // Delivers worker-thread results to the listener on the handler's thread
    private final Handler srHandler = new Handler() {
        // A missing "state" reads as -10. With no listener set, the message is dropped.
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case RESULT:
                    String Tresult = b.getString("result", "");
                    short[] Tbuffer = b.getShortArray("buffer");
                    if (PilotCmd.this.onPiliotCmdListener != null) {
                        // Recognition always reports Success, whatever text came back, together
                        // with the sample buffer taken from the Bundle.
                        PilotCmd.this.onPiliotCmdListener.onPiliotCmdRet(Success, Tresult, Tbuffer);
                        return;
                    }
                    return;
                case INIT:
                    int state = b.getInt("state", -10);
                    if (PilotCmd.this.onPiliotCmdListener != null) {
                        PilotCmd.this.onPiliotCmdListener.onPiliotCmdInit(state);
                        return;
                    }
                    return;
                case LOADTASK:
                    int r = b.getInt("state", -10);
                    if (PilotCmd.this.onPiliotCmdListener != null) {
                        PilotCmd.this.onPiliotCmdListener.onPiliotCmdLoadTask(r);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * With a single thread, the init, load and recognition jobs submitted here never run at the
     * same time.
     */
    private ExecutorService ThreadPool = Executors.newFixedThreadPool(1);
    private PilotCmdActivity pilotcmdactivity = new PilotCmdActivity();

    public interface OnPiliotCmdListener {
        void onPiliotCmdInit(int state);

        void onPiliotCmdLoadTask(int state);

        void onPiliotCmdRet(int status, String result, short[] buffer);
    }

    private class initSr implements Runnable {
        private initSr() {
        }

        public void run() {
            int r;
            Log.e("shiaukai", "init sr");
            try {
                // The native return value becomes the state unchanged, and any Exception maps it
                // to INIT_FAIL.
                r = PilotCmd.this.pilotcmdactivity.initSR16KHz(CONFIG.initFolder);
                Log.e("shiaukai", "init sr" + r);
            } catch (Exception e) {
                r = PilotCmd.INIT_FAIL;
            }
            Message m = new Message();
            m.what = INIT;
            Bundle b = new Bundle();
            b.putInt("state", r);
            m.setData(b);
            PilotCmd.this.srHandler.sendMessage(m);
        }
    }

    private class runSr implements Runnable {
        short[] buffer;

        public runSr(short[] buffer) {
            this.buffer = buffer;
        }

        public void run() {
            int length = this.buffer.length;
            // The whole array is passed, so the sample count equals buffer.length; the returned
            // bytes are decoded with the platform default charset.
            byte[] result = PilotCmd.this.pilotcmdactivity.ITRI_runSR(this.buffer, length);
            String key = new String(result);

            Message m = new Message();
            m.what = RESULT;
            Bundle b = new Bundle();
            b.putString("result", key);
            b.putShortArray("buffer", this.buffer);
            m.setData(b);
            PilotCmd.this.srHandler.sendMessage(m);
        }
    }

    private class runloadtask implements Runnable {
        String taskname;

        public runloadtask(String taskname) {
            this.taskname = taskname;
        }

        public void run() {
            int r;
            File saveFile = new File(PilotCmd.this.rootPath + this.taskname);
            // A missing file reports TASK_NOT_EXISTS without calling native code, and r is preset
            // to LOADTASK_FAIL so that an exception from loadTask leaves that value.
            if (saveFile.exists()) {
                r = PilotCmd.LOADTASK_FAIL;
                try {
                    r = PilotCmd.this.pilotcmdactivity.loadTask(PilotCmd.this.rootPath + this.taskname);
                } catch (Exception e) {
                }
            } else {
                r = PilotCmd.TASK_NOT_EXISTS;
            }
            Message m = new Message();
            m.what = LOADTASK;
            Bundle b = new Bundle();
            b.putInt("state", r);
            m.setData(b);
            PilotCmd.this.srHandler.sendMessage(m);
        }
    }

    public PilotCmd() {
        // Initialization is queued first, so any later recog or loadTask job waits until it has
        // finished.
        this.ThreadPool.execute(new initSr());
    }

    public void setPiliotCmdListener(OnPiliotCmdListener _OnPiliotCmdListener) {
        this.onPiliotCmdListener = _OnPiliotCmdListener;
    }

    public void recog(short[] buffer) {
        this.ThreadPool.execute(new runSr(buffer));
    }

    public void loadTask(String taskname) {
        this.ThreadPool.execute(new runloadtask(taskname));
    }

    public int getSpeakerAttribute() {
        return this.pilotcmdactivity.getSpeakerAttribute();
    }

    /**
     * releaseSR runs right away on the caller's thread instead of being queued; shutdown lets
     * already queued jobs finish, and any recog or loadTask called after it has its job rejected
     * by the executor.
     */
    public void release() {
        this.pilotcmdactivity.releaseSR();
        this.ThreadPool.shutdown();
    }
}
