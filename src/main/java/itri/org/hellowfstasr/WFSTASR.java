/*
 * Defines the shared recognizer contract that both HelloWFSTASR16K and HelloWFSTASR8K implement,
 * so either variant can be held and called through this one type. Each method is implemented by
 * forwarding to a native call of the same name without the prefix.
 */
package itri.org.hellowfstasr;

public abstract class WFSTASR {
    public abstract int ITRI_AsrVAD(short[] pcmData);

    public abstract short[] ITRI_ClientVAD(short[] pcmData, int pcmLength, int minBufLength);

    public abstract void ITRI_SetVariables(int silFrontSamples, int silEndSamples, int maxWaitSamples, int maxRecSamples);

    public abstract byte[] ITRI_confidenceScoreAll();

    public abstract void ITRI_finishRecog();

    /**
     * Subclasses rename these parameters to CFGdir, modelDir and HClassDir, and the values are
     * matched by position only.
     */
    public abstract int ITRI_initAsrEnv(String macroPath, String modelPath, String cm3Path);

    public abstract void ITRI_initClientVAD();

    public abstract void ITRI_resetClientVAD();

    public abstract byte[] ITRI_showAsrResult(int topN, float cmThreshold);
}
