/* Stand-in for the engine's native library libTKHooklib: SetHotUpdateDllPath only prints the
 * values it got (to stderr, which the test runner shows); it hooks, loads and decrypts nothing. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_zendazo_android_AndroidUtil_SetHotUpdateDllPath(JNIEnv *env,
        jclass cls, jobject assetManager, jstring deployPath, jstring updatePath, jboolean enableHotUpdate)
{
    const char *deploy = (*env)->GetStringUTFChars(env, deployPath, NULL);
    const char *update = (*env)->GetStringUTFChars(env, updatePath, NULL);
    fprintf(stderr, "SetHotUpdateDllPath(%s, %s, %s)\n", deploy, update, enableHotUpdate ? "true" : "false");
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, deployPath, deploy);
    (*env)->ReleaseStringUTFChars(env, updatePath, update);
}
