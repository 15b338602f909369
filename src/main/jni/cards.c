// Flash cards of compounds
#include <string.h>
#include "welverix.h"

// {text, nick, reading}; empty strings for a hash the dictionary lacks
JNIEXPORT jobjectArray JNICALL Java_ru_welverix_FlashCardsDlg_RenderCard(JNIEnv* env, jclass cls, jlong hash)
{
	int i = CompoundByHash(hash), k;
	const char* s[3] = { "", "", "" };
	jobjectArray r = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
	if(i >= 0)
	{
		s[0] = g_Comp[i].Text;
		s[1] = g_Comp[i].Meanings;
		s[2] = g_Comp[i].Reading;
	}
	for(k = 0; k < 3; k++)
		(*env)->SetObjectArrayElement(env, r, k, NewStrN(env, s[k], k == 1 ? FirstMeaningLen(s[1]) : (int)strlen(s[k])));
	return r;
}
