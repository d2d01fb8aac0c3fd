/*
 * Holds a machine id, system name and Active integer, starting blank and 0.
 */
package m_com.com.demokot.Model;

public class RegInfoData {
    public String MachineId;
    public String SystemName;
    public int Active;


    public RegInfoData()
    {
        MachineId ="";
        SystemName ="";
        Active =0;
    }
}
