package com.motorola;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ConverterBinaryBE {
  /*
   * @param bytes data to be formatted
   * @return space separated hex string
   */

    public static String arrayToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x ", (b & 0xff)));
        return sb.toString();
    }

  /*
   * Function read 16 bit integer value
   * @param data array of bytes
   * @param index index of read start position
   * @return 16 bit integer value
   */
    public static short ReadInt16(byte[] data, int index) {
        return (short) (((data[index] << 8)) | (data[index + 1] & 0xFF));
    }
   /*
     * Function read 16 bit integer value
     *
     * @param instream ByteArrayInputStream
     * @return 16 bit integer value
     */
    public static short ReadInt16(ByteArrayInputStream instream) throws IOException {
        return (short) ((instream.read() << 8) | instream.read());
    }
  /*
   * Function write 16 bit integer value
   * @param data array of bytes
   * @param index index of write start position
   * @param value integer value to write
   */
    public static void WriteInt16(byte[] data, int index, short value) {
        data[index] = (byte) ((value >> 8) & 0xFF);
        data[index + 1] = (byte) (value & 0xFF);
    }
   /*
    * Function write 16 bit integer value
    *
    * @param outstream ByteArrayOutputStream variable
    * @param value value 16 bit integer
    */
    public static void WriteInt16(ByteArrayOutputStream outstream, short value) throws IOException {
        outstream.write((byte) ((value >> 8) & 0xFF));
        outstream.write((byte) (value & 0xFF));
    }
  /*
   * Function read 16 bit unsigned  integer value
   * @param data array of bytes
   * @param index index of read start position
   * @return integer value
   */
    public static int ReadUInt16(byte[] data, int index) {
        return (((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF));
    }
    
	/*
     * Function read 16 bit unsigned  integer value
     *
     * @param inStream ByteArrayInputStream 
     * @return integer value
     */
    public static int ReadUInt16(ByteArrayInputStream inStream) {
        return ((inStream.read() << 8) | inStream.read());
    }
    
  /*
   * Function write 16 bit unsigned  integer value
   * @param data array of bytes
   * @param index index of write start position
   * @param value integer value to write
   */
    public static void WriteUInt16(byte[] data, int index, short value) {
        data[index] = (byte) ((value >> 8) & 0xFF);
        data[index + 1] = (byte) (value & 0xFF);
    }
    /*
     * Function write 16 bit unsigned  integer value
     *
     * @param outStream ByteArrayOutputStream
     * @param value number to write
     * */
     
    public static void WriteUInt16(ByteArrayOutputStream outStream, int value) throws IOException {
        outStream.write((byte) ((value >> 8) & 0xFF));
        outStream.write((byte) (value & 0xFF));
    }

  /*
   * Function read 32 bit integer value
   * @param data array of bytes
   * @param index index of read start position
   * @return integer value
   */
    public static int ReadInt32(byte[] data, int index) {
        int val = 0;
        for (int i = 0; i < 4; ++i) {
            val <<= 8;
            val |= data[index + i] & 0xFF;
        }
        return val;
    }
	 /*
     * Function read 32 bit integer value
     *
     * @param inStream ByteArrayInputStream 
     * @return integer value
     */
    public static int ReadInt32(ByteArrayInputStream inStream) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val <<= 8;
            val |= inStream.read();
        }
        return val;
    }
  /*
   * Function write 32 bit signed  integer value
   * @param data array of bytes
   * @param index index of write start position
   * @param value integer value to write
   */
    public static void WriteInt32(byte[] data, int index, int value) {
        data[index] = (byte) ((value >> 24) & 0xFF);
        data[index + 1] = (byte) ((value >> 16) & 0xFF);
        data[index + 2] = (byte) ((value >> 8) & 0xFF);
        data[index + 3] = (byte) (value & 0xFF);
    }

    /*
     * Function write 32 bit signed  integer value
     *
     * @param outStream ByteArrayOutputStream 
     * @param value number to write
     * */
     
    public static void WriteInt32(ByteArrayOutputStream outStream, int value) {
        outStream.write((byte) ((value >> 24) & 0xFF));
        outStream.write((byte) ((value >> 16) & 0xFF));
        outStream.write((byte) ((value >> 8) & 0xFF));
        outStream.write((byte) (value & 0xFF));
    }

  /*
   * Function read 32 bit unsigned  integer value
   * @param data array of bytes
   * @param index index of read start position
   * @return integer value
   */
    public static int ReadUInt32(byte[] data, int index) {
        int val = 0;
        for (int i = 0; i < 4; ++i) {
            val <<= 8;
            val |= data[index + i] & 0xFF;
        }
        return val;
    }
	 /*
     * Function read 32 bit unsigned  integer value
     * @param inStream ByteArrayInputStream
     * @return integer value
     */
    public static int ReadUInt32(ByteArrayInputStream inStream) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value <<= 8;
            value |= inStream.read();
        }
        return value;
    }

  /*
   * Function write 32 bit unsigned  integer value
   * @param data array of bytes
   * @param index index of write start position
   * @param value integer value to write
   */
    public static void WriteUInt32(byte[] data, int index, int value) {
        data[index] = (byte) ((value >> 24) & 0xFF);
        data[index + 1] = (byte) ((value >> 16) & 0xFF);
        data[index + 2] = (byte) ((value >> 8) & 0xFF);
        data[index + 3] = (byte) (value & 0xFF);
    }

    /*
     * Function write 32 bit unsigned  integer value
     *
     * @param outStream ByteArrayOutputStream 
     * @param value number to write
     * */

    public static void WriteUInt32(ByteArrayOutputStream outStream, int value) {
        outStream.write((byte) ((value >> 24) & 0xFF));
        outStream.write((byte) ((value >> 16) & 0xFF));
        outStream.write((byte) ((value >> 8) & 0xFF));
        outStream.write((byte) (value & 0xFF));
    }

    
    /*
     * Function read 24 bit unsigned integer value
     *
     * @param data array of bytes
     * @param index index of read start position
     * @return integer value
     */
    public static int ReadUInt24(byte[] data, int index) {
        int val = 0;
        for (int i = 0; i < 3; ++i) {
            val <<= 8;
            val |= data[index + i] & 0xFF;
        }
        return val;
    }
    
    	/*
         * Function read 24 bit unsigned integer value
         *
         * @param inStream ByteArrayInputStream
         * @return integer value
         */
        public static int ReadUInt24(ByteArrayInputStream inStream) {
            int val = 0;
            for (int i = 0; i < 3; ++i) {
                val <<= 8;
                val |= inStream.read();
            }
            return val;
        }


    	/*
         * Function write 24 bit unsigned integer value
         *
         * @param data array of bytes
         * @param index index of write start position
         * @param value int value to write
         */
        public static void WriteUInt24(byte[] data, int index, int value) {

        	data[index] = (byte) ((value >> 16) & 0xFF);
            data[index + 1] = (byte) ((value >> 8) & 0xFF);
            data[index + 2] = (byte) (value & 0xFF);
        }

        /*
         * Function write 24 bit unsigned integer value
         *
         * @param outStream ByteArrayOutputStream
         * @param value The value to be written
         */
        public static void WriteUInt24(ByteArrayOutputStream outStream, int value) {

            outStream.write((byte) ((value >> 16) & 0xFF));
            outStream.write((byte) ((value >> 8) & 0xFF));
            outStream.write((byte) (value & 0xFF));
        }

    /*
     * Function read 64 bit signed integer value
     * @param data array of bytes
     * @param pos index of read start position
     * @return 64 bit integer value
     */
    static public long ReadInt64(byte[] data, int pos) {
        long retval = 0;

        for (int i = 0; i < 8; i++) {

            retval <<= 8;
            retval |= data[pos + i] & 0xFF;
        }
        return retval;
    }

    /*
     * Function read 64 bit unsigned integer value
     *
     * @param data array of bytes
     * @param pos index of read start position
     * @return integer value
     */
    static public long ReadUInt64(byte[] data, int pos) {
        long retval = 0;
        for (int i = 0; (i) < 8; i++) {
            retval <<= 8;
            retval |= (data[pos + i] & 0xFFL);
        }
        return retval;
    }

    /*
     * Function write 64 bit unsigned integer value
     *
     * @param data array of bytes
     * @param pos index of write start position
     * @param value integer value to write
     */
    static public void WriteUInt64(byte[] data, int pos, long value) {
        long tmp = value;
        for (int i = 7; i >= 0; i--) {
            data[pos + i] = (byte) (tmp & 0xFF);
            tmp >>= 8;
        }
    }
    
    /*
     * Function write 64 bit unsigned integer value
     *
     * @param outStream ByteArrayOutputStream 
     * @param value number to write
     * */
     
        public static void WriteUInt64(ByteArrayOutputStream outStream, long value) {
	
    		outStream.write((byte) ((value >> 56) & 0xFF));
    		outStream.write((byte) ((value >> 48) & 0xFF));
    		outStream.write((byte) ((value >> 40) & 0xFF));
    		outStream.write((byte) ((value >> 32) & 0xFF));
    		outStream.write((byte) ((value >> 24) & 0xFF));
    		outStream.write((byte) ((value >> 16) & 0xFF));
    		outStream.write((byte) ((value >> 8) & 0xFF));
    		outStream.write((byte) (value & 0xFF));

        }
}
