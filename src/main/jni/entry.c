// The kanji entry's page (DESIGN.md "Kanji entry"): a kanji, or a compound of the results table
#include <stdio.h>
#include <string.h>
#include "welverix.h"

// Its kanji link to their entries, its reading and meanings to the compound (t://<hash>)
static void AddCompound(Buf* b, const Compound* c, int skip)
{
	char a[64];
	BufAdd(b, "<p class=\"tango\"><span class=\"jtext\">");
	AddLinked(b, c->Text, skip);
	sprintf(a, "</span> <a href=\"t://%llu\">[", (unsigned long long)c->Hash);
	BufAdd(b, a);
	BufAdd(b, c->Reading);
	BufAdd(b, "] ");
	AddMeanings(b, c->Meanings);
	BufAdd(b, "</a></p>");
}

// A comma list as a paragraph, "、" between the readings
static void AddReadings(Buf* b, const char* s)
{
	if(!*s)
		return;
	BufAdd(b, "<p class=\"read\">");
	AddList(b, s, "、");
	BufAdd(b, "</p>");
}

static void AddKanji(Buf* b, const Kanji* k, const char* sod)
{
	char s[64];
	int i, n = 0;
	BufAdd(b, "<div class=\"kanji\">");
	BufAdd(b, k->Char);
	sprintf(s, "</div><p>%d strokes</p>", k->Strokes);
	BufAdd(b, s);
	if(sod)
	{
		BufAdd(b, "<img class=\"sod\" src=\"");
		BufAdd(b, sod);
		BufAdd(b, "\"/>");
	}
	AddReadings(b, k->On);
	AddReadings(b, k->Kun);
	BufAdd(b, "<p class=\"mean\">");
	AddMeanings(b, k->Meanings);
	BufAdd(b, "</p><p class=\"parts\">");
	for(i = 0; i < k->nParts; i++)
	{
		Radical* r = RadicalById(k->Parts[i]);
		if(r)
			AddLinked(b, r->Char, k->Nomer);
	}
	BufAdd(b, "</p>");
	for(i = 0; i < g_nComp && n < PAGE_SIZE; i++)
		if(strstr(g_Comp[i].Text, k->Char))
		{
			AddCompound(b, &g_Comp[i], k->Nomer);
			n++;
		}
}

// The page of a kanji nomer or of RESF_TANGO | k; IllegalArgumentException for any other number
JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_Render(JNIEnv* env, jclass cls, jint code, jstring sod)
{
	Buf b = { 0 };
	Kanji* k = (code & RESF_TANGO) ? NULL : KanjiByNomer(code);
	int off = (code & RESF_TANGO) ? ResultsOffset(code & ~RESF_TANGO) : -1;
	jstring r;
	if(!k && off < 0)
	{
		char msg[64];
		sprintf(msg, (code & RESF_TANGO) ? "compound %d" : "kanji %d", code & ~RESF_TANGO);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
		return NULL;
	}
	BufAdd(&b, "<html><head><meta name=\"viewport\" content=\"width=320\"/>"
		"<link rel=\"stylesheet\" type=\"text/css\" href=\"welverix.css\"/></head><body class=\"entry\">");
	if(k)
	{
		const char* s = sod ? (*env)->GetStringUTFChars(env, sod, NULL) : NULL;
		AddKanji(&b, k, s);
		if(s)
			(*env)->ReleaseStringUTFChars(env, sod, s);
	}
	else
		AddCompound(&b, &g_Comp[off], 0);
	AddBuyLink(&b);
	BufAdd(&b, "</body></html>");
	r = NewStr(env, b.p);
	BufFree(&b);
	return r;
}
