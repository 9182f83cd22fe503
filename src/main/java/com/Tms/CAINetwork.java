/*
 * Static, process-wide address scheme that packs a one-byte network prefix and a 24-bit id into an
 * IPv4 address, and unpacks it again. The prefix bytes and user ports live in mutable static
 * fields, so a setter changes what every later build, test and normalization returns. The builders
 * choose the first octet, the extractors read the id back from the remaining octets, and the
 * normalize helpers rebuild an address with the expected prefix.
 */
package com.Tms;

import com.motorola.ConverterBinaryBE;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CAINetwork {
    /**
     * Default first octet for radio addresses; accessory addresses use this value plus one, which
     * is 13 by default.
     */
    private static byte m_networkID = 12;
    private static byte m_networkGroupID = (byte) 225;
    private static byte m_networkBluetoothID = 14;
    private static byte m_networkUsbId = 13;
    private static short m_shortDataPort = -1;
    private static boolean m_controlCRC = true;
    private static short m_user1Port = 4010;
    private static short m_user2Port = 4011;
    private static short m_user3Port = 4012;

    public static byte getNetworkID() {
        return m_networkID;
    }

    public static void setNetworkID(byte networkID) {
        m_networkID = networkID;
    }

    public static byte getNetworkGroupID() {
        return m_networkGroupID;
    }

    public static byte getNetworkBluetoothID() {
        return m_networkBluetoothID;
    }

    public static byte getNetworkUsbID() {
        return m_networkUsbId;
    }

    public static void setNetworkGroupID(byte networkGroupID) {
        m_networkGroupID = networkGroupID;
    }

    public static short getShortDataPort() {
        return m_shortDataPort;
    }

    public static void setShortDataPort(short shortDataPort) {
        m_shortDataPort = shortDataPort;
    }

    public static boolean getControlCRC() {
        return m_controlCRC;
    }

    public static void setControlCRC(boolean controlCRC) {
        m_controlCRC = controlCRC;
    }

    public static Inet4Address getAddressByRadioID(long radioID) throws UnknownHostException {
        return (Inet4Address) Inet4Address.getByAddress(new byte[]{getNetworkID(), (byte) ((radioID >> 16) & 255), (byte) ((radioID >> 8) & 255), (byte) (radioID & 255)});
    }

    public static Inet4Address getAddressByCAIandRadioID(int cai, long radioID) throws UnknownHostException {
        return (Inet4Address) Inet4Address.getByAddress(new byte[]{(byte) cai, (byte) ((radioID >> 16) & 255), (byte) ((radioID >> 8) & 255), (byte) (radioID & 255)});
    }

    public static Inet4Address getAdressByRadioIdAndType(long id, int type) throws UnknownHostException {
        return (Inet4Address) Inet4Address.getByAddress(new byte[]{getNetworkByteByRadioType(type), (byte) ((id >> 16) & 255), (byte) ((id >> 8) & 255), (byte) (id & 255)});
    }

    /**
     * Type 0 maps to the group byte, 5 to Bluetooth and 6 to USB; any other value, including
     * negatives, maps to the plain network byte.
     */
    public static byte getNetworkByteByRadioType(int type) {
        switch (type) {
            case 0:
                return getNetworkGroupID();
            case 5:
                return getNetworkBluetoothID();
            case 6:
                return getNetworkUsbID();
            default:
                return getNetworkID();
        }
    }

    /**
     * With the default network byte of 12 the prefix is 13, the same value as the default USB
     * byte.
     */
    public static Inet4Address getAddressByAccessuarID(int accessuarID) throws UnknownHostException {
        return (Inet4Address) Inet4Address.getByAddress(new byte[]{(byte) (getNetworkID() + 1), (byte) ((accessuarID >> 16) & 255), (byte) ((accessuarID >> 8) & 255), (byte) (accessuarID & 255)});
    }

    public static Inet4Address getAddressByGroupID(int groupID) throws UnknownHostException {
        return (Inet4Address) Inet4Address.getByAddress(new byte[]{getNetworkID(), (byte) ((groupID >> 16) & 255), (byte) ((groupID >> 8) & 255), (byte) (groupID & 255)});
    }

    public static int getIdByAddress(InetAddress ipAdress) {
        int id = 0;
        for (int i = 1; i < 4; i++) {
            id = (id << 8) | (ipAdress.getAddress()[i] & 255);
        }
        return id;
    }

    /**
     * The first octet is sign-extended, so a prefix of 225 comes back as -31 rather than 225.
     */
    public static int getCaiByAddress(Inet4Address ipAdress) {
        return ipAdress.getAddress()[0];
    }

    public static int getIdByAdressIncome(Inet4Address ipAdress) {
        return ((ipAdress.getAddress()[3] & 255) | ((ipAdress.getAddress()[2] & 255) << 8)) | ((ipAdress.getAddress()[1] & 15) << 16);
    }

    /**
     * Assembles the first three bytes little-endian into an int whose top byte is zero: {1, 2, 3}
     * gives 0x030201, which is 197121. The array needs at least three elements.
     */
    public static int byteArrayToLeInt(byte[] value) {
        return (((((value[2] & 255) << 16) | 0) | ((value[1] & 255) << 8)) | (value[0] & 255)) | (0 << 24);
    }

    /**
     * Packs all four octets big-endian, so a first octet of 128 or above, such as the default
     * group byte 225, makes the result negative.
     */
    public static int getSUIDByAddress(Inet4Address ipAdress) {
        int id = 0;
        for (int i = 0; i < 4; i++) {
            id = (id << 8) | (ipAdress.getAddress()[i] & 255);
        }
        return id;
    }

    public static Inet4Address getAddressBySUID(int sUID) throws UnknownHostException {
        return (Inet4Address) Inet4Address.getByAddress(new byte[0]);
    }

    public static boolean testAddressGroup(Inet4Address ipAdress) {
        return ipAdress.getAddress()[0] == m_networkGroupID;
    }

    public static boolean testAddressAccessuar(Inet4Address ipAdress) {
        return ipAdress.getAddress()[0] == m_networkID + 1;
    }

    public static boolean testAddressEquals(Inet4Address left, Inet4Address rigth) {
        return getIdByAddress(left) == getIdByAddress(rigth);
    }

    /**
     * Group addresses pass through untouched; any other address keeps its 24-bit id and gets the
     * current network byte as its prefix.
     */
    public static Inet4Address normalizeRadioAddress(Inet4Address address) throws UnknownHostException {
        return (testAddressGroup(address) ? address : getAddressByRadioID(getIdByAddress(address)));
    }

    /**
     * Uses the same group check as for radios, but the rebuilt address takes the accessory prefix,
     * which is the network byte plus one.
     */
    public static Inet4Address normalizeAccessuarAddress(Inet4Address address) throws UnknownHostException {
        return (testAddressGroup(address) ? address : getAddressByAccessuarID(getIdByAddress(address)));
    }

    public static short getUser1Port() {
        return m_user1Port;
    }

    public static void setUser1Port(short port) {
        m_user1Port = port;
    }

    public static short getUser2Port() {
        return m_user2Port;
    }

    public static void setUser2Port(short port) {
        m_user2Port = port;
    }

    public static short getUser3Port() {
        return m_user3Port;
    }

    public static void setUser3Port(short port) {
        m_user3Port = port;
    }

    /**
     * Lowers the last octet by one with byte wrap-around, so x.x.x.0 becomes x.x.x.255.
     */
    public static Inet4Address getInterfaceAddress(Inet4Address station) throws UnknownHostException {
        byte[] bytes = station.getAddress();
        bytes[3] = (byte) (bytes[3] - 1);
        return (Inet4Address) Inet4Address.getByAddress(bytes);
    }

    /**
     * The given address, then the one just above it, is accepted if its gateway equals its own
     * last octet minus one. Any exception from a lookup counts as no match, and if neither address
     * matches, the input is returned unchanged.
     */
    public static Inet4Address normalizeStationAddress(Inet4Address station) {
        try {
            Inet4Address gatewayAddr = IpHelper.GetGatewayAddress(station);
            if (gatewayAddr.equals(getInterfaceAddress(station))) {
                return station;
            }
        } catch (Exception ex) {
        }
        try {
            byte[] bytes = station.getAddress();
            // With one added, the alternative's interface address is the original station itself;
            // a last octet of 255 wraps to 0.
            bytes[3] = (byte) (bytes[3] + 1);

            Inet4Address altStation = (Inet4Address) Inet4Address.getByAddress(bytes);
            Inet4Address gatewayAddr2 = IpHelper.GetGatewayAddress(altStation);
            if (gatewayAddr2.equals(getInterfaceAddress(altStation))) {
                return altStation;
            }
        } catch (Exception ex2) {
        }
        return station;
    }

    /**
     * Offset 1 keeps the first octet, the prefix, so only the three id octets are overwritten.
     */
    public static Inet4Address replaceID(Inet4Address station, int id) throws UnknownHostException {
        byte[] tmsAddr = station.getAddress();
        ConverterBinaryBE.WriteUInt24(tmsAddr, 1, id);
        return (Inet4Address) Inet4Address.getByAddress(tmsAddr);
    }

    /**
     * Uses fixed values: 13 maps to type 6 and 14 to type 5, the reverse of the default USB and
     * Bluetooth bytes in getNetworkByteByRadioType. 255 maps to 0, and every other value maps to
     * 1.
     */
    public static byte getSenderTypeByCai(int packetCAI) {
        switch (packetCAI) {
            case 13:
                return 6;
            case 14:
                return 5;
            case 255:
                return 0;
            default:
                return 1;
        }
    }

    // Maps the alternative data ports onto the standard MOTOTRBO service ports.
    public static int normalizeUdpPort(int port) {
        // Any port not listed is returned unchanged. The ARS port has no alternates.
        switch (port) {
            case Constants.C_PORT_MOTOTRBO_GPS:
            case 4063:
            case 4068:
                return Constants.C_PORT_MOTOTRBO_GPS;
            case Constants.C_PORT_MOTOTRBO_ARS:
                return Constants.C_PORT_MOTOTRBO_ARS;
            case Constants.C_PORT_MOTOTRBO_TMS:
            case 4061:
            case 4066:
                return Constants.C_PORT_MOTOTRBO_TMS;
            case Constants.C_PORT_MOTOTRBO_TLM:
            case 4062:
            case 4067:
                return Constants.C_PORT_MOTOTRBO_TLM;
            default:
                return port;
        }
    }
}
