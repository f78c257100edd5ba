/*
 * Package-private holder of one payment's values with no logic: two long amounts, text fields and
 * an int.
 */
package quavefen;

class DataBayar {

    long denda;

    long pokok;

    String Nama_WP_WR;

    String Alamat_WP_WR;

    String tgl_Masa_Pajak;

    String mataAnggaran;

    String Uraian;

    String noSkpSkr;

    String nopNpwpdNpwpr;

    int pembayaranKe;

    //tahun pajak STS
    String thnPajak;
}
