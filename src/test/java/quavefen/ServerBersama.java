/*
 * Starts Quavefen.main once per JVM on a daemon thread and waits until its port accepts a
 * connection, so any test class can call mulai first and share one server. The port and the JDBC
 * url, user and password are read from database.properties in the working directory. kirim sends
 * one message over its own ASCIIChannel with the pbb.xml packager. sql and ambil open a new
 * connection for each statement, and the seeding helpers delete before they insert, so calling
 * them again leaves a single row.
 */
package quavefen;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

/**
 * The server as Quavefen.main starts it, once for the whole test run, and the database the tests
 * fill with their own rows.
 */
public class ServerBersama {

    /**
     * Empty until mulai loads it; tests read nama_pemda from it after starting the server.
     */
    public static final Properties SETTING = new Properties();

    public static int port;

    /**
     * Set only once a connection to the port succeeds; because mulai is synchronized, a concurrent
     * caller waits and then returns at once.
     */
    private static boolean jalan;

    public static synchronized void mulai() throws Exception {
        if (jalan) {
            return;
        }
        // A relative path, resolved against the JVM's working directory.
        SETTING.load(new FileInputStream("database.properties"));
        port = Integer.parseInt(SETTING.getProperty("port"));
        // Daemon, so a main that keeps serving does not hold the test JVM open; an exception from
        // main is only printed, and mulai then fails on its timeout.
        Thread server = new Thread(() -> {
            try {
                Quavefen.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        // Tries up to 100 times, 100 ms apart, about ten seconds in all; each probe socket is
        // closed right away.
        for (int i = 0; i < 100 && !jalan; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                jalan = true;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        if (!jalan) {
            throw new IllegalStateException("server did not start on port " + port);
        }
    }

    /** Sends one message over a fresh channel and returns the reply. */
    public static ISOMsg kirim(ISOMsg pesan) throws Exception {
        // A fresh connection for every call, so each message gets exactly one reply on its own
        // socket.
        ASCIIChannel channel = new ASCIIChannel("127.0.0.1", port, new GenericPackager("pbb.xml"));
        channel.connect();
        try {
            channel.send(pesan);
            return channel.receive();
        } finally {
            channel.disconnect();
        }
    }

    private static Connection koneksi() throws Exception {
        // A new connection for each statement; JDBC connections start in auto-commit, so every
        // statement is committed at once.
        return DriverManager.getConnection(SETTING.getProperty("url"), SETTING.getProperty("user"),
                SETTING.getProperty("password"));
    }

    private static PreparedStatement siapkan(Connection c, String sql, Object... nilai) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameters are numbered from 1, so value i goes to parameter i + 1.
        for (int i = 0; i < nilai.length; i++) {
            ps.setObject(i + 1, nilai[i]);
        }
        return ps;
    }

    /** Runs one statement with its values as parameters. */
    public static void sql(String sql, Object... nilai) throws Exception {
        try (Connection c = koneksi(); PreparedStatement ps = siapkan(c, sql, nilai)) {
            ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static String ambil(String sql, Object... nilai) throws Exception {
        try (Connection c = koneksi(); PreparedStatement ps = siapkan(c, sql, nilai)) {
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** An STS bill of 150000 principal and 3000 penalty with the given Status_Bayar, replacing any earlier row. */
    public static void tagihanSts(String noSts, int statusBayar) throws Exception {
        // Deleting first lets the same number be seeded again with a different status; the 150000
        // principal and 3000 penalty are the amounts QuavefenTest expects.
        sql("DELETE FROM dbo.STS_History WHERE No_STS=?", noSts);
        sql("INSERT INTO dbo.STS_History (No_STS, tbltransaksiesptpd_npwpd, tbltransaksiesptpd_namaobyek,"
                + " tbltransaksiesptpd_alamatobyek, tbltransaksiesptpd_koderekening, tbltransaksiesptpd_namarekening,"
                + " tbltransaksiesptpd_tglmasaawal, tbltransaksiesptpd_tgljatuhtempo, tbltransaksiesptpd_tahunpajak,"
                + " tbltransaksiesptpd_pajak, tbltransaksiesptpd_rupiahbunga, Status_Bayar)"
                + " VALUES (?, 'P1234567890', 'TOKO MAKMUR', 'JL MERDEKA 5', '411101001', 'Pajak Hotel',"
                + " '2024-01-01', '2024-02-10', '2024', 150000, 3000, ?)", noSts, statusBayar);
    }

    /** An SPPT year of the 18-character NOP, with its payments and administrative penalty cleared. */
    public static void sppt(String nop, String tahun, long pbb, java.time.LocalDate jatuhTempo) throws Exception {
        Object[] kunci = kunci(nop, tahun);
        String syarat = " WHERE KD_PROPINSI=? AND KD_DATI2=? AND KD_KECAMATAN=? AND KD_KELURAHAN=? AND KD_BLOK=?"
                + " AND NO_URUT=? AND KD_JNS_OP=? AND THN_PAJAK_SPPT=?";
        // Payments and administrative penalties of that year are cleared too, so rows left by
        // earlier tests cannot change the amounts; DENDA_ADM_SPPT uses _PEMOHON columns but takes
        // the key values in the same order.
        sql("DELETE FROM IPROTAXPBB.SPPT" + syarat, kunci);
        sql("DELETE FROM IPROTAXPBB.PEMBAYARAN_SPPT" + syarat, kunci);
        sql("DELETE FROM IPROTAXPBB.DENDA_ADM_SPPT WHERE KD_PROPINSI=? AND KD_DATI2=? AND KD_KECAMATAN_PEMOHON=?"
                + " AND KD_KELURAHAN_PEMOHON=? AND KD_BLOK_PEMOHON=? AND NO_URUT_PEMOHON=? AND KD_JNS_OP_PEMOHON=?"
                + " AND THN_PAJAK_PERMOHONAN=?", kunci);
        sql("INSERT INTO IPROTAXPBB.SPPT (KD_PROPINSI, KD_DATI2, KD_KECAMATAN, KD_KELURAHAN, KD_BLOK, NO_URUT,"
                + " KD_JNS_OP, THN_PAJAK_SPPT, NM_WP_SPPT, JLN_OP_SPPT, TGL_JATUH_TEMPO_SPPT, PBB_YG_HRS_DIBAYAR_SPPT)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'SITI AMINAH', 'JL KENANGA 7', ?, ?)",
                kunci(nop, tahun, java.sql.Date.valueOf(jatuhTempo), pbb));
    }

    /** The key columns of an 18-character NOP and its year, followed by the given values. */
    public static Object[] kunci(String nop, String tahun, Object... nilai) {
        // For "990100100100100010" this gives 99, 01, 001, 001, 001, 0001, 0 and then the year; a
        // NOP shorter than 18 characters throws StringIndexOutOfBoundsException.
        Object[] kunci = {nop.substring(0, 2), nop.substring(2, 4), nop.substring(4, 7), nop.substring(7, 10),
            nop.substring(10, 13), nop.substring(13, 17), nop.substring(17, 18), tahun};
        Object[] semua = java.util.Arrays.copyOf(kunci, kunci.length + nilai.length);
        System.arraycopy(nilai, 0, semua, kunci.length, nilai.length);
        return semua;
    }

    /** A payment row of the NOP's year, with the bank's approval code. */
    public static void pembayaran(String nop, String tahun, long pbb, long denda, String pengesahan) throws Exception {
        // The values go in the table's column order, 11 in all: the 8 key columns, then pbb, denda
        // and the approval code.
        sql("INSERT INTO IPROTAXPBB.PEMBAYARAN_SPPT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                kunci(nop, tahun, pbb, denda, pengesahan));
    }
}
