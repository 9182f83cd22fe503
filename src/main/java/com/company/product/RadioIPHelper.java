package com.company.product;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RadioIPHelper {
    //Радио_IP->XNL_IP: третий октет адреса увеличивается на 1
    public static String Radio_IP_To_XNL_IP(String RadioIP)
    {
        try {
            byte[] ipBytes=InetAddress.getByName(RadioIP).getAddress();
            ipBytes[2]+=1;
            InetAddress Address=InetAddress.getByAddress(ipBytes);
            return Address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }
    //IP телефона->XNL_IP: последний октет адреса уменьшается на 1
    public static String Phone_IP_To_XNL_IP(String RadioIP)
    {
        try {
            byte[] ipBytes=InetAddress.getByName(RadioIP).getAddress();
            ipBytes[3]-=1;
            InetAddress Address=InetAddress.getByAddress(ipBytes);
            return Address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }
}
