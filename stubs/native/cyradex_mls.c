/* Stand-in for the native MLS engine cyradex_mls: MlsNative.execute hands its JSON to the JVM
   class online.cyradex.mls.MlsEngine (stubs/main) and returns that class's answer. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_online_cyradex_android_MlsNative_execute(JNIEnv *env, jclass caller, jstring input) {
    jclass engine = (*env)->FindClass(env, "online/cyradex/mls/MlsEngine");
    if (engine == NULL) return NULL;
    jmethodID execute = (*env)->GetStaticMethodID(env, engine, "execute", "(Ljava/lang/String;)Ljava/lang/String;");
    if (execute == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, execute, input);
}
