/*
 * Stand-in for the Blokz game engine, the native library behind AppRenderer's native methods.
 * It draws nothing. At init it asks the Java side for the tournament set-up (the app-started
 * dialog, which starts the match); each tap and each key press is one point of score; the '#'
 * key ends the game with that score (the complete dialog, which reports it) and back cancels it
 * (the cancel dialog, which aborts the match).
 */
#include <jni.h>

/* Dialog ids of AppRenderer.fromJNIDisplayDialog */
#define DIALOG_APP_STARTED 0x04
#define DIALOG_CANCEL      0x10
#define DIALOG_COMPLETE    0x11

/* Android key codes and the down action of key and motion events */
#define KEYCODE_BACK  4
#define KEYCODE_POUND 18
#define ACTION_DOWN   0

static int score;

static void displayDialog(JNIEnv *env, jobject renderer, int dialog, int param)
{
    jclass cls = (*env)->GetObjectClass(env, renderer);
    jmethodID mid = (*env)->GetMethodID(env, cls, "fromJNIDisplayDialog", "(II)V");
    (*env)->CallVoidMethod(env, renderer, mid, dialog, param);
}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIInit(JNIEnv *env, jobject obj,
        jstring serverPath, jstring gamePath, jint flags, jintArray pixels)
{
    score = 0;
    /* The parameter 0 keeps the adverts */
    displayDialog(env, obj, DIALOG_APP_STARTED, 0);
}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIResize(JNIEnv *env, jobject obj,
        jint screenSize, jint bannerSize, jintArray pixels) {}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIRender(JNIEnv *env, jobject obj) {}

/* Only key downs count; key ups and the set-up values (types 100 seed, 101 hand count) are not used here */
JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIKeyEvent(JNIEnv *env, jobject obj,
        jint type, jint value, jintArray pixels)
{
    if (type != ACTION_DOWN)
        return;
    if (value == KEYCODE_BACK)
        displayDialog(env, obj, DIALOG_CANCEL, 0);
    else if (value == KEYCODE_POUND)
        displayDialog(env, obj, DIALOG_COMPLETE, score);
    else
        score++;
}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIPointerEvent(JNIEnv *env, jobject obj,
        jint type, jint x, jint y, jintArray pixels)
{
    if (type == ACTION_DOWN)
        score++;
}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIHandleCommand(JNIEnv *env, jobject obj,
        jint command, jintArray pixels) {}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNISetBitmapInfo(JNIEnv *env, jobject obj,
        jint bitmap, jint texture, jint width, jint height) {}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIUpdateLocalGameState(JNIEnv *env, jobject obj,
        jbyteArray data) {}

JNIEXPORT void JNICALL Java_com_bradelia_blokzwithskillz_AppRenderer_JNIExternalize(JNIEnv *env, jobject obj) {}
