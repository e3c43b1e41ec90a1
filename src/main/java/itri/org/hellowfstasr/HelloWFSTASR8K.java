/*
 * Implements WFSTASR against the "hellowfstasr8k" library, with the same native signatures and
 * pass-through ITRI_ wrappers as the 16K variant. Each wrapper returns the native result unchanged
 * and does nothing else. FLAG_loadlib reports whether the static initializer managed to load the
 * library. When it is false, calling any native method throws UnsatisfiedLinkError.
 */
package itri.org.hellowfstasr;

public class HelloWFSTASR8K extends WFSTASR {
    static boolean FLAG_loadlib = false;

    public native int AsrVAD(short[] pcmData);

    public native short[] ClientVAD(short[] pcmData, int pcmLength, int minBufLength);

    public native void SetVariables(int silFrontSamples, int silEndSamples, int maxWaitSamples, int maxRecSamples);

    public native byte[] confidenceScoreAll();

    public native void finishRecog();

    public native int initAsrEnv(String macroPath, String modelPath, String cm3Path);

    public native void initClientVAD();

    public native void resetClientVAD();

    public native byte[] showAsrResult(int topN, float cmThreshold);

    public int ITRI_initAsrEnv(String CFGdir, String modelDir, String HClassDir) {
        return initAsrEnv(CFGdir, modelDir, HClassDir);
    }

    public int ITRI_AsrVAD(short[] inPCMdata) {
        return AsrVAD(inPCMdata);
    }

    public short[] ITRI_ClientVAD(short[] inPCMdata, int inPCMlength, int minBufLength) {
        return ClientVAD(inPCMdata, inPCMlength, minBufLength);
    }

    /**
     * The native call receives nBest as topN and lookahead as cmThreshold.
     */
    public byte[] ITRI_showAsrResult(int nBest, float lookahead) {
        return showAsrResult(nBest, lookahead);
    }

    public byte[] ITRI_confidenceScoreAll() {
        return confidenceScoreAll();
    }

    public void ITRI_finishRecog() {
        finishRecog();
    }

    public void ITRI_resetClientVAD() {
        resetClientVAD();
    }

    public void ITRI_initClientVAD() {
        initClientVAD();
    }

    /**
     * The four values reach SetVariables in the same order: silFrontSamples, silEndSamples,
     * maxWaitSamples, then maxRecSamples.
     */
    public void ITRI_SetVariables(int SIL_T1, int SIL_T2, int clientThr1, int clientThr2) {
        SetVariables(SIL_T1, SIL_T2, clientThr1, clientThr2);
    }

    static {
        FLAG_loadlib = false;
        try {
            // The load error is swallowed so that class initialization still completes, and the
            // flag then stays false.
            System.loadLibrary("hellowfstasr8k");
            FLAG_loadlib = true;
        } catch (UnsatisfiedLinkError e) {
            FLAG_loadlib = false;
        }
    }
}
