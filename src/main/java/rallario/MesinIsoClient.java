package rallario;

import java.io.IOException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

import quavefen.Utility;

/**
 * Swing-driven ISO client that keeps one channel open, with one thread reading replies and one
 * sending echoes.
 */
public class MesinIsoClient {

    JTextField tfNopTahun;

    JTextArea taEcho;

    JTextArea taBalasan;

    JButton btnPayment;

    ASCIIChannel koneksi;

    String ip = System.getProperty("host", "192.168.3.243");

    int port = 3001;

    public void buatKoneksi() throws Exception {
        // Connecting again closes the earlier channel first, which ends its reader and echoes.
        if (koneksi != null) {
            koneksi.disconnect();
        }
        ISOPackager packager = new GenericPackager("pbb.xml");
        koneksi = new ASCIIChannel(ip, port, packager);
        koneksi.connect();

        // The reader loops until this channel is disconnected. A failed receive means the
        // connection dropped or the server closed it, so the channel is closed, which also ends the
        // echoes; other errors are printed and reading goes on.
        final ASCIIChannel kanal = koneksi;
        Thread t = new Thread() {

            public void run() {
                while (kanal.isConnected()) {
                    try {
                        dengarPesan();
                    } catch (IOException e) {
                        if (kanal.isConnected()) {
                            e.printStackTrace();
                            try {
                                kanal.disconnect();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

        // Starts the periodic echo only after the channel is connected; the value goes into field
        // 48.
        kirimEcho("0041205");
    }

    public void putusKoneksi() throws Exception {
        koneksi.disconnect();
    }

    /**
     * Set to "ok" when a reply carries the same STAN; nothing shown assigns it any other value.
     */
    String stanTunggu = "ready";

    int ulangKirim = 3;

    int waktuTunggu = 10;

    /**
     * Sending runs on its own thread, so the caller is not blocked; a send error is printed and
     * shown in the reply view.
     */
    public void kirimPesan(final String mti, final String jenis) throws Exception {

        Thread t = new Thread() {

            public void run() {

                try {

                    threadKirimPesan(mti, jenis);

                } catch (Exception e) {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(() -> taBalasan.setText("gagal kirim : " + e));
                }
            }
        };
        t.start();
    }

    public void threadKirimPesan(String mti, String jenis) throws Exception {
        // The STAN is the last six digits of the millisecond clock, so two sends in the same
        // millisecond share a STAN.
        String stan = System.currentTimeMillis() + "";
        stan = stan.substring(stan.length() - 6);

        ISOMsg pesan = new ISOMsg(mti);
        //field 3 processing code
        pesan.set(3, jenis);

        //field 48
        String noptahun = tfNopTahun.getText();
        // Left-pads the length of the text to three characters, so a 16-character value gives the
        // prefix 016.
        String panjangdata = Utility.padAwal(3, "0", noptahun.length() + "");

        pesan.set(48, panjangdata + noptahun
                + "23101010000098  00000000000023101010000099  00000000000023101010000088  00000000000023101010000078  0000000000002315122100      0015001234567890123456");

        //field 11
        pesan.set(11, stan);

        //field 18
        pesan.set(18, "7012");

        koneksi.send(pesan);
    }

    public void dengarPesan() throws Exception {
        System.out.println("tunggu");

        ISOMsg balasan = koneksi.receive();
        // Network replies (0810) only update the echo log; every other reply updates the payment
        // view. The components are changed on the event dispatch thread.
        if (balasan.getMTI().equals("0810")) {
            SwingUtilities.invokeLater(() -> taEcho.append(new Date() + ">" + balasan.getString(48) + ">" + balasan.getString(70) + "\n"));
            return;
        } else {
            // The payment button is shown only after a successful inquiry, meaning processing code
            // 360000 with response 00.
            if (balasan.getString(3).equals("360000") && balasan.getString(39).equals("00")) {
                SwingUtilities.invokeLater(() -> btnPayment.setVisible(true));
            } else {
                SwingUtilities.invokeLater(() -> btnPayment.setVisible(false));
            }

            if (balasan.getString(11).equals(stanTunggu)) {
                stanTunggu = "ok";
            }
            SwingUtilities.invokeLater(() -> {
                taBalasan.setText("");
                taBalasan.setText(
                        "mti : " + balasan.getMTI() + "\n"
                        + "processing code : " + balasan.getString(3) + "\n"
                        + "stan : " + balasan.getString(11) + "\n"
                        + "response code : " + balasan.getString(39) + "\n"
                        + "pesan : " + balasan.getString(48) + "\n"
                );
            });
        }
    }

    int echointerval = 60;

    public void kirimEcho(String dispenda) {

        final ASCIIChannel kanal = koneksi;
        Thread t = new Thread() {

            public void run() {

                // Echoes stop once the channel they started on is disconnected.
                while (kanal.isConnected()) {
                    try {
                        kirimPesanNetwork("0800", "301", dispenda);
                        // Waits echointerval seconds, 60 by default, between echoes; after an
                        // exception it retries without waiting.
                        Thread.sleep(echointerval * 1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    public void kirimPesanNetwork(String mti, String jenis, String dispenda) throws Exception {
        ISOMsg pesan = new ISOMsg(mti);
        pesan.set(70, jenis);
        pesan.set(48, dispenda);

        String stan = System.currentTimeMillis() + "";
        stan = stan.substring(stan.length() - 6);
        //field 11
        pesan.set(11, stan);

        koneksi.send(pesan);
    }
}
