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

    /**
     * After a failure: rolls back what the connection has not committed and closes it, so nothing
     * of it is left for a later commit and the next getDbAkses call opens a fresh one.
     */
    public static void batal(Connection koneksi) {
        try {
            if (koneksi != null && !koneksi.isClosed()) {
                if (!koneksi.getAutoCommit()) {
                    koneksi.rollback();
                }
                koneksi.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
