/*
 * Q2 management interface for Konfigurasi, adding accessors for the four database connection
 * settings to the QBean lifecycle.
 */
package quavefen;

import org.jpos.q2.QBean;

public interface KonfigurasiMBean extends QBean {

    public void setDriver(String s);

    public String getDriver();

    public void setUrl(String s);

    public String getUrl();

    public void setUser(String s);

    public String getUser();

    public void setPassword(String s);

    public String getPassword();
}
