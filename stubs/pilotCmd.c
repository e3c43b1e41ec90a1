/*
 * Stand-in for the native recognizer "pilotCmd" (a speech engine no served package provides),
 * with only the calls the app makes.
 *
 * initSR16KHz(folders): 0 when every space-separated resource folder exists, else 1.
 * loadTask(path): reads the task the game server packs in quiz_N.zip, one answer word a line
 *   (correct answers first, then wrong ones), from path/task.txt or path/quiz_N/task.txt.
 * runSR(samples, n): counts the separate voiced bursts in the samples and "hears" the k-th task
 *   word for k bursts; the score wsc is 20*log10(rms/2000) capped at 0, so a loud utterance scores
 *   0 and a very quiet one below -2; status is 1 when no burst is found.
 * getSpeakerAttribute(): 1 (child) when the last utterance's pitch, from its zero crossings, is
 *   above 250 Hz, else 0 (adult).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define RATE 16000
#define FRAME 320           /* 20 ms */
#define VOICE_RMS 300.0
#define GAP_FRAMES 5        /* 100 ms of silence separates two bursts */
#define MAX_WORDS 16
#define WORD_LEN 256

static char words[MAX_WORDS][WORD_LEN];
static int word_count;
static int speaker;

JNIEXPORT jint JNICALL Java_itri_icle100_pilotCmd_PilotCmdActivity_initSR16KHz(JNIEnv *env, jobject self, jstring folders)
{
    const char *s = (*env)->GetStringUTFChars(env, folders, NULL);
    char *copy = strdup(s), *save = NULL, *dir;
    int missing = 0;
    struct stat st;
    for (dir = strtok_r(copy, " ", &save); dir; dir = strtok_r(NULL, " ", &save))
        if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode))
            missing = 1;
    free(copy);
    (*env)->ReleaseStringUTFChars(env, folders, s);
    return missing;
}

JNIEXPORT jint JNICALL Java_itri_icle100_pilotCmd_PilotCmdActivity_loadTask(JNIEnv *env, jobject self, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *base = strrchr(p, '/') ? strrchr(p, '/') + 1 : p;
    char file[1024];
    FILE *f;
    snprintf(file, sizeof file, "%s/task.txt", p);
    f = fopen(file, "r");
    if (!f) {
        snprintf(file, sizeof file, "%s/%s/task.txt", p, base);
        f = fopen(file, "r");
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    word_count = 0;
    if (!f)
        return 1;
    while (word_count < MAX_WORDS && fgets(words[word_count], WORD_LEN, f)) {
        words[word_count][strcspn(words[word_count], "\r\n")] = 0;
        if (words[word_count][0])
            word_count++;
    }
    fclose(f);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_itri_icle100_pilotCmd_PilotCmdActivity_runSR(JNIEnv *env, jobject self, jshortArray samples, jint n)
{
    jshort *in = (*env)->GetShortArrayElements(env, samples, NULL);
    int bursts = 0, gap = GAP_FRAMES, crossings = 0, voiced_samples = 0, i, j;
    double energy = 0;
    for (i = 0; i + FRAME <= n; i += FRAME) {
        double sum = 0;
        for (j = i; j < i + FRAME; j++)
            sum += (double) in[j] * in[j];
        if (sqrt(sum / FRAME) > VOICE_RMS) {
            if (gap >= GAP_FRAMES)
                bursts++;
            gap = 0;
            energy += sum;
            voiced_samples += FRAME;
            for (j = i + 1; j < i + FRAME; j++)
                if ((in[j - 1] < 0) != (in[j] < 0))
                    crossings++;
        } else {
            gap++;
        }
    }
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);

    char json[1024];
    if (bursts == 0 || word_count == 0) {
        snprintf(json, sizeof json, "{\"status\":1,\"sents\":[]}");
    } else {
        double rms = sqrt(energy / voiced_samples);
        double wsc = 20 * log10(rms / 2000.0);
        if (wsc > 0)
            wsc = 0;
        speaker = crossings * (double) RATE / 2 / voiced_samples > 250 ? 1 : 0;
        snprintf(json, sizeof json, "{\"status\":0,\"sents\":[{\"transword\":[{\"word\":\"%s\",\"wsc\":%.2f}]}]}",
                 words[(bursts - 1) % word_count], wsc);
    }
    jsize len = (jsize) strlen(json);
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) json);
    return out;
}

JNIEXPORT jint JNICALL Java_itri_icle100_pilotCmd_PilotCmdActivity_getSpeakerAttribute(JNIEnv *env, jobject self)
{
    return speaker;
}

JNIEXPORT void JNICALL Java_itri_icle100_pilotCmd_PilotCmdActivity_releaseSR(JNIEnv *env, jobject self)
{
    word_count = 0;
}
