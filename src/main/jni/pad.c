// Handwriting recognizer of PadThread
#include "welverix.h"

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Debug(JNIEnv* env, jclass cls)
{
	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Init(JNIEnv* env, jclass cls, jint winw, jint winh, jint thickRadius)
{
	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_PadReset(JNIEnv* env, jclass cls, jint w, jint h, jboolean restore)
{
	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_PadRestore(JNIEnv* env, jclass cls, jintArray ptsPerStroke, jintArray points)
{
	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_AddStroke(JNIEnv* env, jclass cls, jintArray points, jobject res, jboolean load)
{
	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_ClearLast(JNIEnv* env, jclass cls, jobject res)
{
	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Erase(JNIEnv* env, jclass cls, jintArray indices, jobject res)
{
	/* pending #5 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_PadThread_PadSaveWorksheet(JNIEnv* env, jclass cls)
{
	return NewStr(env, "");	/* pending #5 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_PadThread_GetWksm(JNIEnv* env, jclass cls)
{
	return NewStr(env, "");	/* pending #5 */
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_SetBreak(JNIEnv* env, jclass cls, jboolean val)
{
	/* pending #5 */
}
