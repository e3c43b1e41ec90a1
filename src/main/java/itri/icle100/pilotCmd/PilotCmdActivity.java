/*
 * Declares the native entry points of the "pilotCmd" library together with ITRI_ wrappers that
 * forward their arguments and return values unchanged. The static initializer loads the library
 * once, when the class is initialized, and records success in FLAG_loadlib. If loading fails,
 * calling any native method throws UnsatisfiedLinkError.
 */
package itri.icle100.pilotCmd;

import android.content.Context;

public class PilotCmdActivity {
    static boolean FLAG_loadlib = false;

    public native int getSpeakerAttribute();

    public native int initSR(String resourceName);

    public native int initSR16KHz(String resourceName);

    public native int loadTask(String taskName);

    public native void releaseSR();

    public native byte[] runSR(short[] sample, int sampleNum);

    public native int setCMTH(float threshold);

    public native byte[] testSR(String pcmFileName);

    public int ITRI_initSR(String DirPrefix) {
        return initSR(DirPrefix);
    }

    public int ITRI_initSR16KHz(String DirPrefix) {
        return initSR16KHz(DirPrefix);
    }

    public void ITRI_releaseSR() {
        releaseSR();
    }

    public int ITRI_loadTask(String taskName) {
        return loadTask(taskName);
    }

    public byte[] ITRI_runSR(short[] sample, int sampleNum) {
        return runSR(sample, sampleNum);
    }

    public int ITRI_setCMTH(float th) {
        return setCMTH(th);
    }

    public int ITRI_getSpeakerAttribute() {
        return getSpeakerAttribute();
    }

    public byte[] ITRI_testSR(String pcmFilename) {
        return testSR(pcmFilename);
    }

    private Context getApplicationContext() {
        return null;
    }

    static {
        FLAG_loadlib = false;
        try {
            // Catching the link error keeps class initialization from failing and leaves
            // FLAG_loadlib false.
            System.loadLibrary("pilotCmd");
            FLAG_loadlib = true;
        } catch (UnsatisfiedLinkError e) {
            FLAG_loadlib = false;
        }
    }
}
