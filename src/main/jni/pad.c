// Handwriting recognizer of PadThread (DESIGN.md "Handwriting"), kanji by radical, radical pages
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include "welverix.h"

// The same scores on every machine: no fused multiply-add (GCC fuses on Arm unless told)
#pragma GCC optimize ("fp-contract=off")

#define NP 8			// points of a resampled stroke
#define MAXS 30			// strokes of a drawing or a template
#define MAXK 20			// kanji in a result
#define SKIP 0.06f		// cost of a template stroke not drawn
#define EXTRA 0.35f		// cost of a drawn stroke that matches none
#define SWAP 0.1f		// cost of two strokes drawn in swapped order
#define KTH 0.2f		// mean cost per drawn stroke a kanji may have, skips aside
#define RTH 0.15f		// mean distance per stroke a radical may have
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define MAX(a, b) ((a) > (b) ? (a) : (b))
#define ABS(a) ((a) < 0 ? -(a) : (a))

typedef struct
{
	float x[NP], y[NP];
	float Box[4];		// x0, y0, x1, y1 of its points
} Stroke;

// A template: a kanji (Code = nomer) or a radical (Code = rid)
typedef struct
{
	int Code, n;
	Stroke s[MAXS];
} Shape;

// Centre and scale that put a set of strokes in a unit box
typedef struct
{
	float cx, cy, s;
} Frame;

static Shape *s_K = NULL, *s_R = NULL;
static int s_nK = 0, s_nR = 0;
static const Kanji* s_For = NULL;	// the data the templates come from

static Stroke s_D[MAXS];			// drawn strokes, resampled
static int* s_Pts[MAXS];			// and their points (x, y, ...) in pad coordinates
static int s_nPts[MAXS];
static int s_n = 0;
static int s_W = 300, s_H = 300;
static Buf s_Log = { 0 };			// the replay script past its first line
static volatile int s_Break = 0;

// n points (x, y pairs) resampled to NP points evenly along their length (city-block: no libm)
static void Resample(const int* p, int n, Stroke* s)
{
	float len = 0, step, d = 0;
	int i, k = 1;
	s->Box[0] = s->Box[2] = p[0];
	s->Box[1] = s->Box[3] = p[1];
	for(i = 1; i < n; i++)
	{
		len += ABS(p[2*i] - p[2*i-2]) + ABS(p[2*i+1] - p[2*i-1]);
		s->Box[0] = MIN(s->Box[0], p[2*i]);
		s->Box[1] = MIN(s->Box[1], p[2*i+1]);
		s->Box[2] = MAX(s->Box[2], p[2*i]);
		s->Box[3] = MAX(s->Box[3], p[2*i+1]);
	}
	step = len / (NP - 1);
	s->x[0] = p[0];
	s->y[0] = p[1];
	for(i = 1; i < n && k < NP - 1; i++)
	{
		float x0 = p[2*i-2], y0 = p[2*i-1], dx = p[2*i] - x0, dy = p[2*i+1] - y0, sl = ABS(dx) + ABS(dy);
		for(; k < NP - 1 && d + sl >= k * step; k++)
		{
			float t = sl > 0 ? (k * step - d) / sl : 0;
			s->x[k] = x0 + t * dx;
			s->y[k] = y0 + t * dy;
		}
		d += sl;
	}
	for(; k < NP; k++)
	{
		s->x[k] = p[2*n-2];
		s->y[k] = p[2*n-1];
	}
}

// A template "x,y x,y;x,y ..." into resampled strokes
static void ReadTemplate(const char* t, int code, Shape* sh)
{
	int p[64], n = 0;
	sh->Code = code;
	sh->n = 0;
	while(sh->n < MAXS)
	{
		char* e;
		int v = (int)strtol(t, &e, 10);
		if(e > t)
		{
			if(n < 64)
				p[n++] = v;
			t = e;
		}
		else if(*t == ';' || !*t)
		{
			if(n >= 2)
				Resample(p, n / 2, &sh->s[sh->n++]);
			n = 0;
			if(!*t++)
				break;
		}
		else
			t++;
	}
}

// Templates are read once for the data DB.Open gave
static void LoadTemplates()
{
	int i;
	if(s_For == g_Kanji && s_nK == g_nKanji)
		return;
	free(s_K);
	free(s_R);
	s_K = malloc((g_nKanji + 1) * sizeof(Shape));
	s_R = malloc((g_nRad + 1) * sizeof(Shape));
	for(i = 0; i < g_nKanji; i++)
		ReadTemplate(g_Kanji[i].Template, g_Kanji[i].Nomer, &s_K[i]);
	for(i = 0; i < g_nRad; i++)
		ReadTemplate(g_Rad[i].Template, g_Rad[i].Rid, &s_R[i]);
	s_nK = g_nKanji;
	s_nR = g_nRad;
	s_For = g_Kanji;
}

// The frame of the strokes whose bits are set in mask
static Frame FrameOf(const Stroke* s, int n, unsigned mask)
{
	float b[4] = { 1e9f, 1e9f, -1e9f, -1e9f };
	Frame f;
	int i;
	for(i = 0; i < n; i++)
		if(mask >> i & 1)
		{
			b[0] = MIN(b[0], s[i].Box[0]);
			b[1] = MIN(b[1], s[i].Box[1]);
			b[2] = MAX(b[2], s[i].Box[2]);
			b[3] = MAX(b[3], s[i].Box[3]);
		}
	f.cx = (b[0] + b[2]) / 2;
	f.cy = (b[1] + b[3]) / 2;
	f.s = MAX(MAX(b[2] - b[0], b[3] - b[1]), 1);
	return f;
}

// Mean city-block distance of the points of two strokes, each in its frame
static float Dist(const Stroke* a, const Frame* fa, const Stroke* b, const Frame* fb)
{
	float d = 0;
	int i;
	for(i = 0; i < NP; i++)
	{
		float dx = (a->x[i] - fa->cx) / fa->s - (b->x[i] - fb->cx) / fb->s;
		float dy = (a->y[i] - fa->cy) / fa->s - (b->y[i] - fb->cy) / fb->s;
		d += ABS(dx) + ABS(dy);
	}
	return d / NP;
}

static unsigned Mask(int n)
{
	return (1u << n) - 1;
}

// Cost of the drawn strokes (frame fd) as a subsequence of template t (frame ft): matches, skipped
// template strokes, extra drawn strokes and swapped pairs; used gets the template and the drawn
// strokes matched
static float Align(const Shape* t, Frame ft, Frame fd, unsigned* used)
{
	float c[MAXS+1][MAXS+1], m[MAXS][MAXS];
	unsigned u[MAXS+1][MAXS+1][2];
	int i, j;
	for(i = 0; i < s_n; i++)
		for(j = 0; j < t->n; j++)
			m[i][j] = Dist(&s_D[i], &fd, &t->s[j], &ft);
	for(i = 0; i <= s_n; i++)
		for(j = 0; j <= t->n; j++)
		{
			float b = i || j ? 1e9f : 0;
			unsigned bt = 0, bd = 0;
			if(j > 0 && c[i][j-1] + SKIP < b)
				b = c[i][j-1] + SKIP, bt = u[i][j-1][0], bd = u[i][j-1][1];
			if(i > 0 && c[i-1][j] + EXTRA < b)
				b = c[i-1][j] + EXTRA, bt = u[i-1][j][0], bd = u[i-1][j][1];
			if(i > 0 && j > 0 && c[i-1][j-1] + m[i-1][j-1] < b)
				b = c[i-1][j-1] + m[i-1][j-1], bt = u[i-1][j-1][0] | 1u << (j-1), bd = u[i-1][j-1][1] | 1u << (i-1);
			if(i > 1 && j > 1 && c[i-2][j-2] + m[i-2][j-1] + m[i-1][j-2] + SWAP < b)
				b = c[i-2][j-2] + m[i-2][j-1] + m[i-1][j-2] + SWAP, bt = u[i-2][j-2][0] | 3u << (j-2), bd = u[i-2][j-2][1] | 3u << (i-2);
			c[i][j] = b;
			u[i][j][0] = bt;
			u[i][j][1] = bd;
		}
	used[0] = u[s_n][t->n][0];
	used[1] = u[s_n][t->n][1];
	return c[s_n][t->n];
}

// Best cost of the drawing as template t: its strokes framed whole, as the first or the last
// strokes drawn, then both framed as the strokes that best match
static float Score(const Shape* t, Frame fd)
{
	int k = s_n < t->n ? s_n : t->n, h;
	unsigned hyp[3], used[2], best_used[2] = { 0, 0 };
	float best = 1e9f, c;
	hyp[0] = Mask(t->n);
	hyp[1] = Mask(k);
	hyp[2] = Mask(t->n) & ~Mask(t->n - k);
	for(h = 0; h < 3; h++)
	{
		c = Align(t, FrameOf(t->s, t->n, hyp[h]), fd, used);
		if(c < best)
			best = c, best_used[0] = used[0], best_used[1] = used[1];
	}
	if(best_used[0])
	{
		c = Align(t, FrameOf(t->s, t->n, best_used[0]), FrameOf(s_D, s_n, best_used[1]), used);
		best = MIN(best, c);
	}
	return best;
}

// Inserts code by its score into a list of at most max kept best first; returns the new length
static int Insert(int* codes, float* sc, int n, int max, int code, float score)
{
	int i;
	if(n == max)
	{
		if(score >= sc[max-1])
			return n;
		n--;
	}
	for(i = n; i > 0 && sc[i-1] > score; i--)
	{
		codes[i] = codes[i-1];
		sc[i] = sc[i-1];
	}
	codes[i] = code;
	sc[i] = score;
	return n + 1;
}

static void SetInts(JNIEnv* env, jobject res, const char* name, const int* a, int n)
{
	jintArray r = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, r, 0, n, a);
	(*env)->SetObjectField(env, res, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, res), name, "[I"), r);
}

// Ranks the kanji and finds the radicals of the drawing into res (Kanji, ERad); unless all,
// SetBreak cuts the ranking short
static void Rank(JNIEnv* env, jobject res, int all)
{
	int kc[MAXK], rc[MAXK], nk = 0, nr = 0, i, st;
	float ks[MAXK], rs[MAXK];
	LoadTemplates();
	if(s_n > 0)
	{
		Frame fd = FrameOf(s_D, s_n, Mask(s_n));
		for(i = 0; i < s_nK && (all || !s_Break); i++)
		{
			const Shape* t = &s_K[i];
			float c = Score(t, fd);
			if(t->n > 0 && c - SKIP * (t->n > s_n ? t->n - s_n : 0) <= KTH * s_n)
				nk = Insert(kc, ks, nk, MAXK, t->Code, c);
		}
		// radicals: a run of consecutive drawn strokes, more strokes first
		for(i = 0; i < s_nR && (all || !s_Break); i++)
		{
			const Shape* r = &s_R[i];
			Frame fr = FrameOf(r->s, r->n, Mask(r->n));
			float best = 1e9f;
			for(st = 0; r->n > 0 && st + r->n <= s_n; st++)
			{
				Frame f = FrameOf(s_D + st, r->n, Mask(r->n));
				float d = 0;
				int j;
				for(j = 0; j < r->n; j++)
					d += Dist(&s_D[st+j], &f, &r->s[j], &fr);
				best = MIN(best, d / r->n);
			}
			if(best <= RTH)
				nr = Insert(rc, rs, nr, MAXK, r->Code, best - r->n);
		}
	}
	SetInts(env, res, "Kanji", kc, nk);
	SetInts(env, res, "ERad", rc, nr);
}

static void AddLogStroke(int i)
{
	char t[32];
	int j;
	for(j = 0; j < s_nPts[i]; j++)
	{
		sprintf(t, j ? " %d,%d" : "%d,%d", s_Pts[i][2*j], s_Pts[i][2*j+1]);
		BufAdd(&s_Log, t);
	}
	BufAdd(&s_Log, "|\n");
}

// The script then holds the strokes as they are
static void LogStrokes()
{
	int i;
	s_Log.n = 0;
	BufAdd(&s_Log, "");
	for(i = 0; i < s_n; i++)
		AddLogStroke(i);
}

static void Push(const int* p, int n)
{
	if(s_n == MAXS || n < 1)
		return;
	s_Pts[s_n] = malloc(2 * n * sizeof(int));
	memcpy(s_Pts[s_n], p, 2 * n * sizeof(int));
	s_nPts[s_n] = n;
	Resample(p, n, &s_D[s_n++]);
}

static void Drop(int i)
{
	free(s_Pts[i]);
	memmove(s_Pts + i, s_Pts + i + 1, (s_n - i - 1) * sizeof(int*));
	memmove(s_nPts + i, s_nPts + i + 1, (s_n - i - 1) * sizeof(int));
	memmove(s_D + i, s_D + i + 1, (s_n - i - 1) * sizeof(Stroke));
	s_n--;
}

static void Reset(int w, int h)
{
	while(s_n > 0)
		Drop(s_n - 1);
	s_W = w;
	s_H = h;
	LogStrokes();
}

// The worksheet: "Field WxH", a line "x/y,x/y,..." per stroke, "."
static void Worksheet(Buf* b)
{
	char t[32];
	int i, j;
	sprintf(t, "Field %dx%d\n", s_W, s_H);
	BufAdd(b, t);
	for(i = 0; i < s_n; i++)
	{
		for(j = 0; j < s_nPts[i]; j++)
		{
			sprintf(t, j ? ",%d/%d" : "%d/%d", s_Pts[i][2*j], s_Pts[i][2*j+1]);
			BufAdd(b, t);
		}
		BufAdd(b, "\n");
	}
	BufAdd(b, ".\n");
}

// Logs the worksheet
JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Debug(JNIEnv* env, jclass cls)
{
	Buf b = { 0 };
	jclass log = (*env)->FindClass(env, "android/util/Log");
	Worksheet(&b);
	(*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
		NewStr(env, "JiPad"), NewStr(env, b.p));
	BufFree(&b);
}

// The recognizer works on points, so the stroke thickness is not needed
JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Init(JNIEnv* env, jclass cls, jint winw, jint winh, jint thickRadius)
{
	Reset(winw, winh);
}

// An empty pad of w x h; with restore its strokes come back next (PadRestore, a script)
JNIEXPORT void JNICALL Java_ru_welverix_PadThread_PadReset(JNIEnv* env, jclass cls, jint w, jint h, jboolean restore)
{
	Reset(w, h);
}

// The strokes back, without ranking
JNIEXPORT void JNICALL Java_ru_welverix_PadThread_PadRestore(JNIEnv* env, jclass cls, jintArray ptsPerStroke, jintArray points)
{
	int n = (*env)->GetArrayLength(env, ptsPerStroke), i, k = 0;
	jint* lens = (*env)->GetIntArrayElements(env, ptsPerStroke, NULL);
	jint* p = (*env)->GetIntArrayElements(env, points, NULL);
	Reset(s_W, s_H);
	for(i = 0; i < n; k += 2 * lens[i++])
		Push(p + k, lens[i]);
	LogStrokes();
	(*env)->ReleaseIntArrayElements(env, ptsPerStroke, lens, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, points, p, JNI_ABORT);
}

// A stroke (x, y, ...) added and ranked; load (a worksheet's stroke) ranks in full
JNIEXPORT void JNICALL Java_ru_welverix_PadThread_AddStroke(JNIEnv* env, jclass cls, jintArray points, jobject res, jboolean load)
{
	jint* p = (*env)->GetIntArrayElements(env, points, NULL);
	int n = s_n;
	Push(p, (*env)->GetArrayLength(env, points) / 2);
	(*env)->ReleaseIntArrayElements(env, points, p, JNI_ABORT);
	if(s_n > n)
		AddLogStroke(n);
	Rank(env, res, load);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_ClearLast(JNIEnv* env, jclass cls, jobject res)
{
	if(s_n > 0)
	{
		Drop(s_n - 1);
		BufAdd(&s_Log, "ClearLast|\n");
	}
	Rank(env, res, 0);
}

// The strokes at these indices dropped; the script then holds the strokes left
JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Erase(JNIEnv* env, jclass cls, jintArray indices, jobject res)
{
	int n = (*env)->GetArrayLength(env, indices), i, j;
	jint* a = (*env)->GetIntArrayElements(env, indices, NULL);
	for(i = s_n - 1; i >= 0; i--)
		for(j = 0; j < n; j++)
			if(a[j] == i)
			{
				Drop(i);
				break;
			}
	(*env)->ReleaseIntArrayElements(env, indices, a, JNI_ABORT);
	LogStrokes();
	Rank(env, res, 0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_PadThread_PadSaveWorksheet(JNIEnv* env, jclass cls)
{
	Buf b = { 0 };
	jstring r;
	Worksheet(&b);
	r = NewStr(env, b.p);
	BufFree(&b);
	return r;
}

// The replay script: "w=W h=H", a line "x,y x,y ...|" per stroke, "ClearLast|"
JNIEXPORT jstring JNICALL Java_ru_welverix_PadThread_GetWksm(JNIEnv* env, jclass cls)
{
	Buf b = { 0 };
	char t[32];
	jstring r;
	sprintf(t, "w=%d h=%d\n", s_W, s_H);
	BufAdd(&b, t);
	BufAdd(&b, s_Log.p ? s_Log.p : "");
	r = NewStr(env, b.p);
	BufFree(&b);
	return r;
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_SetBreak(JNIEnv* env, jclass cls, jboolean val)
{
	s_Break = val;
}

static int HasPart(const Kanji* k, int rid)
{
	int i;
	for(i = 0; i < k->nParts && k->Parts[i] != rid; i++)
		;
	return i < k->nParts;
}

// Nomers of the kanji that hold all these radicals, null when none
JNIEXPORT jintArray JNICALL Java_ru_welverix_Search_KanjiByRadicals(JNIEnv* env, jclass cls, jintArray rids)
{
	int n = (*env)->GetArrayLength(env, rids), i, j, m = 0;
	int* a = malloc((g_nKanji + 1) * sizeof(int));
	jint* r = (*env)->GetIntArrayElements(env, rids, NULL);
	jintArray res = NULL;
	for(i = 0; i < g_nKanji; i++)
	{
		for(j = 0; j < n && HasPart(&g_Kanji[i], r[j]); j++)
			;
		if(j == n)
			a[m++] = g_Kanji[i].Nomer;
	}
	(*env)->ReleaseIntArrayElements(env, rids, r, JNI_ABORT);
	if(m > 0)
	{
		res = (*env)->NewIntArray(env, m);
		(*env)->SetIntArrayRegion(env, res, 0, m, a);
	}
	free(a);
	return res;
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Search_RadicalChar(JNIEnv* env, jclass cls, jint rid)
{
	Radical* r = RadicalById(rid);
	return NewStr(env, r ? r->Char : "?");
}

// The radical, the kanji that hold it (k://) and the radicals found beside it (r://)
JNIEXPORT jstring JNICALL Java_ru_welverix_DB_RenderRadical(JNIEnv* env, jclass cls, jint rid)
{
	Radical* r = RadicalById(rid);
	Buf b = { 0 }, rel = { 0 };
	char t[64];
	int seen[64], ns = 0, i, j, k;
	jstring res;
	if(!r)
		return NewStr(env, "");
	BufAdd(&b, "<html><head><link rel=\"stylesheet\" href=\"welverix.css\"></head><body><h1>");
	BufAdd(&b, r->Char);
	sprintf(t, "</h1><p>%d, ", r->Rid);
	BufAdd(&b, t);
	BufAdd(&b, r->Name);
	sprintf(t, ", %d strokes</p><p>", r->Strokes);
	BufAdd(&b, t);
	BufAdd(&rel, "");
	for(i = 0; i < g_nKanji; i++)
	{
		const Kanji* kj = &g_Kanji[i];
		if(!HasPart(kj, rid))
			continue;
		sprintf(t, "<a href=\"k://%d\">", kj->Nomer);
		BufAdd(&b, t);
		BufAdd(&b, kj->Char);
		BufAdd(&b, "</a> ");
		for(j = 0; j < kj->nParts; j++)
		{
			Radical* o = RadicalById(kj->Parts[j]);
			for(k = 0; k < ns && seen[k] != kj->Parts[j]; k++)
				;
			if(!o || o->Rid == rid || k < ns || ns == 64)
				continue;
			seen[ns++] = o->Rid;
			sprintf(t, "<a href=\"r://%d\">", o->Rid);
			BufAdd(&rel, t);
			BufAdd(&rel, o->Char);
			BufAdd(&rel, "</a> ");
		}
	}
	BufAdd(&b, "</p><p>");
	BufAdd(&b, rel.p);
	BufAdd(&b, "</p></body></html>");
	res = NewStr(env, b.p);
	BufFree(&b);
	BufFree(&rel);
	return res;
}
