// Text search (DESIGN.md "Shared rules", "Text search"), Lookup, the results table, kanji search
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "welverix.h"

static int* s_ResOffs = NULL;	// the results table: compound offsets
static int s_nResOffs = 0;
static int s_LookupSet[PAGE_SIZE];	// the compounds on Lookup's page
static int s_nLookupSet = 0;
static char* s_Email = NULL;

static int IsKanjiChar(int c)
{
	return (c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF) || c == 0x3005;
}

static int IsKanaChar(int c)
{
	return (c >= 0x3041 && c <= 0x3096) || (c >= 0x30A1 && c <= 0x30FA) || c == 0x30FC;
}

static int IsRomajiChar(int c)
{
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'' || c == '-' || c == ' ';
}

// A reading text: 0 empty, 1 kana (hiragana in kana), 2 kanji (the text in text, its
// distinct kanji in nomers), or -2..-4 for the input errors
static int ParseReading(JNIEnv* env, jstring reading, Buf* kana, Buf* text, int* nomers, int* nn)
{
	const jchar* s;
	int len, b, e, i, kanji = 0, r = 1;
	*nn = 0;
	if(!reading)
		return 0;
	s = (*env)->GetStringChars(env, reading, NULL);
	len = (*env)->GetStringLength(env, reading);
	for(b = 0; b < len && (s[b] == ' ' || s[b] == '\t' || s[b] == 0x3000); b++)
		;
	for(e = len; e > b && (s[e-1] == ' ' || s[e-1] == '\t' || s[e-1] == 0x3000); e--)
		;
	for(i = b; i < e; i++)
		kanji |= IsKanjiChar(s[i]);
	BufAdd(kana, "");
	BufAdd(text, "");
	if(b == e)
		r = 0;
	else if(kanji)
	{
		r = 2;
		for(i = b; i < e && r == 2; i++)
		{
			BufAddUni(text, s[i]);
			if(IsKanjiChar(s[i]))
			{
				Kanji* k = KanjiByUni(s[i]);
				int j;
				if(!k)
					r = -2;
				else
				{
					for(j = 0; j < *nn && nomers[j] != k->Nomer; j++)
						;
					if(j == *nn)
						nomers[(*nn)++] = k->Nomer;
				}
			}
		}
	}
	else
	{
		for(i = b; i < e; i++)
			if(!IsKanaChar(s[i]) && !IsRomajiChar(s[i]))
				r = -3;
		for(i = b; i < e && r == 1; )
		{
			if(IsKanaChar(s[i]))
			{
				BufAddUni(kana, s[i] >= 0x30A1 && s[i] <= 0x30F6 ? s[i] - 0x60 : s[i]);
				i++;
			}
			else
			{
				char run[256];
				int n = 0;
				for(; i < e && !IsKanaChar(s[i]); i++)
					if(n < (int)sizeof(run))
						run[n++] = (char)s[i];
				if(n == sizeof(run) || !RomajiToKana(kana, run, n, 0))
					r = -4;
			}
		}
		// only apostrophes or spaces: no reading
		if(r == 1 && kana->n == 0)
			r = 0;
	}
	(*env)->ReleaseStringChars(env, reading, s);
	return r;
}

// The meaning from CP1251 bytes to lower case UTF-8, trimmed; returns its length
static int ParseMeaning(JNIEnv* env, jbyteArray meaning, Buf* out)
{
	jbyte* m;
	int n, i;
	BufAdd(out, "");
	if(!meaning)
		return 0;
	m = (*env)->GetByteArrayElements(env, meaning, NULL);
	n = (*env)->GetArrayLength(env, meaning);
	for(i = 0; i < n; i++)
	{
		int c = (unsigned char)m[i];
		if(c >= 'A' && c <= 'Z')
			c += 32;
		else if(c >= 0xC0)
			c = 0x430 + ((c - 0xC0) & 0x1F);
		else if(c == 0xA8 || c == 0xB8)
			c = 0x451;
		else if(c >= 0x80)
			c = ' ';
		if(c != ' ' || (out->n > 0 && i < n - 1))
			BufAddUni(out, c);
	}
	(*env)->ReleaseByteArrayElements(env, meaning, m, JNI_ABORT);
	while(out->n > 0 && out->p[out->n-1] == ' ')
		out->p[--out->n] = 0;
	return out->n;
}

// True when word (lower case) occurs in text as whole words, ignoring ASCII case
static int HasWord(const char* text, const char* word)
{
	int n = strlen(word);
	const char* p;
	if(n == 0)
		return 0;
	for(p = text; *p; p++)
	{
		int i;
		for(i = 0; i < n && p[i] && tolower((unsigned char)p[i]) == (unsigned char)word[i]; i++)
			;
		if(i == n && (p == text || !isalnum((unsigned char)p[-1])) && !isalnum((unsigned char)p[n]))
			return 1;
	}
	return 0;
}

void TextSearch(JNIEnv* env, jstring reading, jbyteArray meaning, Hits* h)
{
	Buf kana = { 0 }, text = { 0 }, mean = { 0 };
	int i, kind;
	h->n = 0;
	h->List = malloc((g_nComp + g_nKanji + 1) * sizeof(int));
	kind = ParseReading(env, reading, &kana, &text, h->List, &h->n);
	h->Flags = kind < 0 ? -kind : 0;
	if(kind == 2)
	{
		// A compound's text gives that compound, other kanji text the kanji
		int nk = h->n;
		h->n = 0;
		for(i = 0; i < g_nComp; i++)
			if(!strcmp(g_Comp[i].Text, text.p))
				h->List[h->n++] = i;
		if(h->n == 0)
		{
			h->Flags = 1;
			h->n = nk;
		}
	}
	else if(kind >= 0 && (ParseMeaning(env, meaning, &mean) > 0 || kind == 1))
	{
		for(i = 0; i < g_nComp; i++)
			if((kind == 0 || !strncmp(g_Comp[i].Reading, kana.p, kana.n))
				&& (mean.n == 0 || HasWord(g_Comp[i].Meanings, mean.p)))
				h->List[h->n++] = i;
	}
	BufFree(&kana);
	BufFree(&text);
	BufFree(&mean);
}

void SetSearchResults(JNIEnv* env, jobject res, int flags, jstring s, int n, const int* a, int na)
{
	jclass c = (*env)->GetObjectClass(env, res);
	jintArray ja = NULL;
	if(a)
	{
		ja = (*env)->NewIntArray(env, na);
		(*env)->SetIntArrayRegion(env, ja, 0, na, a);
	}
	(*env)->SetIntField(env, res, (*env)->GetFieldID(env, c, "Flags", "I"), flags);
	(*env)->SetObjectField(env, res, (*env)->GetFieldID(env, c, "s", "Ljava/lang/String;"), s);
	(*env)->SetIntField(env, res, (*env)->GetFieldID(env, c, "n", "I"), n);
	(*env)->SetObjectField(env, res, (*env)->GetFieldID(env, c, "a", "[I"), ja);
}

// Lookup: plain text, kanji lists only; past a page the first 20 compounds
JNIEXPORT jobject JNICALL Java_ru_welverix_Lookup_Search(JNIEnv* env, jclass cls, jstring query, jobject res)
{
	Hits h;
	TextSearch(env, query, NULL, &h);
	if(h.Flags == 0)
	{
		Buf b = { 0 };
		int i;
		s_nLookupSet = h.n < PAGE_SIZE ? h.n : PAGE_SIZE;
		for(i = 0; i < s_nLookupSet; i++)
		{
			Compound* c = &g_Comp[h.List[i]];
			s_LookupSet[i] = h.List[i];
			BufAdd(&b, i ? "\n" : "");
			BufAdd(&b, c->Text);
			BufAdd(&b, " [");
			BufAdd(&b, c->Reading);
			BufAdd(&b, "] ");
			AddMeanings(&b, c->Meanings);
		}
		SetSearchResults(env, res, 0, s_nLookupSet ? NewStr(env, b.p) : NULL, s_nLookupSet, NULL, 0);
		BufFree(&b);
	}
	else
		SetSearchResults(env, res, h.Flags, NULL, 0, h.Flags == 1 ? h.List : NULL, h.n);
	free(h.List);
	return res;
}

// {readings line, meanings line}
JNIEXPORT jobjectArray JNICALL Java_ru_welverix_Lookup_RenderKanji(JNIEnv* env, jclass cls, jint nomer)
{
	Kanji* k = KanjiByNomer(nomer);
	Buf r = { 0 }, m = { 0 };
	jobjectArray a;
	BufAdd(&r, "");
	BufAdd(&m, "");
	if(k)
	{
		AddList(&r, k->On, ", ");
		if(*k->On && *k->Kun)
			BufAdd(&r, "; ");
		AddList(&r, k->Kun, ", ");
		AddMeanings(&m, k->Meanings);
	}
	a = NewStrPair(env, r.p, r.n, m.p, m.n);
	BufFree(&r);
	BufFree(&m);
	return a;
}

JNIEXPORT jlong JNICALL Java_ru_welverix_Lookup_THash(JNIEnv* env, jclass cls, jint i)
{
	return i >= 0 && i < s_nLookupSet ? g_Comp[s_LookupSet[i]].Hash : 0;
}

void SetResultsTable(const int* offs, int n)
{
	free(s_ResOffs);
	s_ResOffs = malloc((n + 1) * sizeof(int));
	memcpy(s_ResOffs, offs, n * sizeof(int));
	s_nResOffs = n;
}

// The dictionary offset of the k-th compound of the results table, -1 outside it
int ResultsOffset(int k)
{
	return k >= 0 && k < s_nResOffs && s_ResOffs[k] >= 0 && s_ResOffs[k] < g_nComp ? s_ResOffs[k] : -1;
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Results_Offsets(JNIEnv* env, jclass cls)
{
	jintArray a = (*env)->NewIntArray(env, s_nResOffs);
	(*env)->SetIntArrayRegion(env, a, 0, s_nResOffs, s_ResOffs);
	return a;
}

JNIEXPORT void JNICALL Java_ru_welverix_Results_RestoreOffsets(JNIEnv* env, jclass cls, jintArray saved)
{
	int n = saved ? (*env)->GetArrayLength(env, saved) : 0;
	jint* a = n ? (*env)->GetIntArrayElements(env, saved, NULL) : NULL;
	SetResultsTable((const int*)a, n);
	if(a)
		(*env)->ReleaseIntArrayElements(env, saved, a, JNI_ABORT);
}

// {text, nick} of the k-th compound of the results table
JNIEXPORT jobjectArray JNICALL Java_ru_welverix_Results_RenderCompound(JNIEnv* env, jclass cls, jint k)
{
	int off = ResultsOffset(k);
	Compound* c;
	if(off < 0)
	{
		char msg[64];
		sprintf(msg, "%d of %d", k, s_nResOffs);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
		return NULL;
	}
	c = &g_Comp[off];
	return NewStrPair(env, c->Text, strlen(c->Text), c->Meanings, FirstMeaningLen(c->Meanings));
}

// Appends s with katakana folded to hiragana
static void FoldToHiragana(Buf* out, const char* s, int n)
{
	const char* e = s + n;
	while(s < e)
	{
		int u = Utf8Next(&s);
		if(u >= 0x30A1 && u <= 0x30F6)
			u -= 0x60;
		BufAddUni(out, u);
	}
}

static int ListHas(const char* list, const char* kana, int kun)
{
	Buf b = { 0 };
	int found = 0;
	while(*list && !found)
	{
		const char* e = strchr(list, ',');
		const char* dot;
		int n = e ? e - list : (int)strlen(list);
		b.n = 0;
		BufAdd(&b, "");
		FoldToHiragana(&b, list, n);
		dot = kun ? strchr(b.p, '.') : NULL;
		if(dot)
		{
			// the stem alone or the whole without the dot
			found = (int)strlen(kana) == dot - b.p && !strncmp(b.p, kana, dot - b.p);
			memmove((char*)dot, dot + 1, strlen(dot));
		}
		found = found || !strcmp(b.p, kana);
		list += e ? n + 1 : n;
	}
	BufFree(&b);
	return found;
}

// Kanji whose on or kun reading is the reading and/or whose meanings hold the word
JNIEXPORT jintArray JNICALL Java_ru_welverix_Search_SearchForKanji(JNIEnv* env, jclass cls, jstring readings, jbyteArray meanings)
{
	Buf kana = { 0 }, text = { 0 }, mean = { 0 };
	int* a = malloc((g_nKanji + 1) * sizeof(int));
	int n = 0, i, kind;
	jintArray r = NULL;
	kind = ParseReading(env, readings, &kana, &text, a, &n);
	if(kind == 0 || kind == 1)
	{
		ParseMeaning(env, meanings, &mean);
		for(i = 0; i < g_nKanji && (kind || mean.n); i++)
		{
			Kanji* k = &g_Kanji[i];
			if((kind == 0 || ListHas(k->On, kana.p, 0) || ListHas(k->Kun, kana.p, 1))
				&& (mean.n == 0 || HasWord(k->Meanings, mean.p)))
				a[n++] = k->Nomer;
		}
	}
	if(kind >= 0 && n > 0)
	{
		r = (*env)->NewIntArray(env, n);
		(*env)->SetIntArrayRegion(env, r, 0, n, a);
	}
	free(a);
	BufFree(&kana);
	BufFree(&text);
	BufFree(&mean);
	return r;
}

JNIEXPORT void JNICALL Java_ru_welverix_InAppNeedEmail_E(JNIEnv* env, jclass cls, jstring email)
{
	const char* s;
	free(s_Email);
	s_Email = NULL;
	if(!email)
		return;
	s = (*env)->GetStringUTFChars(env, email, NULL);
	s_Email = strdup(s);
	(*env)->ReleaseStringUTFChars(env, email, s);
}

// The purchase payload: the address kept by E
JNIEXPORT jstring JNICALL Java_ru_welverix_InAppNeedEmail_PL(JNIEnv* env, jclass cls)
{
	return NewStr(env, s_Email);
}
