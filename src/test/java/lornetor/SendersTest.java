/*
 * Runs each sender's main inside this JVM against the shared test server and checks only the last
 * lines it prints, because the server's own output can come before them while System.out is
 * captured. Database rows are seeded first, so each reply is a real answer for a known bill: 00
 * for echo, an inquiry with amounts, 04 for a payment and 00 for a reversal. Host and port reach
 * the senders as system properties set before any main runs. The second test starts the settings
 * demo in its own process inside a temporary folder.
 */
package lornetor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quavefen.ServerBersama;

/**
 * Each sender's main against the server, with rows that make each reply a real one, and the
 * settings demo.
 */
class SendersTest {

    interface Main {

        /**
         * Shaped like a main method, so references such as EchoTest::main fit it.
         */
        void run(String[] args) throws Exception;
    }

    /** What main printed, with the server's own lines from the same JVM before it. */
    static String jalankan(Main main) throws Exception {
        // System.out is global to the JVM; it is swapped for a buffer and put back in finally,
        // even when main throws.
        PrintStream asli = System.out;
        ByteArrayOutputStream keluaran = new ByteArrayOutputStream();
        // Autoflush, so each println reaches the buffer before toString reads it.
        System.setOut(new PrintStream(keluaran, true));
        try {
            main.run(new String[0]);
        } finally {
            System.setOut(asli);
        }
        return keluaran.toString();
    }

    @Test
    void eachSenderPrintsTheServersReply() throws Exception {
        ServerBersama.mulai();
        System.setProperty("host", "127.0.0.1");
        System.setProperty("port", String.valueOf(ServerBersama.port));
        String nl = System.lineSeparator();

        // The logon reply's field 70 is 201 during the midnight hour and 001 otherwise, as
        // QuavefenTest also expects.
        String logon = LocalTime.now().getHour() == 0 ? "201" : "001";
        String echo = jalankan(EchoTest::main);
        assertTrue(echo.endsWith("00" + nl + "null" + nl + logon + nl), echo);

        // Due in ten days, so no penalty: the three 12-digit amounts read 100000 principal, 0
        // penalty and a 1500 fee.
        ServerBersama.sppt("122111100903700360", "2015", 100000, LocalDate.now().plusDays(10));
        String inquiry = jalankan(InquiryTest::main);
        assertTrue(inquiry.contains("12211110090370036015 122111100903700360"), inquiry);
        assertTrue(inquiry.endsWith("000000100000000000000000000000001500" + nl + "00" + nl + "null" + nl
                + String.format("%-30s", ServerBersama.SETTING.getProperty("nama_pemda")) + nl), inquiry);

        // The NOP is seeded so the bill exists; QuavefenTest shows NOP payments answered 04 with
        // field 48 echoed and a 12-digit fee appended.
        ServerBersama.sppt("122001001700100200", "2017", 100000, LocalDate.now().plusDays(10));
        assertTrue(jalankan(BayarTest::main).endsWith(
                "04" + nl + "12200100170010020017 5199222009966755115000000001500" + nl));

        // The payment row carries the approval code the reversal sends; the count of 0 afterwards
        // proves the reversal deleted that row, not only that it answered 00.
        ServerBersama.sppt("122001000800100050", "2017", 100000, LocalDate.now().plusDays(10));
        ServerBersama.pembayaran("122001000800100050", "2017", 100000, 0, "1199222009966755");
        assertTrue(jalankan(BayarBatal::main).endsWith(
                "00" + nl + "12200100080010005017 1199222009966755111" + nl));
        assertEquals("0", ServerBersama.ambil("SELECT COUNT(*) FROM IPROTAXPBB.PEMBAYARAN_SPPT"
                + " WHERE NO_TRANSAKSI_BYR_SPPT_BANK=?", "1199222009966755"));
    }

    @Test
    void tulisKonfigurasiDemoWritesIntoItsWorkingDirectory(@TempDir Path folder) throws Exception {
        // Read before the demo runs, so the last assertion can prove the project's own file was
        // left unchanged.
        byte[] milikProyek = Files.readAllBytes(Path.of("database.properties"));
        // A separate process because its working directory can be set to the temporary folder,
        // which a running JVM cannot change for itself; it uses this JVM's java binary and
        // classpath.
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TulisKonfigurasiDemo.class.getName())
                .directory(folder.toFile()).inheritIO().start();
        // Exit code 0 means the demo ended normally.
        assertEquals(0, demo.waitFor());

        Properties ditulis = new Properties();
        ditulis.load(new FileInputStream(new File(folder.toFile(), "database.properties")));
        assertEquals("99", ditulis.getProperty("kode_tp"));
        assertEquals("BS-SMS000", ditulis.getProperty("pegawai"));
        assertArrayEquals(milikProyek, Files.readAllBytes(Path.of("database.properties")));
    }
}
