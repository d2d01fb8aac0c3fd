// Stand-in for the outside IP/port configuration library (ipportlib): the service address that
// the app's screens read, and the app id and mode that the app sets.
package myapplication.com.m_fusilsolutions.com.ipportlib;

public class IpConstants {
    public static int AppId;
    public static String IpAddress;
    public static String PortNo;
    public static int Mode;
}
