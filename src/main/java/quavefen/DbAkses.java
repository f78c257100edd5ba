package quavefen;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbAkses {

    /**
     * These static settings are filled in through Konfigurasi and must be set before the first
     * connection.
     */
    public static String driver = "";

    public static String url = "";

    public static String user = "";

    public static String password = "";

    Connection koneksi;

    public static DbAkses dbAkses;

    public DbAkses() throws ClassNotFoundException, SQLException {
        Class.forName(driver);
        koneksi = DriverManager.getConnection(url, user, password);
    }

    /**
     * Reuses the shared connection and opens a new one only if none exists or it has been closed;
     * this check is not synchronized.
     */
    public static DbAkses getDbAkses() throws Exception {
        if (dbAkses == null || dbAkses.koneksi == null || dbAkses.koneksi.isClosed()) {
            dbAkses = new DbAkses();
        }
        return dbAkses;
    }
}
