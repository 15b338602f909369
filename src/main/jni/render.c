// Compound renderings for the compounds tab, drills and groups; the compounds tab's searches
#include <stdio.h>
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

static int* s_Set = NULL;	// the compounds tab's current set: the offsets on its page
static int s_nSet = 0;

// The compounds at offs as the tab's page (DESIGN.md "Shared rules"); they become the current set
static jstring RenderSet(JNIEnv* env, const int* offs, int n, int boost)
{
	Buf b = { 0 };
	char t[256];
	int i;
	int* set = malloc((n + 1) * sizeof(int));
	jstring r;
	memcpy(set, offs, n * sizeof(int));
	free(s_Set);
	s_Set = set;
	s_nSet = n;
	BufAdd(&b, "<html><head><meta name=\"viewport\" content=\"width=320\"/><link rel=\"stylesheet\" type=\"text/css\" href=\"welverix.css\"/>"
		"<script src=\"welverix.js\"></script></head><body class=\"comp");
	BufAdd(&b, boost ? " big\">" : "\">");
	for(i = 0; i < n; i++)
	{
		Compound* c = &g_Comp[set[i]];
		sprintf(t, "<div class=\"t\" id=\"tango%d\" onclick=\"welverix.OnSel(%d);tp(%d)\"><span class=\"j\" id=\"tj%d\">", i, i, i, i);
		BufAdd(&b, t);
		AddLinked(&b, c->Text, 0);
		sprintf(t, "</span> <a class=\"r\" href=\"tts://t/%d\">", i);
		BufAdd(&b, t);
		BufAdd(&b, c->Reading);
		BufAdd(&b, "</a><div class=\"m\">");
		AddMeanings(&b, c->Meanings);
		sprintf(t, "</div><div class=\"tp\" id=\"tp%d\"><a href=\"tts://t/%d?k\">speak</a> <a href=\"tadd://%d\">add to group</a></div></div>", i, i, i);
		BufAdd(&b, t);
	}
	AddBuyLink(&b);
	BufAdd(&b, "</body></html>");
	r = NewStr(env, b.p);
	BufFree(&b);
	return r;
}

// Fills sres with the page of offs; null when there is nothing
static jobject SetPage(JNIEnv* env, jobject sres, const int* offs, int n)
{
	if(n == 0)
		return NULL;
	SetSearchResults(env, sres, 0, RenderSet(env, offs, n, 0), n, NULL, 0);
	return sres;
}

// The slots: -1 any character, 0 none (positional only), else the kanji's character
static int Matches(const Compound* c, const int* slot, int n, int all, int numNone)
{
	int u[5], len = 0, i, j;
	const char* p = c->Text;
	while(len < 5 && (u[len] = Utf8Next(&p)) != 0)
		len++;
	if(len > (all ? 4 : 4 - numNone))
		return 0;
	for(i = 0; i < n; i++)
		if(all)
		{
			if(slot[i] == 0 ? i < len : i >= len || (slot[i] > 0 && u[i] != slot[i]))
				return 0;
		}
		else
		{
			// each listed kanji takes one character of its own
			for(j = 0; j < len && u[j] != slot[i]; j++)
				;
			if(j == len)
				return 0;
			u[j] = -1;
		}
	return 1;
}

// Offsets of the compounds that match the slot codes, at most max
static int MatchKanji(const short* codes, int n, int all, int numNone, int* out, int max)
{
	int slot[4], i, m = 0;
	for(i = 0; i < n && i < 4; i++)
	{
		Kanji* k = codes[i] > 0 ? KanjiByNomer(codes[i]) : NULL;
		slot[i] = codes[i] > 0 ? (k ? k->Uni : 1) : codes[i];
	}
	for(i = 0; i < g_nComp && m < max; i++)
		if(Matches(&g_Comp[i], slot, n < 4 ? n : 4, all, numNone))
			out[m++] = i;
	return m;
}

static int FillPreview(JNIEnv* env, jintArray res, const int* codes, int n)
{
	int max = (*env)->GetArrayLength(env, res);
	if(n > max)
		n = max;
	(*env)->SetIntArrayRegion(env, res, 0, n, codes);
	return n;
}

// Preview codes of the compounds the slots give; without bAll the kanji are packed as OnSearchByKanji does
JNIEXPORT jint JNICALL Java_ru_welverix_Compounds_KanjiPreview(JNIEnv* env, jclass cls, jboolean all,
	jshort k1, jshort k2, jshort k3, jshort k4, jintArray res)
{
	short in[4] = { k1, k2, k3, k4 }, codes[4];
	int offs[PAGE_SIZE], i, n = 0, none = 0;
	for(i = 0; i < 4; i++)
		if(all || in[i] > 0)
			codes[n++] = in[i];
		else if(in[i] == 0)
			none++;
	n = MatchKanji(codes, n, all, none, offs, PAGE_SIZE);
	for(i = 0; i < n; i++)
		offs[i] |= RESF_TANGO;
	return FillPreview(env, res, offs, n);
}

// Preview codes of the text search: compounds by offset, or kanji
JNIEXPORT jint JNICALL Java_ru_welverix_Compounds_TextPreview(JNIEnv* env, jclass cls, jstring reading, jbyteArray meaning, jintArray res)
{
	Hits h;
	int i, n = 0;
	TextSearch(env, reading, meaning, &h);
	if(h.Flags <= 1)
	{
		for(i = 0; i < h.n && !h.Flags; i++)
			h.List[i] |= RESF_TANGO;
		n = FillPreview(env, res, h.List, h.n);
	}
	free(h.List);
	return n;
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderTOffset(JNIEnv* env, jclass cls, jint offset, jboolean boost)
{
	return offset >= 0 && offset < g_nComp ? RenderSet(env, &offset, 1, boost) : NULL;
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_LoadOne(JNIEnv* env, jclass cls, jint offset)
{
	return Java_ru_welverix_Compounds_RenderTOffset(env, cls, offset, 0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderOne(JNIEnv* env, jclass cls, jlong tid, jboolean boost)
{
	return Java_ru_welverix_Compounds_RenderTOffset(env, cls, CompoundByHash(tid), boost);
}

// The compounds of the hashes the dictionary has; null when none
JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderHashes(JNIEnv* env, jclass cls, jlongArray hashes)
{
	int n = (*env)->GetArrayLength(env, hashes), m = 0, i;
	jlong* a = (*env)->GetLongArrayElements(env, hashes, NULL);
	int* offs = malloc((n + 1) * sizeof(int));
	jstring r = NULL;
	for(i = 0; i < n; i++)
		if((offs[m] = CompoundByHash(a[i])) >= 0)
			m++;
	(*env)->ReleaseLongArrayElements(env, hashes, a, JNI_ABORT);
	if(m > 0)
		r = RenderSet(env, offs, m, 0);
	free(offs);
	return r;
}

// Of the current set's i-th compound: format 0 the reading, 1 and 2 the text
JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderCompoundForTTS(JNIEnv* env, jclass cls, jint i, jint format)
{
	if(i < 0 || i >= s_nSet)
		return NewStr(env, "");
	return NewStr(env, format ? g_Comp[s_Set[i]].Text : g_Comp[s_Set[i]].Reading);
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_SearchByKanji(JNIEnv* env, jclass cls, jshortArray kanji,
	jint numKanji, jboolean all, jint numAny, jobject sres)
{
	short codes[4];
	int* offs = malloc((g_nComp + 1) * sizeof(int));
	jobject r;
	(*env)->GetShortArrayRegion(env, kanji, 0, numKanji < 4 ? numKanji : 4, codes);
	r = SetPage(env, sres, offs, MatchKanji(codes, numKanji, all, numAny, offs, g_nComp));
	free(offs);
	return r;
}

// A page when the hits fit on one, else compound codes for the results tab (DESIGN.md "Text search")
JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_SearchByText(JNIEnv* env, jclass cls, jstring reading, jbyteArray meaning, jobject sres)
{
	Hits h;
	int i;
	TextSearch(env, reading, meaning, &h);
	if(h.Flags == 0 && h.n <= PAGE_SIZE)
	{
		if(!SetPage(env, sres, h.List, h.n))
			SetSearchResults(env, sres, 0, NULL, 0, NULL, 0);
	}
	else
	{
		if(h.Flags == 0)
		{
			SetResultsTable(h.List, h.n);
			for(i = 0; i < h.n; i++)
				h.List[i] = RESF_TANGO | i;
			h.Flags = 1;
		}
		SetSearchResults(env, sres, h.Flags, NULL, 0, h.Flags == 1 ? h.List : NULL, h.n);
	}
	free(h.List);
	return sres;
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_Rerender(JNIEnv* env, jclass cls, jobject sres)
{
	return SetPage(env, sres, s_Set, s_nSet);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Compounds_GetTangoSet(JNIEnv* env, jclass cls)
{
	jintArray a = (*env)->NewIntArray(env, s_nSet);
	(*env)->SetIntArrayRegion(env, a, 0, s_nSet, s_Set);
	return a;
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_RenderTangoSet(JNIEnv* env, jclass cls, jintArray set, jobject sres)
{
	int n = set ? (*env)->GetArrayLength(env, set) : 0, m = 0, i;
	jint* a = n ? (*env)->GetIntArrayElements(env, set, NULL) : NULL;
	int* offs = malloc((n + 1) * sizeof(int));
	for(i = 0; i < n; i++)
		if(a[i] >= 0 && a[i] < g_nComp)
			offs[m++] = a[i];
	if(a)
		(*env)->ReleaseIntArrayElements(env, set, a, JNI_ABORT);
	SetSearchResults(env, sres, 0, RenderSet(env, offs, m, 0), m, NULL, 0);
	free(offs);
	return sres;
}

JNIEXPORT jlong JNICALL Java_ru_welverix_Compounds_GetHash(JNIEnv* env, jclass cls, jint i)
{
	return i >= 0 && i < s_nSet ? g_Comp[s_Set[i]].Hash : 0;
}

// The preview bar's text of a compound
JNIEXPORT jstring JNICALL Java_ru_welverix_PreviewBar_Text(JNIEnv* env, jclass cls, jint offset)
{
	return NewStr(env, offset >= 0 && offset < g_nComp ? g_Comp[offset].Text : "");
}
