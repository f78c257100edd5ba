/*
 * Builds the Swing panel that drives one MesinIsoClient: the constructor creates the NOP/year
 * field, the two text areas and the payment button and stores them in the client's own fields, so
 * the client and the window share the same components. Each button hands one client call to
 * jalankan, which turns any exception into an error dialog. Inquiry and payment send the same MTI
 * and differ only in processing code. main builds the frame on the Swing event thread.
 */
package rallario;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The window of MesinIsoClient: the NOP/year field, connect, disconnect, inquiry and payment
 * buttons, the echo log and the reply view. The host comes from the system property host.
 */
public class JendelaClient extends JPanel {

    /**
     * One client per window, and every button acts on it; the tests reach the client's fields
     * through this field.
     */
    MesinIsoClient mesin = new MesinIsoClient();

    JButton btnKoneksi = new JButton("Connect");

    JButton btnPutus = new JButton("Disconnect");

    JButton btnInquiry = new JButton("Inquiry");

    public JendelaClient() {
        super(new BorderLayout());
        // The client's fields are filled with this window's components before any listener is
        // added, so nothing is clicked while they are still unset.
        mesin.tfNopTahun = new JTextField(22);
        mesin.taEcho = new JTextArea(8, 70);
        mesin.taBalasan = new JTextArea(8, 70);
        mesin.btnPayment = new JButton("Payment");
        // Shown by dengarPesan once an inquiry is answered 00.
        mesin.btnPayment.setVisible(false);
        // Read-only: the areas only show the echo log and the replies.
        mesin.taEcho.setEditable(false);
        mesin.taBalasan.setEditable(false);

        btnKoneksi.addActionListener(e -> jalankan(() -> mesin.buatKoneksi()));
        btnPutus.addActionListener(e -> jalankan(() -> mesin.putusKoneksi()));
        // 360000 is inquiry and 560000 is payment, both under MTI 0200, the same pairs the server
        // tests send.
        btnInquiry.addActionListener(e -> jalankan(() -> mesin.kirimPesan("0200", "360000")));
        mesin.btnPayment.addActionListener(e -> jalankan(() -> mesin.kirimPesan("0200", "560000")));

        JPanel atas = new JPanel();
        atas.add(new JLabel("NOP/Tahun"));
        atas.add(mesin.tfNopTahun);
        atas.add(btnKoneksi);
        atas.add(btnPutus);
        atas.add(btnInquiry);
        atas.add(mesin.btnPayment);

        JScrollPane echo = new JScrollPane(mesin.taEcho);
        echo.setBorder(BorderFactory.createTitledBorder("Echo"));
        JScrollPane balasan = new JScrollPane(mesin.taBalasan);
        balasan.setBorder(BorderFactory.createTitledBorder("Balasan"));
        JPanel tengah = new JPanel(new GridLayout(2, 1));
        tengah.add(echo);
        tengah.add(balasan);

        add(atas, BorderLayout.NORTH);
        add(tengah, BorderLayout.CENTER);
    }

    /**
     * A Runnable that may throw checked exceptions, so the lambdas can call client methods that
     * declare Exception.
     */
    interface Aksi {

        void jalankan() throws Exception;
    }

    /**
     * Runs on the thread that fired the listener; a failure such as a refused connect becomes a
     * dialog titled "Gagal" showing the exception's text, and the window stays usable.
     */
    private void jalankan(Aksi aksi) {
        try {
            aksi.jalankan();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.toString(), "Gagal", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void main(String[] args) {
        // Swing components are meant to be built on the event dispatch thread, so the whole frame
        // setup is posted there.
        javax.swing.SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Klien PBB ISO 8583");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(new JendelaClient());
            frame.pack();
            frame.setVisible(true);
        });
    }
}
