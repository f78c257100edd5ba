/*
 * Sends one ISO 8583 0200 request with processing code 560000 and a terminal id in field 41, reads
 * the single reply and prints fields 39 and 48. Connection settings, the timestamp fields and
 * error handling work as in the 0400 sender of this package.
 */
package lornetor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

public class BayarTest {

    public static void main(String[] args) {
        try {
            ISOPackager packager = new GenericPackager("pbb.xml");
            ASCIIChannel channel = new ASCIIChannel(System.getProperty("host", "192.168.0.2"), Integer.getInteger("port", 3018), packager);
            channel.connect();

            ISOMsg pesan = new ISOMsg("0200");

            pesan.set(2, "6274800000000000");
            pesan.set(3, "560000");

            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            // Fields 7, 12 and 13 are all formatted from this one Date, so a request sent at
            // 0412141402 carries 141402 and 0412.
            Date waktuSaatIni = new Date();
            String strWaktu = sdf.format(waktuSaatIni);
            pesan.set(7, strWaktu);

            pesan.set(11, "123456");

            sdf = new SimpleDateFormat("HHmmss");
            String strWaktuJam = sdf.format(waktuSaatIni);
            pesan.set(12, strWaktuJam);

            sdf = new SimpleDateFormat("MMdd");
            String strWaktuBln = sdf.format(waktuSaatIni);
            pesan.set(13, strWaktuBln);

            pesan.set(18, "7016");

            pesan.set(41, "99020001");

            pesan.set(48, "12200100170010020017 5199222009966755115");
            pesan.set(49, "360");
            pesan.set(63, "0101170201");

            channel.send(pesan);

            // receive blocks until the next message arrives on the channel and takes it as the
            // reply.
            ISOMsg pesanDiterima = channel.receive();

            System.out.println(pesanDiterima.getString(39));
            System.out.println(pesanDiterima.getString(48));

            channel.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
