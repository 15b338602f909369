// Compound renderings for the compounds tab, drills and groups
#include <stdlib.h>
#include <string.h>
#include "welverix.h"

// {text, nick}: flags 1 text, 3 text and nick
JNIEXPORT jobjectArray JNICALL Java_ru_welverix_Groups_RenderTango(JNIEnv* env, jclass cls, jlong hash, jint flags)
{
	int i = CompoundByHash(hash);
	const char* m;
	if(i < 0)
		return NewStrPair(env, "", 0, "", 0);
	m = g_Comp[i].Meanings;
	return NewStrPair(env, g_Comp[i].Text, strlen(g_Comp[i].Text), (flags & 2) ? m : NULL, FirstMeaningLen(m));
}

// The drill's answer: the nick, or the reading
JNIEXPORT jstring JNICALL Java_ru_welverix_Drill_RenderTango(JNIEnv* env, jclass cls, jlong hash, jboolean nick)
{
	int i = CompoundByHash(hash);
	if(i < 0)
		return NewStr(env, "");
	return nick ? NewStrN(env, g_Comp[i].Meanings, FirstMeaningLen(g_Comp[i].Meanings)) : NewStr(env, g_Comp[i].Reading);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Drill_RenderTangoJText(JNIEnv* env, jclass cls, jlong hash)
{
	int i = CompoundByHash(hash);
	return NewStr(env, i < 0 ? "" : g_Comp[i].Text);
}

JNIEXPORT jint JNICALL Java_ru_welverix_Compounds_KanjiPreview(JNIEnv* env, jclass cls, jboolean all,
	jshort k1, jshort k2, jshort k3, jshort k4, jintArray res)
{
	return 0;	/* pending #4 */
}

JNIEXPORT jint JNICALL Java_ru_welverix_Compounds_TextPreview(JNIEnv* env, jclass cls, jstring reading, jbyteArray meaning, jintArray res)
{
	return 0;	/* pending #4 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_LoadOne(JNIEnv* env, jclass cls, jint offset)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderOne(JNIEnv* env, jclass cls, jlong tid, jboolean boost)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderHashes(JNIEnv* env, jclass cls, jlongArray hashes)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderCompoundForTTS(JNIEnv* env, jclass cls, jint i, jint format)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_SearchByKanji(JNIEnv* env, jclass cls, jshortArray kanji,
	jint numKanji, jboolean all, jint numAny, jobject sres)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderTOffset(JNIEnv* env, jclass cls, jint offset, jboolean boost)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_SearchByText(JNIEnv* env, jclass cls, jstring reading, jbyteArray meaning, jobject sres)
{
	SetSearchResults(env, sres, 0, NULL, 0, NULL, 0);	/* pending #4 */
	return sres;
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_Rerender(JNIEnv* env, jclass cls, jobject sres)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Compounds_GetTangoSet(JNIEnv* env, jclass cls)
{
	return NULL;	/* pending #4 */
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_RenderTangoSet(JNIEnv* env, jclass cls, jintArray set, jobject sres)
{
	return sres;	/* pending #4 */
}

JNIEXPORT jlong JNICALL Java_ru_welverix_Compounds_GetHash(JNIEnv* env, jclass cls, jint i)
{
	return 0;	/* pending #4 */
}
