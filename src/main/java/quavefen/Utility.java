package quavefen;

/**
 * Text helpers for the fixed-width fields of the PBB messages.
 */
public class Utility {

    /**
     * Cuts characters dari to sampai, counted from 1 and both included; a text shorter than
     * sampai throws.
     */
    public static String potong(String s, int dari, int sampai) {
        // dari - 1 turns the 1-based start into substring's 0-based one, and sampai serves as the
        // exclusive end: potong("ABCDE", 2, 4) gives "BCD".
        return s.substring(dari - 1, sampai);
    }

    /**
     * Puts isi before s until it is panjang long; a longer s is left as it is.
     */
    public static String padAwal(int panjang, String isi, String s) {
        StringBuilder hasil = new StringBuilder(s);
        while (hasil.length() < panjang) {
            // isi goes in whole, so the result can pass panjang: panjang 4, isi "00" and s "7"
            // give "00007".
            hasil.insert(0, isi);
        }
        return hasil.toString();
    }

    /**
     * Puts isi after s until it is panjang long; a longer s is left as it is.
     */
    public static String padAkhir(int panjang, String isi, String s) {
        StringBuilder hasil = new StringBuilder(s);
        while (hasil.length() < panjang) {
            hasil.append(isi);
        }
        return hasil.toString();
    }

    /**
     * Makes the four-digit tax year from its last two digits, "15" giving "2015".
     */
    public static String editTahun(String tahun) {
        return "20" + tahun;
    }
}
