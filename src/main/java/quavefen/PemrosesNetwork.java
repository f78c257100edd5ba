package quavefen;

import java.util.Date;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;

public class PemrosesNetwork {

    /**
     * Handles network management by field 70: 001 is logon, 002 is logoff, 301 is echo; other
     * codes return the message unchanged.
     */
    public static ISOMsg proses(ISOMsg pesan) throws ISOException {
        //ambil field 70 info code nya 
        String infocode = pesan.getString(70);
        //kalau 001 maka logon...
        if (infocode.equals("001")) {
            System.out.println(" ===================================");
            System.out.println("    | Copyright@2017   Contoh Corp |");
            System.out.println("| Tim : Budi Contoh dan Contoh Corp Tim |");
            System.out.println(" ===================================");
            // Response 00 is set only for logon; logoff and echo leave field 39 untouched.
            pesan.set(39, "00");
            prosesLogon(pesan);
        } else if (infocode.equals("002")) {
            //kalau 002 maka logoff...
            prosesLogOff(pesan);
        } else if (infocode.equals("301")) {
            //kalau 301 maka echo...
        }

        return pesan;
    }

    private static void prosesLogon(ISOMsg pesan) throws ISOException {
        //periode waktu yang diterima 01 - 23.59, di luar itu isi field 70 dengan 201
        //ambil tanggal sekarang
        Date waktuSekarang = new Date();

        // getHours is 0 to 23, so this fires only in the midnight hour and then marks field 70
        // with 201.
        if (waktuSekarang.getHours() < 1 || waktuSekarang.getHours() > 23) {
            pesan.set(70, "201");
        }

    }

    private static void prosesLogOff(ISOMsg pesan) throws ISOException {
        //ambil tanggal sekarang
        Date waktuSekarang = new Date();
        //periksa periode waktu 01 - 23.59
        if (waktuSekarang.getHours() < 1 || waktuSekarang.getHours() > 23) {
            pesan.set(70, "201");
        }

    }
}
