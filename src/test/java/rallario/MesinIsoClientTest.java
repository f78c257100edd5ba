/*
 * Builds JendelaClient without a frame and presses its buttons with doClick, which runs the
 * listeners on the test thread, then polls the text areas and the JVM's thread list until the
 * expected state appears. The first test connects to the shared server, waits for an echo, makes
 * an inquiry against a seeded STS bill and checks that the payment button appears and that
 * Disconnect ends the client's threads. The second test connects to a bare ServerSocket that
 * closes the connection at once and checks that the threads end.
 */
package rallario;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import quavefen.ServerBersama;

/**
 * The Swing client headless: MesinIsoClient as JendelaClient joins it, driven through the window's
 * buttons.
 */
class MesinIsoClientTest {

    /**
     * Up to 100 checks 50 ms apart, about five seconds; the final check is returned, so a
     * condition that turns true late still passes.
     */
    static boolean tunggu(BooleanSupplier syarat) throws InterruptedException {
        for (int i = 0; i < 100 && !syarat.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return syarat.getAsBoolean();
    }

    /** Live threads running MesinIsoClient's reader or echo loop. */
    static long benangMesin() {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("rallario.MesinIsoClient$")))
                .count();
    }

    @Test
    void connectEchoesThenInquiryShowsPayment() throws Exception {
        ServerBersama.mulai();
        System.setProperty("host", "127.0.0.1");
        JendelaClient jendela = new JendelaClient();
        MesinIsoClient mesin = jendela.mesin;
        // The smallest interval, so an echo arrives well within the wait.
        mesin.echointerval = 1;
        assertFalse(mesin.btnPayment.isVisible());

        jendela.btnKoneksi.doClick();
        // The echo log should end with field 48 0041205 and info code 301.
        assertTrue(tunggu(() -> mesin.taEcho.getText().endsWith(">0041205>301\n")), mesin.taEcho.getText());

        // The client puts the typed text's length before it, so the server reads "020" and the
        // first 18 characters as the STS number.
        ServerBersama.tagihanSts("020350100100100100010", 0);
        mesin.tfNopTahun.setText("35010010010010001024");
        jendela.btnInquiry.doClick();
        assertTrue(tunggu(() -> mesin.taBalasan.getText().contains("response code : 00")), mesin.taBalasan.getText());
        assertTrue(mesin.taBalasan.getText().contains("pesan : 020350100100100100010P1234567890"));
        assertTrue(mesin.btnPayment.isVisible());

        jendela.btnPutus.doClick();
        assertTrue(tunggu(() -> benangMesin() == 0), "reader and echo still running after Disconnect");
    }

    @Test
    void serverClosingTheConnectionStopsReaderAndEchoes() throws Exception {
        System.setProperty("host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0)) {
            JendelaClient jendela = new JendelaClient();
            // ServerSocket(0) takes a free port, which is set on the client before Connect is
            // clicked.
            jendela.mesin.port = server.getLocalPort();
            jendela.mesin.echointerval = 1;
            jendela.btnKoneksi.doClick();
            // The connection is accepted and closed at once, so the client sees the server end the
            // connection.
            server.accept().close();
            assertTrue(tunggu(() -> benangMesin() == 0), "reader and echo still running after the server closed");
        }
    }
}
