// Romaji to kana and to the Cyrillic (Polivanov) transcription
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "welverix.h"

typedef struct
{
	const char* Romaji;
	const char* Kana;
	const char* Cyr;
} Syl;

static const Syl s_Syl[] =
{
	{"a","あ","а"}, {"i","い","и"}, {"u","う","у"}, {"e","え","э"}, {"o","お","о"},
	{"ka","か","ка"}, {"ki","き","ки"}, {"ku","く","ку"}, {"ke","け","кэ"}, {"ko","こ","ко"},
	{"ga","が","га"}, {"gi","ぎ","ги"}, {"gu","ぐ","гу"}, {"ge","げ","гэ"}, {"go","ご","го"},
	{"sa","さ","са"}, {"shi","し","си"}, {"si","し","си"}, {"su","す","су"}, {"se","せ","сэ"}, {"so","そ","со"},
	{"za","ざ","дза"}, {"ji","じ","дзи"}, {"zi","じ","дзи"}, {"zu","ず","дзу"}, {"ze","ぜ","дзэ"}, {"zo","ぞ","дзо"},
	{"ta","た","та"}, {"chi","ち","ти"}, {"ti","ち","ти"}, {"tsu","つ","цу"}, {"tu","つ","цу"}, {"te","て","тэ"}, {"to","と","то"},
	{"da","だ","да"}, {"di","ぢ","дзи"}, {"du","づ","дзу"}, {"dzu","づ","дзу"}, {"de","で","дэ"}, {"do","ど","до"},
	{"na","な","на"}, {"ni","に","ни"}, {"nu","ぬ","ну"}, {"ne","ね","нэ"}, {"no","の","но"},
	{"ha","は","ха"}, {"hi","ひ","хи"}, {"fu","ふ","фу"}, {"hu","ふ","фу"}, {"he","へ","хэ"}, {"ho","ほ","хо"},
	{"ba","ば","ба"}, {"bi","び","би"}, {"bu","ぶ","бу"}, {"be","べ","бэ"}, {"bo","ぼ","бо"},
	{"pa","ぱ","па"}, {"pi","ぴ","пи"}, {"pu","ぷ","пу"}, {"pe","ぺ","пэ"}, {"po","ぽ","по"},
	{"ma","ま","ма"}, {"mi","み","ми"}, {"mu","む","му"}, {"me","め","мэ"}, {"mo","も","мо"},
	{"ya","や","я"}, {"yu","ゆ","ю"}, {"yo","よ","ё"},
	{"ra","ら","ра"}, {"ri","り","ри"}, {"ru","る","ру"}, {"re","れ","рэ"}, {"ro","ろ","ро"},
	{"wa","わ","ва"}, {"wo","を","во"},
	{"kya","きゃ","кя"}, {"kyu","きゅ","кю"}, {"kyo","きょ","кё"},
	{"gya","ぎゃ","гя"}, {"gyu","ぎゅ","гю"}, {"gyo","ぎょ","гё"},
	{"sha","しゃ","ся"}, {"shu","しゅ","сю"}, {"sho","しょ","сё"},
	{"sya","しゃ","ся"}, {"syu","しゅ","сю"}, {"syo","しょ","сё"},
	{"ja","じゃ","дзя"}, {"ju","じゅ","дзю"}, {"jo","じょ","дзё"},
	{"jya","じゃ","дзя"}, {"jyu","じゅ","дзю"}, {"jyo","じょ","дзё"},
	{"zya","じゃ","дзя"}, {"zyu","じゅ","дзю"}, {"zyo","じょ","дзё"},
	{"cha","ちゃ","тя"}, {"chu","ちゅ","тю"}, {"cho","ちょ","тё"},
	{"tya","ちゃ","тя"}, {"tyu","ちゅ","тю"}, {"tyo","ちょ","тё"},
	{"nya","にゃ","ня"}, {"nyu","にゅ","ню"}, {"nyo","にょ","нё"},
	{"hya","ひゃ","хя"}, {"hyu","ひゅ","хю"}, {"hyo","ひょ","хё"},
	{"bya","びゃ","бя"}, {"byu","びゅ","бю"}, {"byo","びょ","бё"},
	{"pya","ぴゃ","пя"}, {"pyu","ぴゅ","пю"}, {"pyo","ぴょ","пё"},
	{"mya","みゃ","мя"}, {"myu","みゅ","мю"}, {"myo","みょ","мё"},
	{"rya","りゃ","ря"}, {"ryu","りゅ","рю"}, {"ryo","りょ","рё"},
};

static int IsVowelY(int c)
{
	return c && strchr("aiueoy", c) != NULL;
}

static const Syl* Match(const char* s, int n)
{
	int len, i;
	for(len = n < 3 ? n : 3; len > 0; len--)
		for(i = 0; i < (int)(sizeof(s_Syl) / sizeof(s_Syl[0])); i++)
			if((int)strlen(s_Syl[i].Romaji) == len && !strncmp(s_Syl[i].Romaji, s, len))
				return &s_Syl[i];
	return NULL;
}

static void AddKana(Buf* out, const char* k, int mode)
{
	if(mode == 0)
	{
		BufAdd(out, k);
		return;
	}
	while(*k)
		BufAddUni(out, Utf8Next(&k) + 0x60);
}

// mode 0 hiragana, 1 katakana, 2 Cyrillic; returns 1 when all of s converted
int RomajiToKana(Buf* out, const char* src, int n, int mode)
{
	char* s = malloc(n + 1);
	int i = 0, dbl = 0, ok = 1;
	const Syl* y;
	for(i = 0; i < n; i++)
		s[i] = tolower((unsigned char)src[i]);
	s[n] = 0;
	BufAdd(out, "");
	for(i = 0; i < n && ok; )
	{
		char c = s[i];
		if(c == '\'' || c == ' ')
			i++;
		else if(c == '-')
		{
			BufAdd(out, mode == 2 ? "-" : "ー");
			i++;
		}
		else if(c == 'n' && !IsVowelY(s[i+1]))
		{
			BufAdd(out, mode == 2 ? "н" : mode ? "ン" : "ん");
			// "nn" before a consonant or at the end is one ん
			i += (s[i+1] == 'n' && !IsVowelY(s[i+2])) ? 2 : 1;
		}
		else if(!IsVowelY(c) && (s[i+1] == c || (c == 't' && s[i+1] == 'c')))
		{
			if(mode == 2)
				dbl = 1;
			else
				BufAdd(out, mode ? "ッ" : "っ");
			i++;
		}
		else if((y = Match(s + i, n - i)) != NULL)
		{
			if(mode == 2)
			{
				if(dbl)
					BufAddN(out, y->Cyr, 2);
				BufAdd(out, y->Cyr);
			}
			else
				AddKana(out, y->Kana, mode);
			dbl = 0;
			i += strlen(y->Romaji);
		}
		else
			ok = 0;
	}
	free(s);
	return ok && !dbl;
}

// The kana of the romaji, or null when it does not convert whole
JNIEXPORT jstring JNICALL Java_ru_welverix_Kana_FromRomaji(JNIEnv* env, jclass cls, jstring romaji, jboolean katakana)
{
	const char* s;
	Buf b = { 0 };
	jstring r = NULL;
	if(!romaji)
		return NULL;
	s = (*env)->GetStringUTFChars(env, romaji, NULL);
	if(RomajiToKana(&b, s, strlen(s), katakana != 0))
		r = NewStr(env, b.p);
	(*env)->ReleaseStringUTFChars(env, romaji, s);
	BufFree(&b);
	return r;
}

// The reading shown for the romaji: itself in English, Cyrillic in Russian
JNIEXPORT jstring JNICALL Java_ru_welverix_Kana_Transcribe(JNIEnv* env, jclass cls, jstring romaji, jboolean ru)
{
	const char* s;
	Buf b = { 0 };
	jstring r;
	if(!romaji || !ru)
		return romaji;
	s = (*env)->GetStringUTFChars(env, romaji, NULL);
	RomajiToKana(&b, s, strlen(s), 2);
	r = NewStr(env, b.p);
	(*env)->ReleaseStringUTFChars(env, romaji, s);
	BufFree(&b);
	return r;
}
