/* A tiny transformation for the tests: deletes every object of the class "Doomed" through the
 * KPRepositoryJNI object that executeTransformation hands it. */
#include <jni.h>

int _L0_LibMain(JNIEnv *env, jobject repository) {
	jclass type = (*env)->GetObjectClass(env, repository);
	jmethodID byName = (*env)->GetMethodID(env, type, "getObjectTypeIdByName", "(Ljava/lang/String;)J");
	jmethodID first = (*env)->GetMethodID(env, type, "getObjectIdByIndex", "(JI)J");
	jmethodID delete = (*env)->GetMethodID(env, type, "deleteObjectHard", "(J)I");
	jlong doomed = (*env)->CallLongMethod(env, repository, byName, (*env)->NewStringUTF(env, "Doomed"));
	jlong object;
	while ((object = (*env)->CallLongMethod(env, repository, first, doomed, 0)) != 0) {
		(*env)->CallIntMethod(env, repository, delete, object);
	}
	return 0;
}
