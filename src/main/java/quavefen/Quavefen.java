package quavefen;

import java.io.EOFException;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

/**
 * Starts the gateway: sets the database through the Konfigurasi bean from database.properties,
 * then answers ISO 8583 requests on the configured port, each connection in its own thread.
 */
public class Quavefen {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.load(new FileInputStream("database.properties"));
        Konfigurasi konfigurasi = new Konfigurasi();
        konfigurasi.setDriver(properties.getProperty("driver"));
        konfigurasi.setUrl(properties.getProperty("url"));
        konfigurasi.setUser(properties.getProperty("user"));
        konfigurasi.setPassword(properties.getProperty("password"));
        konfigurasi.init();
        konfigurasi.start();

        ServerSocket server = new ServerSocket(Integer.parseInt(properties.getProperty("port")));
        System.out.println("Quavefen mendengar di port " + server.getLocalPort());
        while (true) {
            ASCIIChannel channel = new ASCIIChannel(new GenericPackager("pbb.xml"));
            channel.accept(server);
            new Thread(() -> layani(channel)).start();
        }
    }

    /**
     * Answers each request on one connection with its response MTI until the peer closes it;
     * other MTIs get no answer.
     */
    private static void layani(ASCIIChannel channel) {
        try {
            while (true) {
                ISOMsg pesan = channel.receive();
                String mti = pesan.getMTI();
                if (mti.equals("0800")) {
                    pesan = PemrosesNetwork.proses(pesan);
                } else if (mti.equals("0200")) {
                    pesan = PemrosesTransaksi.proses(pesan);
                } else if (mti.equals("0400")) {
                    pesan = PemrosesReversal.proses(pesan);
                } else {
                    continue;
                }
                pesan.setResponseMTI();
                channel.send(pesan);
            }
        } catch (EOFException e) {
            // the peer closed the connection
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            channel.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
