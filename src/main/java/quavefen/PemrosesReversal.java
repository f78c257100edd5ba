/*
 * Handles 0400 reversal requests, acting only on processing code 560000. Field 48 yields a number
 * and a code. A number that is at least 21 characters after trimming reverses a payment in
 * STS_History. Any other number is read as a NOP: its payment row in PEMBAYARAN_SPPT is deleted
 * and its SPPT bill is set back to unpaid. Each path checks, changes and commits in one
 * transaction on the shared DbAkses connection and then closes it, answering 14 when nothing
 * matches and 91 on any failure.
 */
package quavefen;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;

//ini proses 400 an reversal
public class PemrosesReversal {

    public static ISOMsg proses(ISOMsg pesan) throws ISOException {
        //diambil dari field 3
        String proccode = pesan.getString(3);
        // Any other processing code is answered with 57 without touching the database.
        if (proccode.equals("560000")) {
            //kalau 560000 maka reversal STS
            prosesReversal(pesan);
        } else {
            //kalau ga maka operasi tdk dikenal 
            pesan.set(39, "57");
        }
        return pesan;
    }

    private static void prosesReversal(ISOMsg pesan) throws ISOException {
        Logger.log(new LogEvent("reversal payment"));
        Connection koneksi = null;
        try {
            // Borrows the shared connection; it is closed on every exit below, so the next
            // getDbAkses call opens a new one.
            koneksi = DbAkses.getDbAkses().koneksi;
            //ambil field 48 untuk reversal supaya dapat bagi...
            String pesanTeks = pesan.getString(48);
            // Positions 1–21 of field 48 hold the number and 22–37 the code, as cut by
            // Utility.potong.
            String No_STS = Utility.potong(pesanTeks, 1, 21);
            String kodePengesahan = Utility.potong(pesanTeks, 22, 37);

            //kalau panjang No_STS >= 21 maka reversal STS_History
            if (No_STS.trim().length() >= 21) {
                // Auto-commit is off so the check and the update commit together, or are undone by
                // DbAkses.batal if a step throws.
                koneksi.setAutoCommit(false);

                //periksa apakah STS sudah dibayar
                PreparedStatement ps = koneksi.prepareStatement(
                        "SELECT COUNT(*) AS X FROM dbo.STS_History WHERE dbo.STS_History.Status_Bayar=1 AND dbo.STS_History.No_STS=? ");
                // Counts paid rows for this STS number; the update below uses the same condition,
                // so a repeated reversal finds nothing and gets 14.
                ps.setString(1, No_STS);
                ResultSet rs = ps.executeQuery();
                int jumlahData = 0;
                if (rs.next()) {
                    jumlahData = rs.getInt("X");
                }
                ps.close();
                rs.close();

                //apakah ada dari tabel tersebut kalau tdk kembalikan response 14
                if (jumlahData == 0) {
                    // Nothing to reverse: the empty transaction is ended and the connection closed
                    // before answering 14.
                    koneksi.rollback();
                    koneksi.close();

                    pesan.set(39, "14");
                    return;
                }

                //kalau ada lanjutkan dgn
                String sql = "UPDATE dbo.STS_History SET dbo.STS_History.Status_Bayar=0, dbo.STS_History.Kode_Pengesahan=NULL, dbo.STS_History.Kode_Cab=NULL, dbo.STS_History.Nama_Channel=NULL, dbo.STS_History.Tgl_Bayar=NULL, dbo.STS_History.kode_terminal=NULL WHERE dbo.STS_History.Status_Bayar=1 AND dbo.STS_History.No_STS=? ";
                // Marks the STS unpaid and clears the fields a payment filled in; Status_Bayar=1
                // in the WHERE clause limits it to the rows just counted.
                ps = koneksi.prepareStatement(sql);
                ps.setString(1, No_STS);
                ps.executeUpdate();

                koneksi.commit();

                ps.close();

            } else {
                //selain itu No_STS berisi NOP dan jns_op
                String propinsi = Utility.potong(No_STS, 1, 2);
                // The number is split into seven key parts, cut by Utility.potong at positions
                // 1–2, 3–4, 5–7, 8–10, 11–13, 14–17 and 18; every SPPT query below needs all
                // seven.
                String dati2 = Utility.potong(No_STS, 3, 4);
                String kecamatan = Utility.potong(No_STS, 5, 7);
                String kelurahan = Utility.potong(No_STS, 8, 10);
                String blok = Utility.potong(No_STS, 11, 13);
                String urut = Utility.potong(No_STS, 14, 17);
                String jns_op = Utility.potong(No_STS, 18, 18);

                koneksi.setAutoCommit(false);

                // database.properties is read from the working directory; if it is missing, the
                // exception leads to rollback and response 91.
                Properties properties = new Properties();
                try (FileInputStream berkas = new FileInputStream("database.properties")) {
                    properties.load(berkas);
                }

                String jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");

                // Matches the seven key parts plus the code against the bank transaction number
                // column, with both sides of that comparison trimmed.
                PreparedStatement ps = koneksi.prepareStatement(
                        "SELECT COUNT(*) AS X FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND TRIM(IPROTAXPBB.PEMBAYARAN_SPPT.NO_TRANSAKSI_BYR_SPPT_BANK)=? ");
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, kodePengesahan.trim());
                ResultSet rs = ps.executeQuery();
                int jlhData = 0;
                if (rs.next()) {
                    jlhData = rs.getInt("X");
                }

                //apakah ada dari tabel tersebut kalau tdk kembalikan response 14
                if (jlhData == 0) {
                    // No matching payment: the transaction is rolled back, the connection closed,
                    // and the answer is 14.
                    koneksi.rollback();
                    ps.close();
                    koneksi.close();

                    pesan.set(39, "14");
                    return;
                }
                ps.close();
                rs.close();

                String TahunPajak = "";
                // Same match as the count, now used to read the tax year; if several rows match,
                // the first row's year is used.
                ps = koneksi.prepareStatement(
                        "SELECT * FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND TRIM(IPROTAXPBB.PEMBAYARAN_SPPT.NO_TRANSAKSI_BYR_SPPT_BANK)=? ");
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, kodePengesahan.trim());
                rs = ps.executeQuery();
                if (rs.next()) {
                    TahunPajak = rs.getString("THN_PAJAK_SPPT");
                }
                ps.close();

                //kalau ada lanjutkan dgn
                ps = koneksi.prepareStatement(
                        "DELETE FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND IPROTAXPBB.PEMBAYARAN_SPPT.THN_PAJAK_SPPT=? AND TRIM(IPROTAXPBB.PEMBAYARAN_SPPT.NO_TRANSAKSI_BYR_SPPT_BANK)=? ");
                // Removes the matching payment rows of the year just read; rows of other years
                // with the same code stay.
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, TahunPajak);
                ps.setString(9, kodePengesahan.trim());
                ps.executeUpdate();
                ps.close();

                // Sets the bill of the same object and year back to unpaid; committing it together
                // with the delete keeps the bill and payment tables in step.
                String sql = "UPDATE IPROTAXPBB.SPPT SET STATUS_PEMBAYARAN_SPPT=0 WHERE IPROTAXPBB.SPPT.KD_PROPINSI=? AND IPROTAXPBB.SPPT.KD_DATI2=? AND IPROTAXPBB.SPPT.KD_KECAMATAN=? AND IPROTAXPBB.SPPT.KD_KELURAHAN=? AND IPROTAXPBB.SPPT.KD_BLOK=? AND IPROTAXPBB.SPPT.NO_URUT=? AND IPROTAXPBB.SPPT.KD_JNS_OP=? AND IPROTAXPBB.SPPT.THN_PAJAK_SPPT=?";
                ps = koneksi.prepareStatement(sql);
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, TahunPajak);
                ps.executeUpdate();

                koneksi.commit();

                ps.close();
                //isi response code 00
                pesan.set(39, "00");

            }

            // Reached after either path commits; closing here leaves the shared connection for
            // getDbAkses to reopen on the next request.
            koneksi.close();
            //isi response code 00
            pesan.set(39, "00");

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a short field 48 or a database error, returns response 91 and
            // rolls back what the reversal has changed.
            DbAkses.batal(koneksi);
            pesan.set(39, "91");
        }

    }
}
