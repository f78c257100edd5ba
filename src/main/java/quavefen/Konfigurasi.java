/*
 * Exposes the database driver, URL, user and password as a Q2 bean whose accessors read and write
 * the static fields of DbAkses directly. The lifecycle methods do nothing, and getState and
 * getStateAsString throw UnsupportedOperationException.
 */
package quavefen;

public class Konfigurasi implements KonfigurasiMBean {

    public void init() throws Exception {

    }

    public void start() throws Exception {

    }

    public void stop() throws Exception {

    }

    public void destroy() throws Exception {

    }

    public int getState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getStateAsString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDriver(String s) {
        // A value set here takes effect only when DbAkses next opens a connection; getDbAkses
        // keeps reusing one that is still open.
        DbAkses.driver = s;
    }

    @Override
    public String getDriver() {
        return DbAkses.driver;
    }

    @Override
    public void setUrl(String s) {
        DbAkses.url = s;
    }

    @Override
    public String getUrl() {
        return DbAkses.url;
    }

    @Override
    public void setUser(String s) {
        DbAkses.user = s;
    }

    @Override
    public String getUser() {
        return DbAkses.user;
    }

    @Override
    public void setPassword(String s) {
        DbAkses.password = s;
    }

    @Override
    public String getPassword() {
        return DbAkses.password;
    }

}
