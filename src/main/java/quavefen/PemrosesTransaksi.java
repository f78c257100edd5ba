/*
 * Handles jPOS ISOMsg inquiry and payment requests for bills, changing each message in place and
 * returning it. proses routes on field 3; both handlers read a bill number from field 48, use the
 * STS lookup for numbers of 21 or more characters and the object-number lookup otherwise, and turn
 * the DataBayar result into a response code in field 39. The lookups report their outcome through
 * pokok: -1 means not found, -2 means failure, both pokok and denda at 0 means nothing is owed,
 * and anything else is an open bill. For open bills, both handlers reload database.properties on
 * every call for the nama_pemda value in field 62 and for the fee chosen by field 18. Connections
 * come from DbAkses.getDbAkses().
 */
package quavefen;

import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;

public class PemrosesTransaksi {

    /**
     * Only processing codes 360000 and 560000 are handled; any other value gets response code 57,
     * with field 48 left as received. If field 3 is absent, getString returns null and equals
     * throws a NullPointerException out of this method.
     */
    public static ISOMsg proses(ISOMsg pesan) throws ISOException {
        String proccode = pesan.getString(3);
        if (proccode.equals("360000")) {//inquiry
            prosesInquiry(pesan);
        } else if (proccode.equals("560000")) {//bayar
            prosesPayment(pesan);
        } else {
            pesan.set(39, "57");
        }
        return pesan;
    }

    /**
     * Sets field 39 to 88 when the bill is found with nothing owed, 14 when it is not found, 91
     * when the lookup failed, and 00 with amounts and fee when something is owed. Any exception,
     * including a missing properties file, is printed and reported as 14 rather than thrown.
     */
    private static void prosesInquiry(ISOMsg pesan) throws ISOException {
        try {

            /**
             * generate respon inquiry
             */
            String pesanTeks = pesan.getString(48);
            // The number is cut from the start of field 48. A trimmed length of 21 or more selects
            // the STS lookup and shorter numbers select the object-number lookup, so the same text
            // decides both the query and the reply.
            String No_STS = Utility.potong(pesanTeks, 1, 21);
            DataBayar db;
            if (No_STS.trim().length() >= 21) {
                db = hitungDendaSts(No_STS);
            } else {
                db = hitungDendaNop(No_STS);
            }
            // Both amounts at 0 means the bill exists but nothing is left to pay. The details are
            // still echoed back, with twelve zeros in place of the fee and no field 62.
            if (db.pokok == 0 && db.denda == 0) {
                StringBuffer respon = new StringBuffer(No_STS);
                // padAkhir followed by substring(0, n) fixes each value at n characters. Longer
                // values lose their tail, and a value left shorter than n makes substring throw,
                // which the catch reports as 14.
                db.Nama_WP_WR = Utility.padAkhir(30, " ", db.Nama_WP_WR);
                db.Alamat_WP_WR = Utility.padAkhir(45, " ", db.Alamat_WP_WR);
                db.mataAnggaran = Utility.padAkhir(9, " ", db.mataAnggaran);
                db.Uraian = Utility.padAkhir(50, " ", db.Uraian);
                db.noSkpSkr = Utility.padAkhir(20, " ", db.noSkpSkr);
                db.nopNpwpdNpwpr = Utility.padAkhir(25, " ", db.nopNpwpdNpwpr);
                db.tgl_Masa_Pajak = Utility.padAkhir(10, " ", db.tgl_Masa_Pajak);

                db.Nama_WP_WR = db.Nama_WP_WR.substring(0, 30);
                db.Alamat_WP_WR = db.Alamat_WP_WR.substring(0, 45);
                db.mataAnggaran = db.mataAnggaran.substring(0, 9);
                db.Uraian = db.Uraian.substring(0, 50);
                db.noSkpSkr = db.noSkpSkr.substring(0, 20);
                db.nopNpwpdNpwpr = db.nopNpwpdNpwpr.substring(0, 25);
                db.tgl_Masa_Pajak = db.tgl_Masa_Pajak.substring(0, 10);

                // The append order is the reply layout after the number: nopNpwpdNpwpr 25,
                // Nama_WP_WR 30, Alamat_WP_WR 45, mataAnggaran 9, Uraian 50, tgl_Masa_Pajak 10,
                // noSkpSkr 20, pokok 12, denda 12 and fee 12, which adds
                // 25+30+45+9+50+10+20+12+12+12 = 225 characters.
                respon.append(db.nopNpwpdNpwpr);
                respon.append(db.Nama_WP_WR);
                respon.append(db.Alamat_WP_WR);
                respon.append(db.mataAnggaran);
                respon.append(db.Uraian);
                respon.append(db.tgl_Masa_Pajak);
                respon.append(db.noSkpSkr);
                // pokok and denda are already whole numbers here, because the STS lookup casts
                // them to long and the object-number lookup rounds them first.
                respon.append(Utility.padAwal(12, "0", db.pokok + ""));
                respon.append(Utility.padAwal(12, "0", db.denda + ""));
                respon.append("000000000000");
                pesan.set(39, "88");
                pesan.set(48, respon.toString());
            } else if (db.pokok == -1) {
                pesan.set(39, "14");
            } else if (db.pokok == -2) {
                pesan.set(39, "91");
            } else {
                // An open bill uses the same layout as the paid case, but the last 12 characters
                // carry the channel fee and field 62 carries nama_pemda.
                StringBuffer respon = new StringBuffer(No_STS);
                db.Nama_WP_WR = Utility.padAkhir(30, " ", db.Nama_WP_WR);
                db.Alamat_WP_WR = Utility.padAkhir(45, " ", db.Alamat_WP_WR);
                db.mataAnggaran = Utility.padAkhir(9, " ", db.mataAnggaran);
                db.Uraian = Utility.padAkhir(50, " ", db.Uraian);
                db.noSkpSkr = Utility.padAkhir(20, " ", db.noSkpSkr);
                db.nopNpwpdNpwpr = Utility.padAkhir(25, " ", db.nopNpwpdNpwpr);
                db.tgl_Masa_Pajak = Utility.padAkhir(10, " ", db.tgl_Masa_Pajak);

                db.Nama_WP_WR = db.Nama_WP_WR.substring(0, 30);
                db.Alamat_WP_WR = db.Alamat_WP_WR.substring(0, 45);
                db.mataAnggaran = db.mataAnggaran.substring(0, 9);
                db.Uraian = db.Uraian.substring(0, 50);
                db.noSkpSkr = db.noSkpSkr.substring(0, 20);
                db.nopNpwpdNpwpr = db.nopNpwpdNpwpr.substring(0, 25);
                db.tgl_Masa_Pajak = db.tgl_Masa_Pajak.substring(0, 10);

                respon.append(db.nopNpwpdNpwpr);
                respon.append(db.Nama_WP_WR);
                respon.append(db.Alamat_WP_WR);
                respon.append(db.mataAnggaran);
                respon.append(db.Uraian);
                respon.append(db.tgl_Masa_Pajak);
                respon.append(db.noSkpSkr);
                respon.append(Utility.padAwal(12, "0", db.pokok + ""));
                respon.append(Utility.padAwal(12, "0", db.denda + ""));

                //ambil dari properties
                Properties properties = new Properties();
                // The file is opened relative to the working directory on every request, so edits
                // take effect without a restart. A missing file throws, and the request ends with
                // 14.
                try (FileInputStream berkas = new FileInputStream("database.properties")) {
                    properties.load(berkas);
                }
                String namaPemda = properties.getProperty("nama_pemda");
                namaPemda = Utility.padAkhir(30, " ", namaPemda);
                namaPemda = namaPemda.substring(0, 30);
                pesan.set(62, namaPemda);

                String nomFee = "";
                // Field 18 picks the fee property: 7010 selects nom_fee_atm, 7012 nom_fee_tel and
                // 7016 nom_fee_sms, and any other code keeps nomFee as initialised. A missing
                // property returns null, and null + "" is the text "null".
                if (pesan.getString(18).equals("7010")) {
                    nomFee = properties.getProperty("nom_fee_atm");
                } else if (pesan.getString(18).equals("7012")) {
                    nomFee = properties.getProperty("nom_fee_tel");
                } else if (pesan.getString(18).equals("7016")) {
                    nomFee = properties.getProperty("nom_fee_sms");
                }
                respon.append(Utility.padAwal(12, "0", nomFee + ""));
                pesan.set(39, "00");
                pesan.set(48, respon.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The inquiry reports every failure as 14, while the payment handler uses 91 for its
            // own failures.
            pesan.set(39, "14");
        }
    }

    /**
     * Records a payment for an open bill and answers in fields 39, 48 and 62. Field 48 holds the
     * number in positions 1 to 21, kodePengesahan in 22 to 37 and kodeCabang in 38 to 40, as
     * Utility.potong counts them. The codes for paid, not-found and failed lookups match the
     * inquiry. Any exception is printed, the connection is passed to DbAkses.batal, and 91 is
     * returned.
     */
    private static void prosesPayment(ISOMsg pesan) throws ISOException {
        Logger.log(new LogEvent("masuk payment"));
        Connection koneksi = null;
        try {
            String pesanTeks = pesan.getString(48);
            // Unlike the inquiry, the number is trimmed here, and the reply padding below depends
            // on this trimmed length.
            String No_STS = Utility.potong(pesanTeks, 1, 21).trim();
            String kodePengesahan = Utility.potong(pesanTeks, 22, 37);
            String kodeCabang = Utility.potong(pesanTeks, 38, 40);
            String kodeTerminal = pesan.getString(41).trim();

            DataBayar db;
            if (No_STS.trim().length() >= 21) {
                db = hitungDendaSts(No_STS);
            } else {
                db = hitungDendaNop(No_STS);
            }
            // koneksi stays null until this line, so an exception raised earlier reaches
            // DbAkses.batal with null.
            koneksi = DbAkses.getDbAkses().koneksi;

            if (db.pokok == 0 && db.denda == 0) {
                pesan.set(39, "88");
            } else if (db.pokok == -1) {
                pesan.set(39, "14");
            } else if (db.pokok == -2) {
                pesan.set(39, "91");
            } else {
                // Auto-commit is turned off only for an open bill, so the stored procedure's
                // changes are kept only through the explicit commit below.
                koneksi.setAutoCommit(false);
                // The channel name uses the same field 18 codes as the fee: 7010 gives ATM, 7012
                // TELLER, 7016 SMS, and anything else LAINNYA.
                String namaChannel = "";
                if (pesan.getString(18).equals("7010")) {//ATM
                    namaChannel = "ATM";
                } else if (pesan.getString(18).equals("7012")) {//TELLER
                    namaChannel = "TELLER";
                } else if (pesan.getString(18).equals("7016")) {//SMS Banking
                    namaChannel = "SMS";
                } else {
                    namaChannel = "LAINNYA";
                }

                String StatusInput = "";

                // Only STS numbers reach the stored procedure. For shorter object numbers no
                // update runs here, StatusInput stays empty, and the reply code ends as 04.
                if (No_STS.trim().length() >= 21) {
                    //update database
                    CallableStatement cStmt = koneksi.prepareCall("{call UpdatePembayaranBank(?,?,?,?,?,?,?,?,?)}");
                    cStmt.setString(1, No_STS);
                    java.sql.Date tglSekarang = new java.sql.Date(System.currentTimeMillis());
                    cStmt.setDate(2, tglSekarang);
                    cStmt.setLong(3, db.pokok);
                    cStmt.setLong(4, db.denda);
                    cStmt.setString(5, namaChannel);
                    cStmt.setString(6, kodePengesahan);
                    cStmt.setString(7, kodeCabang);
                    cStmt.setString(8, kodeTerminal);
                    cStmt.registerOutParameter(9, java.sql.Types.INTEGER);
                    cStmt.executeQuery();
                    StatusInput = cStmt.getString(9);
                    cStmt.close();
                    System.out.println("MASUK------------>");
                    koneksi.commit();
                }

                //sekali lagi mau generate respon
                StringBuffer respon = new StringBuffer();
                // The number is padded to 21 characters. Numbers under 20 characters were already
                // answered with 14 by the lookup, so in practice a 20-character number gains one
                // space (20 + 1 = 21) and a longer one is used as is.
                if (No_STS.trim().length() <= 18) {
                    respon.append(No_STS + "   ");
                } else if (No_STS.trim().length() == 20) {
                    respon.append(No_STS + " ");
                } else if (No_STS.trim().length() >= 21) {
                    respon.append(No_STS);
                }
                // kodePengesahan and kodeCabang are echoed back at 16 and 3 characters right after
                // the number.
                respon.append(Utility.padAkhir(16, " ", kodePengesahan));
                respon.append(Utility.padAkhir(3, " ", kodeCabang));
                //commit database
                koneksi.commit();

                //ambil dari properties
                Properties properties = new Properties();
                // The properties file, field 62 and fee choice work as in the inquiry; here the
                // 12-character fee is the last piece of field 48.
                try (FileInputStream berkas = new FileInputStream("database.properties")) {
                    properties.load(berkas);
                }
                String namaPemda = properties.getProperty("nama_pemda");
                namaPemda = Utility.padAkhir(30, " ", namaPemda);
                namaPemda = namaPemda.substring(0, 30);
                pesan.set(62, namaPemda);

                String nomFee = "";
                if (pesan.getString(18).equals("7010")) {
                    nomFee = properties.getProperty("nom_fee_atm");
                } else if (pesan.getString(18).equals("7012")) {
                    nomFee = properties.getProperty("nom_fee_tel");
                } else if (pesan.getString(18).equals("7016")) {
                    nomFee = properties.getProperty("nom_fee_sms");
                }
                respon.append(Utility.padAwal(12, "0", nomFee + ""));

                pesan.set(48, respon.toString());
                // The reply is 00 only when the procedure returned the text 0. A nonzero status or
                // a skipped update gives 04, and field 48 is filled either way.
                if (StatusInput.equals("0")) {
                    pesan.set(39, "00");
                } else {
                    pesan.set(39, "04");
                }
            }
            koneksi.close();
        } catch (Exception e) {
            e.printStackTrace();
            DbAkses.batal(koneksi);
            pesan.set(39, "91");
        }
    }

    /**
     * Looks up an STS number through sp_panggildata_bynosts and fills a DataBayar from the first
     * row. pokok is set to -1 for a trimmed number under 20 characters or when no row comes back,
     * and to -2 for any exception; in the exception case the connection also goes to
     * DbAkses.batal. The procedure receives the untrimmed number.
     */
    private static DataBayar hitungDendaSts(String nomor) {
        DataBayar db = new DataBayar();
        Connection koneksi = null;
        try {
            koneksi = DbAkses.getDbAkses().koneksi;
            String No_STS = nomor.trim();
            if (No_STS.trim().length() < 20) {
                db.pokok = -1;
                koneksi.close();
                return db;
            }

            Properties properties = new Properties();
            try (FileInputStream berkas = new FileInputStream("database.properties")) {
                properties.load(berkas);
            }
            String jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");
            CallableStatement cStmt = koneksi.prepareCall("{call sp_panggildata_bynosts(?)}");
            cStmt.setString(1, nomor);
            ResultSet rs = cStmt.executeQuery();

            // Only the first row is read; any further rows are ignored.
            if (rs.next()) {
                double denda = 0;
                double pbb = 0;
                Date tglJatuhTempo = rs.getDate("tbltransaksiesptpd_tgljatuhtempo");
                String nama = rs.getString("tbltransaksiesptpd_namaobyek");
                String alamat = rs.getString("tbltransaksiesptpd_alamatobyek");
                // kec and kel are single spaces here, so the address becomes the stored address
                // followed by five spaces.
                String kec = " ";
                String kel = " ";
                String tahunPajak = rs.getString("tbltransaksiesptpd_tglmasaawal");
                db.tgl_Masa_Pajak = tahunPajak;
                pbb = rs.getDouble("tbltransaksiesptpd_pajak");
                denda = rs.getDouble("tbltransaksiesptpd_rupiahbunga");
                db.thnPajak = rs.getString("tbltransaksiesptpd_tahunpajak");

                // The (long) casts drop the fraction toward zero, so 1500.75 becomes 1500. The
                // object-number lookup rounds instead.
                db.denda = (long) denda;
                db.pokok = (long) pbb;
                db.Nama_WP_WR = nama;
                db.Alamat_WP_WR = alamat + " " + kel + " " + kec;
                db.nopNpwpdNpwpr = rs.getString("tbltransaksiesptpd_npwpd");
                db.mataAnggaran = rs.getString("tbltransaksiesptpd_koderekening");
                db.Uraian = rs.getString("tbltransaksiesptpd_namarekening");
                db.noSkpSkr = "-";
                int StatusByr = rs.getInt("statusbayar");

                // statusbayar 1 sets both amounts to 0, which callers answer with 88.
                if (StatusByr == 1) {
                    db.denda = 0;
                    db.pokok = 0;
                }

                cStmt.close();
                rs.close();
                koneksi.close();
                return db;
            } else {
                db.pokok = -1;
                cStmt.close();
                koneksi.close();
                return db;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DbAkses.batal(koneksi);
            db.pokok = -2;
            return db;
        }

    }

    /**
     * Works out what is owed on an object number. It splits the number into key columns, reads
     * matching IPROTAXPBB.SPPT rows, subtracts what PEMBAYARAN_SPPT records as paid, and adds
     * either the DENDA_ADM_SPPT amount or a computed late charge. The pokok markers are the same
     * as in hitungDendaSts: -1 for a short number or no row, and -2 for any exception.
     */
    private static DataBayar hitungDendaNop(String nomor) {
        DataBayar db = new DataBayar();
        Connection koneksi = null;
        try {
            koneksi = DbAkses.getDbAkses().koneksi;

            String No_STS = nomor.trim();
            if (No_STS.trim().length() < 20) {
                db.pokok = -1;
                koneksi.close();
                return db;
            }
            // The first 18 characters split as 2, 2, 3, 3, 3, 4 and 1 into the SPPT key columns.
            // Characters 19 and 20 become the year through Utility.editTahun.
            String propinsi = Utility.potong(No_STS, 1, 2);
            String dati2 = Utility.potong(No_STS, 3, 4);
            String kecamatan = Utility.potong(No_STS, 5, 7);
            String kelurahan = Utility.potong(No_STS, 8, 10);
            String blok = Utility.potong(No_STS, 11, 13);
            String urut = Utility.potong(No_STS, 14, 17);
            String jns_op = Utility.potong(No_STS, 18, 18);
            String tahunPajakSppt = "";

            PreparedStatement ps = null;
            Properties properties = new Properties();
            try (FileInputStream berkas = new FileInputStream("database.properties")) {
                properties.load(berkas);
            }
            // A statement is prepared only when jns_field_tbl_pemby is 1. For any other value ps
            // stays null, executeQuery throws, and the catch returns -2; a missing property makes
            // equals throw with the same result.
            String jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");
            if (jns_field_tbl_pemby.equals("1")) {
                if (No_STS.trim().length() >= 20) {
                    tahunPajakSppt = Utility.editTahun(
                            Utility.potong(No_STS, 19, 20));
                    // Rows with STATUS_PEMBAYARAN_SPPT equal to 2 are excluded. The left joins
                    // keep a row even without a matching reference row, in which case NM_KECAMATAN
                    // or NM_KELURAHAN is null and appears as "null" in the address.
                    ps = koneksi.prepareStatement("SELECT IPROTAXPBB.SPPT.*,IPROTAXREF.REF_KECAMATAN.NM_KECAMATAN,IPROTAXREF.REF_KELURAHAN.NM_KELURAHAN FROM IPROTAXPBB.SPPT LEFT JOIN IPROTAXREF.REF_KECAMATAN ON IPROTAXPBB.SPPT.KD_PROPINSI = IPROTAXREF.REF_KECAMATAN.KD_PROPINSI AND IPROTAXPBB.SPPT.KD_DATI2 = IPROTAXREF.REF_KECAMATAN.KD_DATI2 AND IPROTAXPBB.SPPT.KD_KECAMATAN = IPROTAXREF.REF_KECAMATAN.KD_KECAMATAN LEFT JOIN IPROTAXREF.REF_KELURAHAN ON IPROTAXPBB.SPPT.KD_PROPINSI = IPROTAXREF.REF_KELURAHAN.KD_PROPINSI AND IPROTAXPBB.SPPT.KD_DATI2 = IPROTAXREF.REF_KELURAHAN.KD_DATI2 AND IPROTAXPBB.SPPT.KD_KECAMATAN = IPROTAXREF.REF_KELURAHAN.KD_KECAMATAN AND IPROTAXPBB.SPPT.KD_KELURAHAN = IPROTAXREF.REF_KELURAHAN.KD_KELURAHAN WHERE IPROTAXPBB.SPPT.KD_PROPINSI=? AND IPROTAXPBB.SPPT.KD_DATI2=? AND IPROTAXPBB.SPPT.KD_KECAMATAN=? AND IPROTAXPBB.SPPT.KD_KELURAHAN=? AND IPROTAXPBB.SPPT.KD_BLOK=? AND IPROTAXPBB.SPPT.NO_URUT=? AND IPROTAXPBB.SPPT.KD_JNS_OP=? AND IPROTAXPBB.SPPT.THN_PAJAK_SPPT=? AND IPROTAXPBB.SPPT.STATUS_PEMBAYARAN_SPPT<>'2'");
                    ps.setString(1, propinsi);
                    ps.setString(2, dati2);
                    ps.setString(3, kecamatan);
                    ps.setString(4, kelurahan);
                    ps.setString(5, blok);
                    ps.setString(6, urut);
                    ps.setString(7, jns_op);
                    ps.setString(8, tahunPajakSppt);
                } else {
                    ps = koneksi.prepareStatement("SELECT IPROTAXPBB.SPPT.*,IPROTAXREF.REF_KECAMATAN.NM_KECAMATAN,IPROTAXREF.REF_KELURAHAN.NM_KELURAHAN FROM IPROTAXPBB.SPPT LEFT JOIN IPROTAXREF.REF_KECAMATAN ON IPROTAXPBB.SPPT.KD_PROPINSI = IPROTAXREF.REF_KECAMATAN.KD_PROPINSI AND IPROTAXPBB.SPPT.KD_DATI2 = IPROTAXREF.REF_KECAMATAN.KD_DATI2 AND IPROTAXPBB.SPPT.KD_KECAMATAN = IPROTAXREF.REF_KECAMATAN.KD_KECAMATAN LEFT JOIN IPROTAXREF.REF_KELURAHAN ON IPROTAXPBB.SPPT.KD_PROPINSI = IPROTAXREF.REF_KELURAHAN.KD_PROPINSI AND IPROTAXPBB.SPPT.KD_DATI2 = IPROTAXREF.REF_KELURAHAN.KD_DATI2 AND IPROTAXPBB.SPPT.KD_KECAMATAN = IPROTAXREF.REF_KELURAHAN.KD_KECAMATAN AND IPROTAXPBB.SPPT.KD_KELURAHAN = IPROTAXREF.REF_KELURAHAN.KD_KELURAHAN WHERE IPROTAXPBB.SPPT.KD_PROPINSI=? AND IPROTAXPBB.SPPT.KD_DATI2=? AND IPROTAXPBB.SPPT.KD_KECAMATAN=? AND IPROTAXPBB.SPPT.KD_KELURAHAN=? AND IPROTAXPBB.SPPT.KD_BLOK=? AND IPROTAXPBB.SPPT.NO_URUT=? AND IPROTAXPBB.SPPT.KD_JNS_OP=? AND IPROTAXPBB.SPPT.STATUS_PEMBAYARAN_SPPT <>'2' ORDER BY IPROTAXPBB.SPPT.THN_PAJAK_SPPT DESC");
                    ps.setString(1, propinsi);
                    ps.setString(2, dati2);
                    ps.setString(3, kecamatan);
                    ps.setString(4, kelurahan);
                    ps.setString(5, blok);
                    ps.setString(6, urut);
                    ps.setString(7, jns_op);
                }
            }

            ResultSet rs = ps.executeQuery();
            double denda = 0;
            double pbb = 0;
            double pbbYgHrsByr = 0;

            int totalSelisihTahun = 0;
            int totalSelisihBulan = 0;
            int totalSelisihHari = 0;

            // Rows are checked in query order, and the search stops at the first row with
            // something left to pay, so db describes that row. If every row is settled, db keeps
            // the last row's details with both amounts at 0, which callers answer with 88.
            if (rs.next()) {
                do {
                    // The amounts are reset for each row so values from an earlier settled row do
                    // not carry over.
                    denda = 0;
                    pbb = 0;
                    pbbYgHrsByr = 0;

                    // The due date is used only if the computed late charge is needed.
                    Date tglJatuhTempo = rs.getDate("TGL_JATUH_TEMPO_SPPT");
                    String nama = rs.getString("NM_WP_SPPT");
                    String alamat = rs.getString("JLN_OP_SPPT");
                    String kec = rs.getString("NM_KECAMATAN");
                    String kel = rs.getString("NM_KELURAHAN");
                    String tahunPajak = rs.getString("THN_PAJAK_SPPT");
                    // tgl_Masa_Pajak and thnPajak both hold THN_PAJAK_SPPT, so the inquiry's
                    // 10-character period field shows that value padded with spaces.
                    db.tgl_Masa_Pajak = tahunPajak;
                    pbb = rs.getDouble("PBB_YG_HRS_DIBAYAR_SPPT");
                    db.thnPajak = rs.getString("THN_PAJAK_SPPT");
                    // SUM and COUNT without GROUP BY always return one row. With no payments, both
                    // sums are SQL NULL, getDouble returns 0, and pembayaranKe becomes 1.
                    PreparedStatement ps1 = koneksi.prepareStatement("SELECT SUM(IPROTAXPBB.PEMBAYARAN_SPPT.JML_PBB_YG_DIBAYAR) AS PBB_YG_SDH_BYR, SUM(IPROTAXPBB.PEMBAYARAN_SPPT.JML_DENDA_SPPT) AS DENDASPPTYGSDHBYR, COUNT(IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI) AS PEMBAYARANKE FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND IPROTAXPBB.PEMBAYARAN_SPPT.THN_PAJAK_SPPT=?");
                    ps1.setString(1, propinsi);
                    ps1.setString(2, dati2);
                    ps1.setString(3, kecamatan);
                    ps1.setString(4, kelurahan);
                    ps1.setString(5, blok);
                    ps1.setString(6, urut);
                    ps1.setString(7, jns_op);
                    ps1.setString(8, tahunPajak);
                    ResultSet rs1 = ps1.executeQuery();
                    double pbbYgSdhByr = 0;
                    if (rs1.next()) {
                        // denda already paid is subtracted from the total paid, so a payment of
                        // 110000 that included 10000 of denda counts as 100000 against the bill.
                        pbbYgSdhByr = rs1.getDouble("PBB_YG_SDH_BYR") - rs1.getDouble("DENDASPPTYGSDHBYR");
                        db.pembayaranKe = rs1.getInt("PEMBAYARANKE") + 1;
                    } else {
                        pbbYgSdhByr = 0;
                        db.pembayaranKe = 1;
                    }
                    ps1.close();
                    rs1.close();
                    // Example: a bill of 250000 with 100000 paid leaves 150000 owed. A result of
                    // zero or less means nothing is owed and no denda is charged.
                    pbbYgHrsByr = pbb - pbbYgSdhByr;
                    if (pbbYgHrsByr <= 0) {
                        pbbYgHrsByr = 0;
                        denda = 0;
                    } else {
                        // The GROUP BY makes this query return no row when DENDA_ADM_SPPT has no
                        // entry, which leads to the computed charge. When a row exists, its amount
                        // is used as is, with no date check.
                        ps1 = koneksi.prepareStatement("SELECT SUM(JML_POKOK_DENDA - JML_PENGURANGAN_DENDA) DENDA_STLH_PENGURANGAN FROM IPROTAXPBB.DENDA_ADM_SPPT WHERE IPROTAXPBB.DENDA_ADM_SPPT.KD_PROPINSI=? AND IPROTAXPBB.DENDA_ADM_SPPT.KD_DATI2=? AND IPROTAXPBB.DENDA_ADM_SPPT.KD_KECAMATAN_PEMOHON=? AND IPROTAXPBB.DENDA_ADM_SPPT.KD_KELURAHAN_PEMOHON=? AND IPROTAXPBB.DENDA_ADM_SPPT.KD_BLOK_PEMOHON=? AND IPROTAXPBB.DENDA_ADM_SPPT.NO_URUT_PEMOHON=? AND IPROTAXPBB.DENDA_ADM_SPPT.KD_JNS_OP_PEMOHON=? AND IPROTAXPBB.DENDA_ADM_SPPT.THN_PAJAK_PERMOHONAN=? group by KD_PROPINSI, KD_DATI2, KD_KECAMATAN_PEMOHON, KD_KELURAHAN_PEMOHON, KD_BLOK_PEMOHON, NO_URUT_PEMOHON, KD_JNS_OP_PEMOHON, THN_PAJAK_PERMOHONAN");
                        ps1.setString(1, propinsi);
                        ps1.setString(2, dati2);
                        ps1.setString(3, kecamatan);
                        ps1.setString(4, kelurahan);
                        ps1.setString(5, blok);
                        ps1.setString(6, urut);
                        ps1.setString(7, jns_op);
                        ps1.setString(8, tahunPajak);
                        rs1 = ps1.executeQuery();

                        if (rs1.next()) {
                            denda = rs1.getDouble("DENDA_STLH_PENGURANGAN");
                        } else {
                            // samakanWaktu gives both dates the same time of day, so the
                            // comparison and the Period count whole calendar days. A due date of
                            // today or later leaves denda at 0.
                            Calendar tglTempo = new GregorianCalendar();
                            tglTempo.setTime(tglJatuhTempo);
                            Calendar tglSekarang = new GregorianCalendar();
                            tglSekarang.setTime(new java.util.Date());
                            denda = 0;
                            samakanWaktu(tglTempo);
                            samakanWaktu(tglSekarang);
                            if (tglTempo.before(tglSekarang)) {
                                ZoneId defaultZoneId = ZoneId.systemDefault();
                                Instant instant = tglTempo.toInstant();
                                LocalDate localDate = instant.atZone(defaultZoneId).toLocalDate();
                                Instant instant1 = tglSekarang.toInstant();
                                LocalDate localDate1 = instant1.atZone(defaultZoneId).toLocalDate();
                                Period diff = Period.between(localDate, localDate1);
                                // A started month counts as a whole one. A gap of 1 year, 2 months
                                // and 5 days gives 12 + 2 + 1 = 15 months, so 150000 owed yields
                                // 150000 × 0.02 × 15 = 45000. One day late counts as 1 month, and
                                // 1 year, 11 months and 5 days reaches 12 + 11 + 1 = 24, the same
                                // as 2 years or more.
                                totalSelisihTahun = diff.getYears();
                                totalSelisihBulan = diff.getMonths();
                                totalSelisihHari = diff.getDays();
                                // denda 2% per bulan keterlambatan, paling banyak 24 bulan
                                if (totalSelisihTahun >= 2) {
                                    totalSelisihBulan = 24;
                                } else {
                                    if (totalSelisihTahun == 1) {
                                        totalSelisihBulan = 12 + totalSelisihBulan;
                                        if (totalSelisihHari > 0) {
                                            totalSelisihBulan = totalSelisihBulan + 1;
                                        }
                                    } else {
                                        if (totalSelisihTahun <= 0) {
                                            if (totalSelisihHari > 0) {
                                                totalSelisihBulan = totalSelisihBulan + 1;
                                            }
                                        }
                                    }
                                }
                                // The charge is based on the unrounded amount owed; both values
                                // are rounded right after.
                                denda = pbbYgHrsByr * 0.02 * (totalSelisihBulan);
                            }
                        }
                        ps1.close();
                        rs1.close();
                    }
                    // Math.round rounds halves upward, so 1234.5 becomes 1235 before the cast to
                    // long.
                    denda = Math.round(denda);
                    pbbYgHrsByr = Math.round(pbbYgHrsByr);

                    db.denda = (long) denda;
                    db.pokok = (long) pbbYgHrsByr;
                    db.Nama_WP_WR = nama;
                    db.Alamat_WP_WR = alamat + " " + kel + " " + kec;
                    // Only the first 18 characters are kept, which drops the two year digits.
                    if (No_STS.trim().length() >= 20) {
                        db.nopNpwpdNpwpr = Utility.potong(No_STS, 1, 18);
                    } else {
                        db.nopNpwpdNpwpr = No_STS;
                    }
                    // These values are fixed for every object-number bill and do not come from the
                    // database.
                    db.mataAnggaran = "411011001";
                    db.Uraian = "PBB Perkotaan";
                    db.noSkpSkr = "-";
                    if (pbbYgHrsByr > 0) {
                        ps.close();
                        break;
                    }
                } while (rs.next());

                koneksi.close();
                return db;

            } else {
                // No row at all is reported as not found, for example when every matching row has
                // STATUS_PEMBAYARAN_SPPT equal to 2.
                db.pokok = -1;
                ps.close();
                koneksi.close();
                return db;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DbAkses.batal(koneksi);
            db.pokok = -2;
            return db;
        }

    }

    /**
     * Sets a calendar to 00:00:00.001 on its own day and leaves the date and time zone unchanged.
     * Applying it to both sides makes before() true only when the first date is an earlier day.
     */
    private static void samakanWaktu(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 1);
    }

}
