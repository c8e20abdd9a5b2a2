/* Stand-in for the app's native C++ side: implements CADAssistant's native methods by writing
   what they received to stderr (stdout would corrupt the test runner's channel). */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_org_evvaria_cadassistant_CADAssistant_cppSendMessage(
    JNIEnv *env, jobject self, jstring theMessage, jint theGravity) {
  const char *aText = (*env)->GetStringUTFChars(env, theMessage, NULL);
  fprintf(stderr, "cppSendMessage(%d): %s\n", (int)theGravity, aText);
  (*env)->ReleaseStringUTFChars(env, theMessage, aText);
}

JNIEXPORT void JNICALL Java_org_evvaria_cadassistant_CADAssistant_cppOnLowMemory(JNIEnv *env, jobject self) {
  fprintf(stderr, "cppOnLowMemory\n");
}
