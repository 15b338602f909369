// The dictionary data (dictionary.txt) and the DB look-ups
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include "welverix.h"

Radical* g_Rad = NULL;
int g_nRad = 0;
Kanji* g_Kanji = NULL;
int g_nKanji = 0;
Compound* g_Comp = NULL;
int g_nComp = 0;
int g_Concise = 1;

static char* s_Data = NULL;

// Growing string

void BufAddN(Buf* b, const char* s, int n)
{
	if(b->n + n + 1 > b->cap)
	{
		b->cap = (b->n + n + 1) * 2 + 64;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

void BufAdd(Buf* b, const char* s)
{
	BufAddN(b, s, strlen(s));
}

void BufAddUni(Buf* b, int u)
{
	char c[4];
	int n;
	if(u < 0x80)
	{
		c[0] = u;
		n = 1;
	}
	else if(u < 0x800)
	{
		c[0] = 0xC0 | (u >> 6);
		c[1] = 0x80 | (u & 0x3F);
		n = 2;
	}
	else
	{
		c[0] = 0xE0 | (u >> 12);
		c[1] = 0x80 | ((u >> 6) & 0x3F);
		c[2] = 0x80 | (u & 0x3F);
		n = 3;
	}
	BufAddN(b, c, n);
}

void BufFree(Buf* b)
{
	free(b->p);
	b->p = NULL;
	b->n = b->cap = 0;
}

// Decodes one UTF-8 character and moves past it; 0 at the end
int Utf8Next(const char** pp)
{
	const unsigned char* p = (const unsigned char*)*pp;
	int u;
	if(!*p)
		return 0;
	if(*p < 0x80)
		u = *p++;
	else if(*p < 0xE0)
	{
		u = (p[0] & 0x1F) << 6 | (p[1] & 0x3F);
		p += 2;
	}
	else if(*p < 0xF0)
	{
		u = (p[0] & 0x0F) << 12 | (p[1] & 0x3F) << 6 | (p[2] & 0x3F);
		p += 3;
	}
	else
	{
		u = (p[0] & 0x07) << 18 | (p[1] & 0x3F) << 12 | (p[2] & 0x3F) << 6 | (p[3] & 0x3F);
		p += 4;
	}
	*pp = (const char*)p;
	return u;
}

jstring NewStrN(JNIEnv* env, const char* s, int n)
{
	char* c = malloc(n + 1);
	jstring r;
	memcpy(c, s, n);
	c[n] = 0;
	r = (*env)->NewStringUTF(env, c);
	free(c);
	return r;
}

jstring NewStr(JNIEnv* env, const char* s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

jobjectArray NewStrPair(JNIEnv* env, const char* a, int na, const char* b, int nb)
{
	jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, r, 0, NewStrN(env, a, na));
	if(b)
		(*env)->SetObjectArrayElement(env, r, 1, NewStrN(env, b, nb));
	return r;
}

// Length of the first of "; "-separated meanings
int FirstMeaningLen(const char* m)
{
	const char* e = strchr(m, ';');
	return e ? (int)(e - m) : (int)strlen(m);
}

// All meanings, or the first one in concise mode
void AddMeanings(Buf* b, const char* m)
{
	BufAddN(b, m, g_Concise ? FirstMeaningLen(m) : (int)strlen(m));
}

// The licence link, labelled as the menu's IDSM_BUYLICENSE, that ends every concise page
void AddBuyLink(Buf* b)
{
	if(g_Concise)
		BufAdd(b, "<p><a href=\"l://buy\">Buy license</a></p>");
}

// A comma list with sep between its items
void AddList(Buf* b, const char* s, const char* sep)
{
	for(; *s; s++)
		if(*s == ',')
			BufAdd(b, sep);
		else
			BufAddN(b, s, 1);
}

// The text with its kanji as k:// links, all but the kanji skip
void AddLinked(Buf* b, const char* s, int skip)
{
	while(*s)
	{
		const char* c = s;
		Kanji* k = KanjiByUni(Utf8Next(&s));
		char a[32];
		if(k && k->Nomer != skip)
		{
			sprintf(a, "<a href=\"k://%d\">", k->Nomer);
			BufAdd(b, a);
		}
		BufAddN(b, c, s - c);
		if(k && k->Nomer != skip)
			BufAdd(b, "</a>");
	}
}

Kanji* KanjiByNomer(int nomer)
{
	int i;
	for(i = 0; i < g_nKanji; i++)
		if(g_Kanji[i].Nomer == nomer)
			return &g_Kanji[i];
	return NULL;
}

Kanji* KanjiByUni(int uni)
{
	int i;
	for(i = 0; i < g_nKanji; i++)
		if(g_Kanji[i].Uni == uni)
			return &g_Kanji[i];
	return NULL;
}

Radical* RadicalById(int rid)
{
	int i;
	for(i = 0; i < g_nRad; i++)
		if(g_Rad[i].Rid == rid)
			return &g_Rad[i];
	return NULL;
}

int CompoundByHash(int64_t hash)
{
	int i;
	for(i = 0; i < g_nComp; i++)
		if(g_Comp[i].Hash == hash)
			return i;
	return -1;
}

// 64-bit FNV-1a of text + TAB + reading
static int64_t HashOf(const char* text, const char* reading)
{
	uint64_t h = 0xcbf29ce484222325ULL;
	const char* parts[3] = { text, "\t", reading };
	int i;
	for(i = 0; i < 3; i++)
	{
		const unsigned char* p;
		for(p = (const unsigned char*)parts[i]; *p; p++)
		{
			h ^= *p;
			h *= 0x100000001b3ULL;
		}
	}
	return (int64_t)h;
}

// Splits a line at TABs in place
static int Split(char* line, char** f, int max)
{
	int n = 0;
	f[n++] = line;
	for(; *line; line++)
		if(*line == '\t')
		{
			if(n == max)
				return max + 1;
			*line = 0;
			f[n++] = line + 1;
		}
	return n;
}

static int IntList(const char* s, short* a, int max, const char* sep, int base)
{
	int n = 0;
	while(*s && n < max)
	{
		char* e;
		a[n++] = (short)strtol(s, &e, base);
		if(e == s)
			return -1;
		s = e;
		if(*s && strchr(sep, *s))
			s++;
	}
	return n;
}

static int ParseKanji(char** f, Kanji* k)
{
	const char* p = f[1];
	short b[2] = { 0, 0 };
	k->Nomer = atoi(f[0]);
	k->Char = f[1];
	k->Uni = Utf8Next(&p);
	k->Nick = f[2];
	k->Strokes = atoi(f[3]);
	if(IntList(f[4], b, 2, "/", 10) < 1)
		return 0;
	k->Bushu[0] = b[0];
	k->Bushu[1] = b[1];
	k->nParts = IntList(f[5], k->Parts, MAX_PARTS, ",", 10);
	k->On = f[6];
	k->Kun = f[7];
	k->Meanings = f[8];
	if(sscanf(f[9], "%d-%d", &k->Row, &k->Cell) != 2)
		return 0;
	k->nCodes = IntList(f[10], k->Codes, MAX_CODES, ",", 16);
	k->Template = f[11];
	return k->Nomer > 0 && k->Uni > 0 && k->nParts >= 0 && k->nCodes >= 0;
}

static void FreeData()
{
	free(s_Data);
	free(g_Rad);
	free(g_Kanji);
	free(g_Comp);
	s_Data = NULL;
	g_Rad = NULL;
	g_Kanji = NULL;
	g_Comp = NULL;
	g_nRad = g_nKanji = g_nComp = 0;
}

// 0 ok, 1 unreadable data, 2 unknown data version
static int Parse(const char* data, int len)
{
	char *p, *line, *f[13];
	int nLines = 1, i, sect = 0, ver;

	FreeData();
	s_Data = malloc(len + 1);
	memcpy(s_Data, data, len);
	s_Data[len] = 0;
	if(strlen(s_Data) != (size_t)len)
		return 1;
	for(i = 0; i < len; i++)
		if(s_Data[i] == '\n')
			nLines++;
	g_Rad = malloc(nLines * sizeof(Radical));
	g_Kanji = malloc(nLines * sizeof(Kanji));
	g_Comp = malloc(nLines * sizeof(Compound));

	p = s_Data;
	if(!strncmp(p, "\xEF\xBB\xBF", 3))
		p += 3;
	if(sscanf(p, "#version %d", &ver) != 1)
		return 1;
	if(ver != DATA_VERSION)
		return 2;

	for(line = p; line; line = p)
	{
		int n;
		p = strchr(line, '\n');
		if(p)
			*p++ = 0;
		n = strlen(line);
		if(n > 0 && line[n-1] == '\r')
			line[--n] = 0;
		if(n == 0 || line[0] == '#')
			continue;
		if(line[0] == '[')
		{
			sect = !strcmp(line, "[radicals]") ? 1 : !strcmp(line, "[kanji]") ? 2 : !strcmp(line, "[compounds]") ? 3 : 0;
			if(!sect)
				return 1;
			continue;
		}
		n = Split(line, f, 12);
		if(sect == 1 && n == 5)
		{
			Radical* r = &g_Rad[g_nRad++];
			const char* c = f[1];
			r->Rid = atoi(f[0]);
			r->Char = f[1];
			r->Uni = Utf8Next(&c);
			r->Strokes = atoi(f[2]);
			r->Name = f[3];
			r->Template = f[4];
		}
		else if(sect == 2 && n == 12)
		{
			if(!ParseKanji(f, &g_Kanji[g_nKanji++]))
				return 1;
		}
		else if(sect == 3 && n == 3)
		{
			Compound* c = &g_Comp[g_nComp++];
			c->Text = f[0];
			c->Reading = f[1];
			c->Meanings = f[2];
			c->Hash = HashOf(c->Text, c->Reading);
		}
		else
			return 1;
	}
	return g_nKanji > 0 && g_nRad > 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_Open(JNIEnv* env, jclass cls, jbyteArray data)
{
	jbyte* b;
	int r;
	if(!data)
		return 1;
	b = (*env)->GetByteArrayElements(env, data, NULL);
	r = Parse((const char*)b, (*env)->GetArrayLength(env, data));
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	if(r)
		FreeData();
	return r;
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_StringByNomer(JNIEnv* env, jclass cls, jint nomer)
{
	Kanji* k = KanjiByNomer(nomer);
	return NewStr(env, k ? k->Char : "");
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_GetNick(JNIEnv* env, jclass cls, jint nomer)
{
	Kanji* k = KanjiByNomer(nomer);
	return NewStr(env, k ? k->Nick : "");
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_DB_CheckTHash(JNIEnv* env, jclass cls, jlong hash)
{
	return CompoundByHash(hash) >= 0;
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_NomerFromUniEx(JNIEnv* env, jclass cls, jint uni)
{
	Kanji* k = KanjiByUni(uni);
	return k ? k->Nomer : 0;
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_UniFromNomerEx(JNIEnv* env, jclass cls, jint nomer)
{
	Kanji* k = KanjiByNomer(nomer);
	return k ? k->Uni : 0;
}

static void SetInt(JNIEnv* env, jobject o, const char* name, int v)
{
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
}

static jobject NewBushuInfo(JNIEnv* env, int rid)
{
	Radical* r = RadicalById(rid);
	jclass c = (*env)->FindClass(env, "ru/welverix/DB$BushuInfo");
	jobject o = (*env)->AllocObject(env, c);
	SetInt(env, o, "n", rid);
	SetInt(env, o, "Uni", r ? r->Uni : '?');
	SetInt(env, o, "nStrokes", r ? r->Strokes : 0);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "Name", "Ljava/lang/String;"), NewStr(env, r ? r->Name : ""));
	return o;
}

// JIS, Shift-JIS and EUC bytes from the kuten
JNIEXPORT void JNICALL Java_ru_welverix_DB_GetMiscKanjiInfo(JNIEnv* env, jclass cls, jint nomer, jobject mi)
{
	Kanji* k = KanjiByNomer(nomer);
	jclass c;
	int j1, j2;
	jshortArray codes = NULL;
	if(!k || !mi)
		return;
	c = (*env)->GetObjectClass(env, mi);
	j1 = k->Row + 0x20;
	j2 = k->Cell + 0x20;
	SetInt(env, mi, "nStrokes", k->Strokes);
	SetInt(env, mi, "JIS_c1", j1 >> 4);
	SetInt(env, mi, "JIS_c2", j1 & 0xF);
	SetInt(env, mi, "JIS_n", k->Cell);
	SetInt(env, mi, "EUC_c1", j1 | 0x80);
	SetInt(env, mi, "EUC_c2", j2 | 0x80);
	SetInt(env, mi, "SJIS_c1", ((j1 + 1) >> 1) + (j1 <= 0x5E ? 0x70 : 0xB0));
	SetInt(env, mi, "SJIS_c2", (j1 & 1) ? j2 + (j2 >= 0x60 ? 0x20 : 0x1F) : j2 + 0x7E);
	(*env)->SetObjectField(env, mi, (*env)->GetFieldID(env, c, "Bushu1", "Lru/welverix/DB$BushuInfo;"), NewBushuInfo(env, k->Bushu[0]));
	(*env)->SetObjectField(env, mi, (*env)->GetFieldID(env, c, "Bushu2", "Lru/welverix/DB$BushuInfo;"),
		k->Bushu[1] ? NewBushuInfo(env, k->Bushu[1]) : NULL);
	if(k->nCodes > 0)
	{
		codes = (*env)->NewShortArray(env, k->nCodes);
		(*env)->SetShortArrayRegion(env, codes, 0, k->nCodes, k->Codes);
	}
	(*env)->SetObjectField(env, mi, (*env)->GetFieldID(env, c, "DictCodes", "[S"), codes);
}

// One decomposition: the kanji's parts as radical numbers
JNIEXPORT jobjectArray JNICALL Java_ru_welverix_DB_GetDecompositions(JNIEnv* env, jclass cls, jint nomer)
{
	Kanji* k = KanjiByNomer(nomer);
	jclass c = (*env)->FindClass(env, "ru/welverix/DB$Decomposition");
	jobjectArray r = (*env)->NewObjectArray(env, k ? 1 : 0, c, NULL);
	if(k)
	{
		jobject d = (*env)->AllocObject(env, c);
		jshortArray a = (*env)->NewShortArray(env, k->nParts);
		(*env)->SetShortArrayRegion(env, a, 0, k->nParts, k->Parts);
		(*env)->SetObjectField(env, d, (*env)->GetFieldID(env, c, "Decomp", "[S"), a);
		(*env)->SetObjectArrayElement(env, r, 0, d);
	}
	return r;
}

// 0 nick, 1 kun readings, 2 on readings
JNIEXPORT jstring JNICALL Java_ru_welverix_DB_GetKanjiForDrill(JNIEnv* env, jclass cls, jint nomer, jint what)
{
	Kanji* k = KanjiByNomer(nomer);
	Buf b = { 0 };
	jstring r;
	if(!k)
		return NewStr(env, "");
	if(what == 0)
		return NewStr(env, k->Nick);
	BufAdd(&b, "");
	AddList(&b, what == 1 ? k->Kun : k->On, ", ");
	r = NewStr(env, b.p);
	BufFree(&b);
	return r;
}

JNIEXPORT void JNICALL Java_ru_welverix_Main_SetConcise(JNIEnv* env, jclass cls, jboolean val)
{
	g_Concise = val;
}

// The engine logs nothing
JNIEXPORT void JNICALL Java_ru_welverix_Main_SetLogger(JNIEnv* env, jclass cls, jboolean val)
{
}
