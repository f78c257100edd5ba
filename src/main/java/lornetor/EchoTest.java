/*
 * Sends one 0800 network request with field 70 set to 001, which PemrosesNetwork answers as a
 * logon with response 00, then prints fields 39, 48 and 70 of the reply.
 */
package lornetor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

public class EchoTest {

    public static void main(String[] args) {
        try {
            ISOPackager packager = new GenericPackager("pbb.xml");
            ASCIIChannel channel = new ASCIIChannel(System.getProperty("host", "192.168.1.5"), Integer.getInteger("port", 3001), packager);
            channel.connect();

            ISOMsg pesan = new ISOMsg("0800");

            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            Date waktuSaatIni = new Date();
            String strWaktu = sdf.format(waktuSaatIni);
            pesan.set(7, strWaktu);

            pesan.set(11, "123456");

            pesan.set(70, "001");

            channel.send(pesan);

            ISOMsg pesanDiterima = channel.receive();

            System.out.println(pesanDiterima.getString(39));
            System.out.println(pesanDiterima.getString(48));
            // PemrosesNetwork changes field 70 to 201 when the server's clock reads hour 0, so a
            // reply in that hour shows 201 here instead of 001.
            System.out.println(pesanDiterima.getString(70));

            channel.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
