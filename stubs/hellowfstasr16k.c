/*
 * Stand-in for the native voice detector "hellowfstasr16k" (a speech engine no served package
 * provides). A plain energy detector with only the calls the app makes: initClientVAD,
 * resetClientVAD and ClientVAD, for the 16000 Hz Recorder.
 *
 * ClientVAD returns {state, count, samples...}: state 0 while unvoiced (no samples), 1 while voiced
 * (short pauses inside speech stay 1 and keep their samples), 2 once the silence after speech is
 * long enough (end of speech), 3 when nothing was voiced within the wait limit (no voice).
 */
#include <jni.h>
#include <math.h>

#define VOICE_RMS 300.0     /* a chunk louder than this is voiced */
#define END_SILENCE 8000    /* 0.5 s of silence after speech ends it */
#define MAX_WAIT 80000      /* 5 s without speech: no voice */

static int started, silence, waited;

JNIEXPORT void JNICALL Java_itri_org_hellowfstasr_HelloWFSTASR16K_initClientVAD(JNIEnv *env, jobject self)
{
    started = silence = waited = 0;
}

JNIEXPORT void JNICALL Java_itri_org_hellowfstasr_HelloWFSTASR16K_resetClientVAD(JNIEnv *env, jobject self)
{
    started = silence = waited = 0;
}

JNIEXPORT jshortArray JNICALL Java_itri_org_hellowfstasr_HelloWFSTASR16K_ClientVAD(JNIEnv *env, jobject self,
        jshortArray pcm, jint len, jint minBufLength)
{
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    double sum = 0;
    int i, state, keep = 0;
    for (i = 0; i < len; i++)
        sum += (double) in[i] * in[i];
    int voiced = len > 0 && sqrt(sum / len) > VOICE_RMS;

    if (voiced) {
        started = 1;
        silence = 0;
        state = 1;
        keep = 1;
    } else if (!started) {
        waited += len;
        state = waited >= MAX_WAIT ? 3 : 0;
        if (state == 3)
            waited = 0;   /* reported once; the next wait starts anew */
    } else {
        silence += len;
        state = silence >= END_SILENCE ? 2 : 1;
        keep = state == 1;
    }

    int count = keep ? len : 0;
    jshortArray out = (*env)->NewShortArray(env, count + 2);
    jshort head[2] = { (jshort) state, (jshort) count };
    (*env)->SetShortArrayRegion(env, out, 0, 2, head);
    if (count)
        (*env)->SetShortArrayRegion(env, out, 2, count, in);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return out;
}
