/*
 * Sends one ISO 8583 reversal request, MTI 0400 with processing code 560000, over an ASCII channel
 * packed with the pbb.xml field definitions. It then reads one reply and prints its response code
 * from field 39 and field 48. Any exception is printed and the program ends.
 */
package lornetor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

public class BayarBatal {

    public static void main(String[] args) {
        try {
            ISOPackager packager = new GenericPackager("pbb.xml");
            // Host and port come from the host and port system properties; Integer.getInteger
            // falls back to 3018 when port is unset or not a number.
            ASCIIChannel channel = new ASCIIChannel(System.getProperty("host", "192.168.0.2"), Integer.getInteger("port", 3018), packager);
            channel.connect();

            ISOMsg pesan = new ISOMsg("0400");

            pesan.set(2, "6274800000000000");
            pesan.set(3, "560000");

            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            // One Date feeds fields 7, 12 and 13 so they describe the same instant, e.g.
            // 0412141402, 141402 and 0412.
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

            pesan.set(18, "7010");


            pesan.set(48, "12200100080010005017 1199222009966755111");
            pesan.set(49, "360");
            pesan.set(63, "0101170201");

            channel.send(pesan);

            ISOMsg pesanDiterima = channel.receive();

            System.out.println(pesanDiterima.getString(39));
            System.out.println(pesanDiterima.getString(48));

            channel.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
