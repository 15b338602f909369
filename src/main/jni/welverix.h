// Shared declarations of the native engine (see DESIGN.md, "The native engine")
#ifndef WELVERIX_H
#define WELVERIX_H

#include <jni.h>
#include <stdint.h>

#define DATA_VERSION 1
#define PAGE_SIZE 20
#define MAX_PARTS 8
#define MAX_CODES 16
#define RESF_TANGO 0x80000000u

typedef struct
{
	int Rid;
	int Uni;
	const char* Char;
	int Strokes;
	const char* Name;
	const char* Template;
} Radical;

typedef struct
{
	int Nomer;
	int Uni;
	const char* Char;
	const char* Nick;
	int Strokes;
	int Bushu[2];			// Bushu[1] is 0 when there is no second radical
	short Parts[MAX_PARTS];
	int nParts;
	const char* On;			// comma list, katakana
	const char* Kun;		// comma list, hiragana, '.' marks okurigana
	const char* Meanings;	// "; " between meanings
	int Row, Cell;			// JIS X 0208 kuten
	short Codes[MAX_CODES];
	int nCodes;
	const char* Template;
} Kanji;

typedef struct
{
	const char* Text;
	const char* Reading;
	const char* Meanings;
	int64_t Hash;
} Compound;

// Growing string
typedef struct
{
	char* p;
	int n, cap;
} Buf;

// dict.c: the data and plain look-ups
extern Radical* g_Rad;
extern int g_nRad;
extern Kanji* g_Kanji;
extern int g_nKanji;
extern Compound* g_Comp;
extern int g_nComp;
extern int g_Concise;

Kanji* KanjiByNomer(int nomer);
Kanji* KanjiByUni(int uni);
Radical* RadicalById(int rid);
int CompoundByHash(int64_t hash);
int Utf8Next(const char** p);
void BufAdd(Buf* b, const char* s);
void BufAddN(Buf* b, const char* s, int n);
void BufAddUni(Buf* b, int uni);
void BufFree(Buf* b);
jstring NewStr(JNIEnv* env, const char* s);
jstring NewStrN(JNIEnv* env, const char* s, int n);
jobjectArray NewStrPair(JNIEnv* env, const char* a, int na, const char* b, int nb);
int FirstMeaningLen(const char* m);
void AddMeanings(Buf* b, const char* m);
void AddBuyLink(Buf* b);
void AddList(Buf* b, const char* s, const char* sep);
void AddLinked(Buf* b, const char* s, int skip);

// kana.c: romaji tables
int RomajiToKana(Buf* out, const char* s, int n, int mode);

// search.c: the text search shared by Lookup, Compounds and Main (DESIGN.md, "Text search")
typedef struct
{
	int Flags;	// 0 compounds (offsets in List), 1 kanji (nomers in List), 2..4 input errors
	int* List;
	int n;
} Hits;

void TextSearch(JNIEnv* env, jstring reading, jbyteArray meaning, Hits* h);
void SetResultsTable(const int* offs, int n);
int ResultsOffset(int k);
void SetSearchResults(JNIEnv* env, jobject res, int flags, jstring s, int n, const int* a, int na);

#endif
