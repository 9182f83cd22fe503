package com.Garraria;

import android.util.Log;

import com.motorola.Console;

import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Utils {
	
	public static final DateFormat DATE_FORMAT_DOT_NET_O = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'");
	public static final DateFormat DATE_FORMAT_DOT_NET_G = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	public static final InetSocketAddress INET_SOCKET_ADDRESS_NONE = new InetSocketAddress(0);

	static {
		DATE_FORMAT_DOT_NET_O.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    public static <T> List<T> ArrayToList(T[] array)
	{
        List <T>list = new ArrayList<T>();
	    for(int i = 0;i<array.length;i++)
	    {
	        list.add(array[i]);
	    }
	    return list;   
	}
    
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }
  
    
    public static void CopyArray(byte[] array,int start,int n,byte[] out)
	{
    	try 
    	{ 
            
            for (int i = start; i < array.length; i++) 
           { 
        	   out[n - (array.length - i)] = array[i]; 
           } 
    	}
    	catch(Exception ex)
    	{
          	Console.WriteLine("CopyArray Exception "+ex.getMessage());
          	ex.printStackTrace();
    	}
	}
    
    public static String ConvertBytesToStringAAA(byte[] array)
	{
		Console.WriteLine("ConvertBytesToStringAAA \n\n\n");
		String result = "[\n";
		
		for(int i=0;i<array.length;i++)
		{
			result +="{("+array[i]+");("+ Byte.toUnsignedInt(array[i])+");};\n ";
		}
		return result +="]";
	}
    
  public static String ConvertBytesToString(byte[] array)
	{
		int[] iArray = new int[array.length];
		for(int i=0;i<array.length;i++)
		{
			iArray[i] = array[i] & 0xFF;
		}
		return ConvertBytesToString(iArray);
	}
	
	public static String ConvertBytesToString(long[] array)
	{
		int[] iArray = new int[array.length];
		for(int i=0;i<array.length;i++)
		{
			iArray[i] = (int)array[i];
		}
		return ConvertBytesToString(iArray);
	}
	
	public static String ConvertBytesToString(int[] array)
	{
		String result ="";
		for(int i=0;i<array.length;i++)
		{
			result += array[i];
			if(i!=array.length-1)
			{
				result += ".";
			}
		}
		return result;
	}
	public static byte[] ConvertStringToBytes(final String ip)
	{
		byte[] result = new byte[]{ 0,0,0,0};
		String[] array = ip.split("\\.");
	    try
	    {
			for(int i = 0;i<array.length;i++)
			{
				result[i]=(byte)Integer.parseInt(array[i]);
			}
    	}
     	catch(Exception ex)
    	{
           	Log.i("ConvertStringToBytes","ConvertStringToBytes ex "+ ex.getMessage());
    	}
    	Log.i("ConvertStringToBytes","ConvertStringToBytes result = ["+ ConvertBytesToString(result)+"]");
		return result;
	}
	
	public static String cleanTextContent(String text, String replace)
    {
        // replaces NUL characters and drops Unicode replacement characters
        text = text.replaceAll("\u0000", "**");
        text = text.replaceAll("\uFFFD", "");
        // replaces control characters other than CR, LF and tab
        text = text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", replace);
        // removes non-printable characters from Unicode other than CR, LF and tab
        text = text.replaceAll("[\\p{C}&&[^\r\n\t]]", "");

        return text.trim();
    }
}
