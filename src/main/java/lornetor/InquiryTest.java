/*
 * Sends one ISO 8583 0200 request with processing code 360000 and a fixed field 48, then prints
 * fields 48, 39, 61 and 62 of the single reply. The default host and port can be overridden
 * through the host and port system properties.
 */
package lornetor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

public class InquiryTest {

    public static void main(String[] args) {
        try {
            ISOPackager packager = new GenericPackager("pbb.xml");
            ASCIIChannel channel = new ASCIIChannel(System.getProperty("host", "192.168.3.243"), Integer.getInteger("port", 3001), packager);
            channel.connect();

            ISOMsg pesan = new ISOMsg("0200");

            pesan.set(2, "6274800000000000");
            pesan.set(3, "360000");

            //format MMddHHmmss  0412141402
            //04 bulan
            //12 tanggal
            //14 jam
            //14 menit
            //02 detik
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            Date waktuSaatIni = new Date();
            String strWaktu = sdf.format(waktuSaatIni);
            pesan.set(7, strWaktu);

            pesan.set(11, "123213");

            // Fields 12 and 13 are cut from the field 7 string instead of being formatted again:
            // for 0412141402, substring(4) gives 141402 and substring(0, 4) gives 0412.
            pesan.set(12, strWaktu.substring(4));
            pesan.set(13, strWaktu.substring(0, 4));

            pesan.set(18, "7016");

            pesan.set(32, "117");
            pesan.set(37, "123213");
            pesan.set(41, "010");

            pesan.set(48, "12211110090370036015 ");
            pesan.set(49, "360");

            channel.send(pesan);

            // Only the next message on the channel is read; fields absent from it print as null.
            ISOMsg pesanDiterima = channel.receive();

            System.out.println(pesanDiterima.getString(48));
            System.out.println(pesanDiterima.getString(39));
            System.out.println(pesanDiterima.getString(61));
            System.out.println(pesanDiterima.getString(62));

            channel.disconnect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
