/*
 * Builds, when the class loads, parallel tables of hiragana, katakana and readings for 102 romaji
 * syllables by passing each romaji entry through native conversion methods. The first 69 are
 * single kana and the last 33 are a kana followed by a small ya, yu or yo. The same initializer
 * loads a hand-written table of integer weights between kana into a sorted map. GetLikelies turns
 * a syllable index into a weighted map of kana strings that resemble it and reports the weight sum
 * through a RefInt. KanaToReading and IsKana answer single-character questions from the tables and
 * the Unicode ranges.
 */
package ru.welverix;

import java.util.TreeMap;

public class Kana
{
    /**
     * Romaji source list whose order fixes every index used here: entries 0..68 are single kana
     * ("da" is followed directly by "de", with no "di" or "du"), and 69..101 are eleven groups of
     * three combinations in the same order as ExtKanaToBase and MiniVowels.
     */
    private final static String[] All = new String[]{"a", "i", "u", "e", "o", "ka", "ki", "ku", "ke", "ko", "ga", "gi", "gu", "ge", "go", "sa", "shi", "su", "se", "so", "za", "ji", "zu", "ze", "zo", "ta", "chi", "tsu", "te", "to", "da", "de", "do", "na", "ni", "nu", "ne", "no", "ha", "hi", "fu", "he", "ho", "pa", "pi", "pu", "pe", "po", "ba", "bi", "bu", "be", "bo", "ma", "mi", "mu", "me", "mo", "ra", "ri", "ru", "re", "ro", "ya", "yu", "yo", "wa", "wo", "n", "kya", "kyu", "kyo", "gya","gyu","gyo", "sha", "shu", "sho", "ja", "ju", "jo", "cha", "chu", "cho", "nya","nyu","nyo", "hya", "hyu", "hyo", "pya", "pyu", "pyo", "bya", "byu", "byo", "mya", "myu", "myo", "rya", "ryu", "ryo"};
    /**
     * Filled only by the static initializer, one string per All entry at the same index; it has
     * FullSize slots.
     */
    public final static String[] Hiragana = new String[102];
    public final static String[] Katakana = new String[102];
    /**
     * Reading text for each All entry, fixed once at class load for the language App reports then,
     * so a later language change does not refresh it.
     */
    public final static String[] Reading = new String[102];
    /**
     * Single-kana entries occupy indexes below this value; any index of BaseSize or more is a
     * combination and goes through GetBase and GetMiniVowel.
     */
    public final static int BaseSize = 69;
    public final static int ExtSize = 33;
    public final static int FullSize = BaseSize + ExtSize;
    /**
     * Code point gap between the hiragana and katakana blocks; for example あ U+3042 plus 0x60 is ア
     * U+30A2. Adding it turns a hiragana char into the matching katakana, and subtracting it does
     * the reverse.
     */
    public final static int KatakanaDiff = 0x60;
    /**
     * IsKana treats these two inclusive ranges as kana; anything between 0x3095 and 0x30A0 is
     * outside both.
     */
    public final static char MIN_HIRAGANA_UNI = 0x3041;
    public final static char MAX_HIRAGANA_UNI = 0x3094;
    public final static char MIN_KATAKANA_UNI = 0x30A1;
    public final static char MAX_KATAKANA_UNI = 0x30FA;

    /**
     * Leading kana of the eleven combination groups, in the order of All, so (index - BaseSize) /
     * 3 selects one of them.
     */
    private final static String ExtKanaToBase = "きぎしじちにひぴびみり";
    /**
     * Small vowels in the order ya, yu, yo, selected by (index - BaseSize) % 3.
     */
    private final static String MiniVowels = "ゃゅょ";

    /**
     * Mutable int holder that lets GetLikelies return the weight total alongside the map.
     */
    public static class RefInt {
        public int n;
    }

    /**
     * Maps a combination index to its leading kana, three indexes per group. For example, index 75
     * gives (75-69)/3 = 2, so し (or シ after adding KatakanaDiff). Only valid for indexes of
     * BaseSize or more.
     */
    private static char GetBase(int kana_src_index, boolean katakana) {
        return (char)(ExtKanaToBase.charAt((kana_src_index - BaseSize) / 3) + (katakana ? KatakanaDiff : 0));
    }

    /**
     * Always returns the hiragana small vowel; for example index 76 gives (76-69) % 3 = 1, so ゅ,
     * and callers add KatakanaDiff themselves for katakana.
     */
    private static char GetMiniVowel(int kana_src_index) {
        return MiniVowels.charAt((kana_src_index - BaseSize) % 3);
    }

    /**
     * One row of the weight table: a kana and the kana it is paired with, each carrying a weight.
     */
    private static class KL {
        public KL(char character, KLI[] items) {
            c = character;
            Items = items;
        }

        public char c;
        public KLI[] Items;
    }

    /**
     * A paired kana and its integer weight; GetLikelies copies the weight into its result and adds
     * it to the total.
     */
    private static class KLI {
        public KLI(char character, int likeness) {
            c = character;
            n = likeness;
        }

        public char c;
        public int n;
    }

    /**
     * Native implementations; because the static initializer calls both, the library that provides
     * them has to be loaded before Kana is first used, or initialization fails with
     * UnsatisfiedLinkError.
     */
    private static native String Transcribe(String romaji, boolean ru);
    private static native String FromRomaji(String romaji, boolean katakana);

    /**
     * Linear scan over the single-kana entries that compares only the first char of each stored
     * kana string. A katakana char passed with katakana false, or the reverse, finds nothing. づ
     * and ぢ are absent from All, so they are handled after the scan in both scripts. Any other
     * char gives "?".
     */
    public static String KanaToReading(boolean katakana, char h) {
        String[] src = katakana ? Katakana : Hiragana;
        for (int i = 0; i < BaseSize; i++) {
            if (src[i].charAt(0) == h) return Reading[i];
        }

        // These two pick their text through App.LANG at call time, not from Reading, so they
        // follow the current language even after a change.
        if (h == 'づ' || h == 'ヅ') return App.LANG("дзу", "zu");
        if (h == 'ぢ' || h == 'ヂ') return App.LANG("дзи", "ji");

        return "?";
    }

    public static boolean IsKana(char c) {
        return (c >= MIN_HIRAGANA_UNI && c <= MAX_HIRAGANA_UNI) || (c >= MIN_KATAKANA_UNI && c <= MAX_KATAKANA_UNI);
    }

    /**
     * Hiragana rows come first, then a separate set of katakana rows, so a katakana lookup only
     * finds weights listed for katakana chars. A char with no row makes GetLikelies return null
     * for a single-kana index. The weights are not always mirrored, for example ち lists ら with 10
     * but ら's own row is the only place ち appears for it.
     */
    private final static KL[] LikenessSrc = new KL[]{

        //█HIRAGANA
        new KL('あ', new KLI[]{
            new KLI('お', 10)
        }),

        new KL('い', new KLI[]{
            new KLI('け', 10),
            new KLI('げ', 5),
            new KLI('こ', 5),
            new KLI('ご', 5),
            new KLI('り', 10)
        }),

        new KL('え', new KLI[]{
            new KLI('ん', 10)
        }),

        new KL('お', new KLI[]{
            new KLI('あ', 10)
        }),

        new KL('か', new KLI[]{
            new KLI('が', 10)
        }),
        new KL('が', new KLI[]{
            new KLI('か', 10)
        }),

        new KL('き', new KLI[]{
            new KLI('ぎ', 10),
            new KLI('さ', 10),
            new KLI('ち', 10)
        }),
        new KL('ぎ', new KLI[]{
            new KLI('き', 10),
            new KLI('さ', 5),
            new KLI('ち', 5)
        }),

        new KL('く', new KLI[]{
            new KLI('ぐ', 10),
            new KLI('へ', 10),
            new KLI('べ', 5),
            new KLI('ぺ', 5)
        }),
        new KL('ぐ', new KLI[]{
            new KLI('く', 10),
            new KLI('へ', 8),
            new KLI('べ', 15),
            new KLI('ぺ', 10)
        }),

        new KL('け', new KLI[]{
            new KLI('い', 10),
            new KLI('げ', 10),
            new KLI('り', 10)
        }),
        new KL('げ', new KLI[]{
            new KLI('い', 5),
            new KLI('け', 10),
            new KLI('り', 5)
        }),

        new KL('こ', new KLI[]{
            new KLI('い', 5),
            new KLI('ご', 10)
        }),
        new KL('ご', new KLI[]{
            new KLI('い', 5),
            new KLI('こ', 10)
        }),

        new KL('さ', new KLI[]{
            new KLI('き', 10),
            new KLI('ぎ', 5),
            new KLI('ざ', 10),
            new KLI('ち', 25)
        }),
        new KL('ざ', new KLI[]{
            new KLI('さ', 10),
            new KLI('ち', 15)
        }),

        new KL('し', new KLI[]{
            new KLI('じ', 10)
        }),
        new KL('じ', new KLI[]{
            new KLI('し', 10),
        }),

        new KL('す', new KLI[]{
            new KLI('ず', 10),

            new KLI('む', 5)
        }),
        new KL('ず', new KLI[]{
            new KLI('す', 10),

            new KLI('む', 5)
        }),

        new KL('せ', new KLI[]{
            new KLI('ぜ', 10)
        }),
        new KL('ぜ', new KLI[]{
            new KLI('せ', 10)
        }),

        new KL('そ', new KLI[]{
            new KLI('ぞ', 10)
        }),
        new KL('ぞ', new KLI[]{
            new KLI('そ', 10)
        }),

        new KL('た', new KLI[]{
            new KLI('な', 10),

            new KLI('に', 15)
        }),

        new KL('だ', new KLI[]{
            new KLI('つ', 10),

            new KLI('な', 5),
            new KLI('に', 8)
        }),

        new KL('ち', new KLI[]{
            new KLI('き', 10),
            new KLI('ぎ', 5),
            new KLI('さ', 25),
            new KLI('ざ', 15),

            new KLI('ら', 10),
            new KLI('を', 6)
        }),

        new KL('つ', new KLI[]{
            new KLI('だ', 10)
        }),

        new KL('て', new KLI[]{
            new KLI('で', 10),
            new KLI('と', 10),

            new KLI('ど', 5)
        }),
        new KL('で', new KLI[]{
            new KLI('て', 10),
            new KLI('と', 5),
            new KLI('ど', 10)
        }),

        new KL('と', new KLI[]{
            new KLI('て', 10),
            new KLI('で', 5),
            new KLI('ど', 10)
        }),
        new KL('ど', new KLI[]{
            new KLI('て', 5),
            new KLI('で', 10),
            new KLI('と', 10)
        }),

        new KL('な', new KLI[]{
            new KLI('た', 10),
            new KLI('だ', 5),
            new KLI('は', 10),
            new KLI('ぱ', 5),
            new KLI('ぽ', 5)
        }),

        new KL('に', new KLI[]{
            new KLI('た', 15),
            new KLI('だ', 8)
        }),

        new KL('ぬ', new KLI[]{
            new KLI('ね', 20),
            new KLI('の', 15),

            new KLI('わ', 10)
        }),

        new KL('ね', new KLI[]{
            new KLI('ぬ', 20),
            new KLI('れ', 20),

            new KLI('わ', 15)
        }),

        new KL('の', new KLI[]{
            new KLI('ぬ', 15),

            new KLI('め', 6)
        }),

        new KL('は', new KLI[]{
            new KLI('な', 10),
            new KLI('ば', 10),
            new KLI('ぱ', 10),
            new KLI('ほ', 20),

            new KLI('ぼ', 8),
            new KLI('ぽ', 8),
            new KLI('ま', 10)
        }),
        new KL('ば', new KLI[]{
            new KLI('は', 10),
            new KLI('ぱ', 10),
            new KLI('ほ', 10),

            new KLI('ぼ', 8)
        }),
        new KL('ぱ', new KLI[]{
            new KLI('な', 5),
            new KLI('は', 10),
            new KLI('ば', 10),

            new KLI('ぼ', 8),
            new KLI('ぽ', 10)
        }),

        new KL('ひ', new KLI[]{
            new KLI('び', 10),
            new KLI('ぴ', 10)
        }),
        new KL('び', new KLI[]{
            new KLI('ひ', 10),
            new KLI('ぴ', 10)
        }),
        new KL('ぴ', new KLI[]{
            new KLI('ひ', 10),
            new KLI('び', 10)
        }),

        new KL('ふ', new KLI[]{
            new KLI('ぶ', 10),
            new KLI('ぷ', 10)
        }),
        new KL('ぶ', new KLI[]{
            new KLI('ふ', 10),
            new KLI('ぷ', 10)
        }),
        new KL('ぷ', new KLI[]{
            new KLI('ふ', 10),
            new KLI('ぶ', 10)
        }),

        new KL('へ', new KLI[]{
            new KLI('く', 10),
            new KLI('ぐ', 8),
            new KLI('べ', 10),
            new KLI('ぺ', 10)
        }),
        new KL('べ', new KLI[]{
            new KLI('く', 5),
            new KLI('ぐ', 15),
            new KLI('へ', 10),
            new KLI('ぺ', 10)
        }),
        new KL('ぺ', new KLI[]{
            new KLI('く', 5),
            new KLI('ぐ', 10),
            new KLI('へ', 10),
            new KLI('べ', 10)
        }),

        new KL('ほ', new KLI[]{
            new KLI('は', 20),
            new KLI('ば', 10),
            new KLI('ぼ', 10),
            new KLI('ぽ', 10),
            new KLI('ま', 20),

            new KLI('よ', 5)
        }),
        new KL('ぼ', new KLI[]{
            new KLI('は', 8),
            new KLI('ば', 8),
            new KLI('ぱ', 8),
            new KLI('ほ', 10),
            new KLI('ぽ', 10)
        }),
        new KL('ぽ', new KLI[]{
            new KLI('な', 5),
            new KLI('は', 8),
            new KLI('ぱ', 10),
            new KLI('ほ', 10),
            new KLI('ぼ', 10)
        }),

        new KL('ま', new KLI[]{
            new KLI('は', 10),
            new KLI('ほ', 20),

            new KLI('よ', 5)
        }),
        new KL('む', new KLI[]{
            new KLI('す', 5),
            new KLI('ず', 5)
        }),
        new KL('め', new KLI[]{
            new KLI('の', 6)
        }),
        new KL('よ', new KLI[]{
            new KLI('ほ', 5),
            new KLI('ま', 5)
        }),

        new KL('ら', new KLI[]{
            new KLI('ち', 10)
        }),
        new KL('り', new KLI[]{
            new KLI('い', 10),
            new KLI('け', 10),
            new KLI('げ', 5)
        }),
        new KL('れ', new KLI[]{
            new KLI('ね', 20),
            new KLI('わ', 15)
        }),

        new KL('わ', new KLI[]{
            new KLI('ぬ', 10),
            new KLI('ね', 15),
            new KLI('れ', 15)
        }),
        new KL('を', new KLI[]{
            new KLI('ち', 6)
        }),

        new KL('ん', new KLI[]{
            new KLI('え', 10)
        }),

        //KATAKANA
        new KL('サ', new KLI[]{
            new KLI('ザ', 10),
            new KLI('セ', 10)
        }),
        new KL('ザ', new KLI[]{
            new KLI('サ', 10),
            new KLI('シ', 10)
        }),

        new KL('シ', new KLI[]{
            new KLI('ザ', 10),
            new KLI('ジ', 10),
            new KLI('ソ', 20),
            new KLI('ツ', 35),

            new KLI('ン', 5)
        }),
        new KL('ジ', new KLI[]{
            new KLI('シ', 10),
            new KLI('ツ', 10)
        }),

        new KL('ス', new KLI[]{
            new KLI('ズ', 10)
        }),
        new KL('ズ', new KLI[]{
            new KLI('ス', 10)
        }),

        new KL('セ', new KLI[]{
            new KLI('サ', 10),
            new KLI('ゼ', 10)
        }),
        new KL('ゼ', new KLI[]{
            new KLI('セ', 10)
        }),

        new KL('ソ', new KLI[]{
            new KLI('シ', 20),
            new KLI('ゾ', 10),
            new KLI('ノ', 10),
            new KLI('ン', 35)
        }),
        new KL('ゾ', new KLI[]{
            new KLI('ソ', 10),

            new KLI('ノ', 7)
        }),

        new KL('タ', new KLI[]{
            new KLI('ダ', 10),
            new KLI('ヌ', 8)
        }),
        new KL('ダ', new KLI[]{
            new KLI('タ', 10)
        }),

        new KL('チ', new KLI[]{
            new KLI('テ', 20),
            new KLI('デ', 10)
        }),

        new KL('ツ', new KLI[]{
            new KLI('シ', 35),
            new KLI('ジ', 10),
            new KLI('ド', 10),

            new KLI('ン', 8)
        }),
        new KL('テ', new KLI[]{
            new KLI('チ', 20)
        }),

        new KL('デ', new KLI[]{
            new KLI('チ', 10)
        }),

        new KL('ド', new KLI[]{
            new KLI('ツ', 10)
        }),

        new KL('ナ', new KLI[]{
            new KLI('ラ', 4)
        }),
        new KL('ヌ', new KLI[]{
            new KLI('タ', 8),
            new KLI('マ', 5)
        }),

        new KL('ノ', new KLI[]{
            new KLI('ソ', 10),
            new KLI('ゾ', 7),

            new KLI('ン', 20)
        }),

        new KL('ハ', new KLI[]{
            new KLI('バ', 10),
            new KLI('パ', 10)
        }),

        new KL('バ', new KLI[]{
            new KLI('ハ', 10),
            new KLI('パ', 10)
        }),

        new KL('パ', new KLI[]{
            new KLI('ハ', 10),
            new KLI('バ', 10)
        }),

        new KL('ヒ', new KLI[]{
            new KLI('ビ', 10),
            new KLI('ピ', 10)
        }),

        new KL('ビ', new KLI[]{
            new KLI('ヒ', 10),
            new KLI('ピ', 10)
        }),

        new KL('ピ', new KLI[]{
            new KLI('ヒ', 10),
            new KLI('ビ', 10)
        }),

        new KL('フ', new KLI[]{
            new KLI('ブ', 10),
            new KLI('プ', 10),

            new KLI('ワ', 10)
        }),

        new KL('ブ', new KLI[]{
            new KLI('フ', 10),
            new KLI('プ', 10)
        }),

        new KL('プ', new KLI[]{
            new KLI('フ', 10),
            new KLI('ブ', 10)
        }),

        new KL('ヘ', new KLI[]{
            new KLI('ベ', 10),
            new KLI('ペ', 10)
        }),

        new KL('ベ', new KLI[]{
            new KLI('ヘ', 10),
            new KLI('ペ', 10)
        }),

        new KL('ペ', new KLI[]{
            new KLI('ヘ', 10),
            new KLI('ベ', 10)
        }),

        new KL('ホ', new KLI[]{
            new KLI('ボ', 10),
            new KLI('ポ', 10)
        }),

        new KL('ボ', new KLI[]{
            new KLI('ホ', 10),
            new KLI('ポ', 10)
        }),

        new KL('ポ', new KLI[]{
            new KLI('ホ', 10),
            new KLI('ボ', 10)
        }),

        new KL('マ', new KLI[]{
            new KLI('ヌ', 5)
        }),

        new KL('ラ', new KLI[]{
            new KLI('ナ', 4),
            new KLI('ワ', 8)
        }),
        new KL('ル', new KLI[]{
            new KLI('レ', 8)
        }),
        new KL('レ', new KLI[]{
            new KLI('ル', 8)
        }),

        new KL('ワ', new KLI[]{
            new KLI('フ', 10),
            new KLI('ラ', 8),
            new KLI('ヲ', 6)
        }),
        new KL('ヲ', new KLI[]{
            new KLI('ワ', 6)
        }),
        new KL('ン', new KLI[]{
            new KLI('シ', 5),
            new KLI('ソ', 35),
            new KLI('ツ', 8),
            new KLI('ノ', 20)
        })

    };

    /**
     * Keyed by the row's kana; filled from LikenessSrc in the static block, where a later row with
     * the same char would replace an earlier one.
     */
    public final static TreeMap<Character, KLI[]> Likeness = new TreeMap<Character, KLI[]>();

    static {
        // Static initializers run in textual order, so All, the three arrays and LikenessSrc
        // already exist when this block runs.
        for (int i = 0; i < FullSize; i++) {
            Hiragana[i] = FromRomaji(All[i], false);
            // For "wo" the katakana is set directly to ヲ instead of being asked from FromRomaji;
            // every other entry uses the native result.
            Katakana[i] = All[i].equals("wo") ? "ヲ" : FromRomaji(All[i], true);
            // The second argument is true when App.GetLanguage() returns 0.
            Reading[i] = Transcribe(All[i], App.GetLanguage() == 0);
        }
        for (int i = 0; i < LikenessSrc.length; i++) {
            Likeness.put(LikenessSrc[i].c, LikenessSrc[i].Items);
        }
    }

    /**
     * Returns kana strings that resemble entry kana_src_index, each with a weight, and stores the
     * sum of all weights in total.n. For a single-kana index with no weight row the result is null
     * and total.n is 0; for example index 0 (あ) gives {お=10} and 10. For index 75 (しゃ) the row for
     * し adds じ=10, its combination じゃ=50, and 5 for each of the nine remaining combinations, for a
     * total of 105 over eleven keys.
     */
    public static TreeMap<String, Integer> GetLikelies(
            int kana_src_index,
            boolean katakana,
            RefInt total
    ) {
        TreeMap<String, Integer> likely = null;
        boolean is_base = kana_src_index < BaseSize;
        int kata = katakana ? KatakanaDiff : 0;
        // A single kana is read from the stored table, while a combination is reduced to its
        // leading kana so the weight table is looked up by that char.
        char kana_src = is_base ? (katakana ? Katakana : Hiragana)[kana_src_index].charAt(0) : GetBase(kana_src_index, katakana);
        // Stays '\0' for single kana; it is only read on the combination paths below.
        char minivowel = is_base ? '\0' : (char)(GetMiniVowel(kana_src_index) + kata);
        int num = 0;

        if (Likeness.containsKey(kana_src)) {
            likely = new TreeMap<String, Integer>();
            KLI[] items = Likeness.get(kana_src);
            for (int k = 0; k < items.length; k++) {
                KLI l = items[k];
                likely.put(new String(new char[]{l.c}), l.n);
                num += l.n;

                // Subtracting kata maps a katakana pair back to hiragana so it can be found in
                // ExtKanaToBase. The pair must differ from the source so the source's own
                // combination is not offered, and such a pair gets five times its weight because
                // it shares the small vowel.
                if (!is_base && ExtKanaToBase.indexOf((char)(l.c - kata)) != -1 && l.c != kana_src) { //экстендед кана
                    likely.put(new String(new char[]{l.c, minivowel}), l.n * 5);
                    num += l.n * 5;
                }
            }
        }
        // Every other combination with the same small vowel is added at weight 5, but containsKey
        // keeps the larger weight already given to a pair from the table.
        if (!is_base) {
            if (likely == null) likely = new TreeMap<String, Integer>();

            for (char j = 0; j < ExtKanaToBase.length(); j++) {
                char c = (char)(ExtKanaToBase.charAt(j) + kata);
                if (c != kana_src) {
                    String s = new String(new char[]{c, minivowel});
                    if (!likely.containsKey(s)) {
                        likely.put(s, 5);
                        num += 5;
                    }
                }
            }
        }
        // Written even when the result is null, so callers can read total.n without first checking
        // the map.
        total.n = num;
        return likely;
    }
}
