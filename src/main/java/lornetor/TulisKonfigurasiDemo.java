/*
 * Writes the kode_tp and pegawai settings to database.properties in the working directory,
 * replacing any existing file, and prints a message if writing fails.
 */
package lornetor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class TulisKonfigurasiDemo {

    public static void main(String[] args) {
        Properties properties = new Properties();
        properties.setProperty("kode_tp", "99");
        properties.setProperty("pegawai", "BS-SMS000");

        try {
            properties.store(new FileOutputStream("database.properties"), "Database Konfigurasi");
        } catch (IOException ex) {
            System.out.println("Gagal membuat file database.properties");
        }
    }
}
