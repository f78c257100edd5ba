/*
 * Drives the server with hand-built requests through ServerBersama.kirim and checks the reply MTI,
 * field 39 and the layout of field 48. It covers network management (0800), inquiry (0200/360000)
 * of STS bills and NOPs, payment (0200/560000), reversal (0400/560000) and processing codes the
 * server does not serve. All tests share one server and one database and reuse the same STS number
 * and NOP, so each test seeds the rows it depends on first instead of relying on test order. The
 * response codes seen are 00, 88 for a paid bill, 14 for an unknown key, 91 on a database failure,
 * 04 for a NOP payment and 57 otherwise.
 */
package quavefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static quavefen.ServerBersama.ambil;
import static quavefen.ServerBersama.kirim;
import static quavefen.ServerBersama.pembayaran;
import static quavefen.ServerBersama.sppt;
import static quavefen.ServerBersama.sql;
import static quavefen.ServerBersama.tagihanSts;

import java.time.LocalDate;
import java.time.LocalTime;

import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Network management, inquiry, payment, reversal and unknown processing codes through the server
 * as Quavefen.main starts it, over an ASCII channel.
 */
class QuavefenTest {

    /**
     * 21 characters long; a NOP request key is also 21, the 18-character NOP followed by a
     * two-digit year and a space, as in NOP + "24 ".
     */
    static final String NO_STS = "350100000000000000011";

    /**
     * Its first two digits, 99, become KD_PROPINSI in ServerBersama.kunci, so the queries that
     * count rows with KD_PROPINSI='99' see only this NOP's rows.
     */
    static final String NOP = "990100100100100010";

    @BeforeAll
    static void mulai() throws Exception {
        ServerBersama.mulai();
    }

    /**
     * Field 18 is 7010 unless a test overrides it; it changes the fee, 2500 here against 3000 for
     * 7012, and 7016 gives 1500 on a payment.
     */
    static ISOMsg permintaan(String mti, String proccode, String field48) {
        ISOMsg pesan = new ISOMsg(mti);
        pesan.set(3, proccode);
        pesan.set(11, "000001");
        pesan.set(18, "7010");
        pesan.set(41, "ATM00001");
        pesan.set(48, field48);
        return pesan;
    }

    /**
     * Field 70 selects the function: 001 logon, 002 logoff and 301 echo, each tested below.
     */
    static ISOMsg network(String infocode) {
        ISOMsg pesan = new ISOMsg("0800");
        pesan.set(11, "000002");
        pesan.set(48, "0041205");
        pesan.set(70, infocode);
        return pesan;
    }

    /** Principal, penalty and fee, the three 12-digit amounts that end an inquiry's field 48. */
    static String jumlah(ISOMsg balasan) {
        // The key and the seven text fields take 21 + 25 + 30 + 45 + 9 + 50 + 10 + 20 = 210
        // characters, so the remaining 36 digits are the amounts.
        return balasan.getString(48).substring(210);
    }

    @Test
    void networkManagement() throws Exception {
        ISOMsg logon = kirim(network("001"));
        assertEquals("0810", logon.getMTI());
        assertEquals("00", logon.getString(39));
        // During the midnight hour the logon reply carries 201 instead of 001.
        assertEquals(LocalTime.now().getHour() == 0 ? "201" : "001", logon.getString(70));

        ISOMsg logoff = kirim(network("002"));
        assertEquals("0810", logoff.getMTI());
        // Logoff and echo replies carry no field 39, so getString gives null.
        assertNull(logoff.getString(39));

        ISOMsg echo = kirim(network("301"));
        assertEquals("0810", echo.getMTI());
        assertEquals("0041205", echo.getString(48));
        assertEquals("301", echo.getString(70));
        assertNull(echo.getString(39));
    }

    @Test
    void inquiryStsUnpaidPaidAndUnknown() throws Exception {
        tagihanSts(NO_STS, 0);
        ISOMsg balasan = kirim(permintaan("0200", "360000", NO_STS));
        assertEquals("0210", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
        // The key, then NPWPD padded to 25, object name 30, address 45, account code 9, account
        // name 50, period start 10, a 20-character field holding "-", then principal 150000,
        // penalty 3000 and fee 2500 as 12-digit amounts.
        assertEquals(NO_STS + String.format("%-25s%-30s%-45s%-9s%-50s%-10s%-20s", "P1234567890", "TOKO MAKMUR",
                "JL MERDEKA 5", "411101001", "Pajak Hotel", "2024-01-01", "-")
                + "000000150000" + "000000003000" + "000000002500", balasan.getString(48));
        assertEquals(String.format("%-30s", ServerBersama.SETTING.getProperty("nama_pemda")), balasan.getString(62));

        ISOMsg teller = permintaan("0200", "360000", NO_STS);
        teller.set(18, "7012");
        // The same bill asked with field 18 set to 7012 changes only the fee, from 2500 to 3000.
        assertEquals("000000150000000000003000000000003000", jumlah(kirim(teller)));

        tagihanSts(NO_STS, 1);
        balasan = kirim(permintaan("0200", "360000", NO_STS));
        assertEquals("88", balasan.getString(39));
        // A paid bill answers 88 with all three amounts zero.
        assertEquals("000000000000000000000000000000000000", jumlah(balasan));

        // An STS number that has no row answers 14.
        assertEquals("14", kirim(permintaan("0200", "360000", "350100000000000000099")).getString(39));
    }

    @Test
    void inquiryAnswers91WhenTheDatabaseFails() throws Exception {
        tagihanSts(NO_STS, 0);
        // Points DbAkses at a closed port and clears dbAkses so the inquiry hits the database
        // error; only url is restored, and dbAkses is left null.
        String url = DbAkses.url;
        DbAkses.url = "jdbc:mariadb://127.0.0.1:1/dbo";
        DbAkses.dbAkses = null;
        try {
            assertEquals("91", kirim(permintaan("0200", "360000", NO_STS)).getString(39));
        } finally {
            DbAkses.url = url;
        }
    }

    @Test
    void inquiryNopPrincipalLessPaymentsWithPenalty() throws Exception {
        sppt(NOP, "2024", 200000, LocalDate.now().minusMonths(3).minusDays(1));
        // The payment row holds 55000 including 5000 penalty, so 50000 of principal is paid:
        // 200000 − 50000 = 150000 is left, and 2% × 4 × 150000 = 12000.
        pembayaran(NOP, "2024", 55000, 5000, "A1");
        sql("REPLACE INTO IPROTAXREF.REF_KECAMATAN VALUES ('99', '01', '001', 'KEC UJI')");
        sql("REPLACE INTO IPROTAXREF.REF_KELURAHAN VALUES ('99', '01', '001', '001', 'KEL UJI')");
        ISOMsg balasan = kirim(permintaan("0200", "360000", NOP + "24 "));
        assertEquals("00", balasan.getString(39));
        String field48 = balasan.getString(48);
        assertEquals(NOP + "24 " + String.format("%-25s", NOP), field48.substring(0, 46));
        assertEquals(String.format("%-45s", "JL KENANGA 7 KEL UJI KEC UJI"), field48.substring(76, 121));
        // 150000 left, 4 months late (3 months and a day) at 2% a month
        assertEquals("000000150000000000012000000000002500", jumlah(balasan));

        // With an administrative-penalty row holding 9000 and 2000, the penalty shown drops from
        // 12000 to 7000 while principal and fee stay the same.
        sql("INSERT INTO IPROTAXPBB.DENDA_ADM_SPPT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ServerBersama.kunci(NOP, "2024", 9000, 2000));
        assertEquals("000000150000000000007000000000002500", jumlah(kirim(permintaan("0200", "360000", NOP + "24 "))));

        // This pays the remaining 150000, bringing the principal paid to 200000, so the year now
        // answers 88.
        pembayaran(NOP, "2024", 150000, 0, "A2");
        assertEquals("88", kirim(permintaan("0200", "360000", NOP + "24 ")).getString(39));
    }

    @Test
    void penaltyMonthsRoundUpAndStopAt24() throws Exception {
        // 2021 is three years late, so the 24-month cap gives 2% × 24 × 100000 = 48000; 2022 is
        // fourteen months and a day late, rounded up to 15, giving 30000; 2023 is not yet due,
        // giving 0.
        sppt(NOP, "2021", 100000, LocalDate.now().minusYears(3));
        sppt(NOP, "2022", 100000, LocalDate.now().minusYears(1).minusMonths(2).minusDays(1));
        sppt(NOP, "2023", 100000, LocalDate.now().plusDays(10));
        // substring(0, 24) compares principal and penalty only, leaving the fee out.
        assertEquals("000000100000000000048000", jumlah(kirim(permintaan("0200", "360000", NOP + "21 "))).substring(0, 24));
        assertEquals("000000100000000000030000", jumlah(kirim(permintaan("0200", "360000", NOP + "22 "))).substring(0, 24));
        assertEquals("000000100000000000000000", jumlah(kirim(permintaan("0200", "360000", NOP + "23 "))).substring(0, 24));
    }

    @Test
    void inquiryOfUnknownOrShortNopAnswers14() throws Exception {
        // A NOP with no SPPT row, and a key whose year is a single digit followed by two spaces,
        // both answer 14.
        assertEquals("14", kirim(permintaan("0200", "360000", "990100100100199990 24")).getString(39));
        assertEquals("14", kirim(permintaan("0200", "360000", NOP + "2  ")).getString(39));
    }

    @Test
    void paymentRecordsStsAndAnswers04ForNop() throws Exception {
        tagihanSts(NO_STS, 0);
        // After the 21-character key come a 16-character approval code and a 3-character branch
        // code; the reply appends a 1500 fee because field 18 is 7016.
        ISOMsg bayar = permintaan("0200", "560000", NO_STS + "5199222009966755" + "007");
        bayar.set(18, "7016");
        ISOMsg balasan = kirim(bayar);
        assertEquals("0210", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
        assertEquals(NO_STS + "5199222009966755" + "007" + "000000001500", balasan.getString(48));
        // The history row records status 1, channel SMS, the approval code, the branch code and
        // field 41 as the terminal.
        assertEquals("1 SMS 5199222009966755 007 ATM00001", ambil("SELECT CONCAT_WS(' ', Status_Bayar, Nama_Channel,"
                + " Kode_Pengesahan, Kode_Cab, kode_terminal) FROM dbo.STS_History WHERE No_STS=?", NO_STS));

        // Sending the same payment again answers 88 because the bill is now paid.
        assertEquals("88", kirim(bayar).getString(39));

        sppt(NOP, "2024", 200000, LocalDate.now().plusDays(10));
        // A NOP payment answers 04, echoes field 48 with the 2500 fee and writes no payment row
        // for province 99.
        balasan = kirim(permintaan("0200", "560000", NOP + "24 " + "5199222009966755" + "007"));
        assertEquals("04", balasan.getString(39));
        assertEquals(NOP + "24 " + "5199222009966755" + "007" + "000000002500", balasan.getString(48));
        assertEquals("0", ambil("SELECT COUNT(*) FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE KD_PROPINSI='99'"));
    }

    @Test
    void reversalUndoesStsAndNopPayments() throws Exception {
        tagihanSts(NO_STS, 1);
        // The reversal finds the bill by the approval code that follows the key in field 48, so
        // the stored code is set to match.
        sql("UPDATE dbo.STS_History SET Kode_Pengesahan='5199222009966755' WHERE No_STS=?", NO_STS);
        ISOMsg balasan = kirim(permintaan("0400", "560000", NO_STS + "5199222009966755"));
        assertEquals("0410", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
        assertEquals("0 null", ambil("SELECT CONCAT(Status_Bayar, ' ', IFNULL(Kode_Pengesahan, 'null'))"
                + " FROM dbo.STS_History WHERE No_STS=?", NO_STS));
        // After a successful reversal the approval code is null, so the same request finds nothing
        // and answers 14.
        assertEquals("14", kirim(permintaan("0400", "560000", NO_STS + "5199222009966755")).getString(39));

        sppt(NOP, "2024", 200000, LocalDate.now().plusDays(10));
        sql("UPDATE IPROTAXPBB.SPPT SET STATUS_PEMBAYARAN_SPPT='1' WHERE KD_PROPINSI='99' AND THN_PAJAK_SPPT=?", "2024");
        pembayaran(NOP, "2024", 200000, 0, "1199222009966755");
        // An approval code that differs from the stored one answers 14 and deletes nothing.
        assertEquals("14", kirim(permintaan("0400", "560000", NOP + "24 " + "1199222009966700")).getString(39));
        assertEquals("00", kirim(permintaan("0400", "560000", NOP + "24 " + "1199222009966755")).getString(39));
        assertEquals("0", ambil("SELECT COUNT(*) FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE KD_PROPINSI='99' AND THN_PAJAK_SPPT=?", "2024"));
        assertEquals("0", ambil("SELECT STATUS_PEMBAYARAN_SPPT FROM IPROTAXPBB.SPPT WHERE KD_PROPINSI='99' AND THN_PAJAK_SPPT=?", "2024"));

        // The SPPT update fails after the delete: the delete is undone, and the next commit keeps none of it
        pembayaran(NOP, "2024", 200000, 0, "1199222009966755");
        tagihanSts(NO_STS, 1);
        // With SPPT renamed, the status update that follows the payment delete fails and the
        // request answers 91.
        sql("RENAME TABLE IPROTAXPBB.SPPT TO IPROTAXPBB.SPPT_LAMA");
        try {
            assertEquals("91", kirim(permintaan("0400", "560000", NOP + "24 " + "1199222009966755")).getString(39));
            // A successful STS reversal right after commits its own work; the count of 1 below
            // shows the NOP delete was not committed along with it.
            assertEquals("00", kirim(permintaan("0400", "560000", NO_STS + "5199222009966755")).getString(39));
        } finally {
            // WAIT 10 caps how long the rename waits for a table lock at ten seconds.
            sql("RENAME TABLE IPROTAXPBB.SPPT_LAMA WAIT 10 TO IPROTAXPBB.SPPT");
        }
        assertEquals("1", ambil("SELECT COUNT(*) FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE KD_PROPINSI='99' AND THN_PAJAK_SPPT=?", "2024"));
    }

    @Test
    void otherProcessingCodesAnswer57() throws Exception {
        // 380000 under 0200 and 360000 under 0400 both answer 57; the reply MTI is still the
        // request's with 10 added.
        assertEquals("57", kirim(permintaan("0200", "380000", NO_STS)).getString(39));
        ISOMsg balasan = kirim(permintaan("0400", "360000", NO_STS));
        assertEquals("0410", balasan.getMTI());
        assertEquals("57", balasan.getString(39));
    }
}
