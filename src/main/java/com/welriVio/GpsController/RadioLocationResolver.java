/*
 * Asks a radio for GPS position reports over UDP and logs the reports that come back.
 * StartListenPort opens a UDP listener on a background thread and attaches a
 * LocationReportListener. It then sends the request four times at five-second intervals. Each
 * request goes to port 4001 on two hosts: a fixed address and one derived from the phone's own IP.
 */
package com.welriVio.GpsController;

import android.util.Log;

import com.company.product.RadioIPHelper;
import com.company.product.TMSService;
import com.welriVio.RadioFileTransfer.UDPListener;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RadioLocationResolver
{
    /*
    Helper class to send request to radio and active listen to report messages.
     */
    LocationReportListener reportListener = new LocationReportListener();
    /**
     * Only the listening thread sets this, and SendRequestLocation sends through it, so requests
     * must wait until that thread has created it.
     */
    UDPListener listener;

    public void StartListenPort(final int port)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                listener = new UDPListener(port);
                listener.start();
                listener.setMessageRecivedListener(reportListener);
                // Requests go out at about 0, 5, 10 and 15 seconds. The thread sleeps once more
                // after the last one, then ends.
                for (int i = 0; i < 4; i++)
                {
                    SendRequestLocation();
                    try
                    {
                        sleep(5000);
                    } catch (InterruptedException e)
                    {
                        // An interrupted sleep is printed, and the loop goes on with the next
                        // request.
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    public void SendRequestLocation()
    {
        new LocationRequest();
        try
        {
            // A helper converts the phone's IP into the peer address for the second copy of the
            // request.
            InetAddress peerAddress = InetAddress.getByName(RadioIPHelper.Phone_IP_To_XNL_IP(TMSService.getIPAddress(true)));
            InetAddress address = InetAddress.getByName("192.168.10.2");
            byte[] startSession =
                    {
                            (byte) 0x05, //size
                            (byte) 0x08, //msgtype
                            (byte) 0x22, //update flag
                            (byte) 0x04, //source id length
                            (byte) 0x24, //HwId
                            (byte) 0x68,
                            (byte) 0xAC,
                            (byte) 0xE0,
                            (byte) 0x51, // Data source
                            (byte) 0x62
                    };


            byte[] command = {
                    (byte) 0x05,//block size;
                    (byte) 0x08,//msgType;
                    (byte) 0x22,//update id flag;
                    (byte) 0x04,//source id len;
                    (byte) 0x0A,//source id;
                    (byte) 0x0B,//source id;
                    (byte) 0x00,//source id;
                    (byte) 0x01,//source id;
                    (byte) 0x6C,//data source;
                    (byte) 0x0A// initiate GPS position report;
            };

            // Both packets carry the command bytes with a length taken from startSession. Both
            // arrays hold 10 bytes, so all of command is sent.
            DatagramPacket p = new DatagramPacket(command, startSession.length, address, 4001);
            DatagramPacket pPeer = new DatagramPacket(command, startSession.length, peerAddress, 4001);
            Log.d("TestLocation", "Sending bytes to " + p.getAddress());
            listener.Send(p);
            Log.d("TestLocation", "Sending bytes to " + pPeer.getAddress());
            listener.Send(pPeer);
        } catch (UnknownHostException e)
        {
            // Both addresses are resolved before any send, so if either fails, neither packet goes
            // out.
            e.printStackTrace();
        }

    }
}
