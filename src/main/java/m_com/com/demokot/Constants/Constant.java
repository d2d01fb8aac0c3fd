/*
 * Holds one shared host-and-port value for reaching the mobile web service.
 */
package m_com.com.demokot.Constants;

public class Constant {
    public static final String serviceurl = "192.168.1.211:44123";
}
