/*
 * Encrypts or decrypts, in place, the first eight bytes of an array as two big-endian 32-bit
 * words, using 32 rounds of the TEA cipher with a built-in key; bytes after index 7 are untouched
 * and arrays shorter than eight throw. decrypt undoes encrypt because it runs the same rounds in
 * reverse order, with the running sum starting where encrypt's ends.
 */
package com.motorola;

public class TinyEncryptionAlgorithm {
		 
      // takes 64 bits of data in v0 and v1 and 128 bits of key k[0] - k[3]
 
      public static void encrypt(byte[] data)  
      {
          int v0=readInt(data,0);
          int v1=readInt(data,4);
          int delta=0x9e3779b9;
          int[] k={0x00000000, 0x00000000, 0x00000000, 0x00000000};
          
          int sum=0, i;            // set up 
          int n=32;                // number of loops
          for (i=0; i < n; i++)
          {                        // basic cycle start 
              sum += delta;                                   
              // The unsigned shift >>> keeps sign bits out, and int overflow wraps modulo 2^32,
              // which the rounds rely on.
              v0 +=  ((v1<<4) + k[0]) ^ (v1 + sum) ^ ((v1>>>5) + k[1]);

              v1 +=  ((v0<<4) + k[2]) ^ (v0 + sum) ^ ((v0>>>5) + k[3]);
          }                                               // end cycle 
          
          writeInt(data,0,v0);          
          writeInt(data,4,v1);
      }
 
      public static void decrypt(byte[] data)  
      {
          int v0=readInt(data,0);
          int v1=readInt(data,4);
          int delta=0x9e3779b9;
          int[] k={0x00000000, 0x00000000, 0x00000000, 0x00000000};
          
          // This is wrapped to 32 bits, equal to sum after encrypt's final round.
          int sum=0xC6EF3720, i; // set up, delta * 32
          int n=32;             // number of loops
          
          for (i=0; i < n; i++)
          {                        // basic cycle start
              // Reverses the encrypt steps in opposite order: v1 first, then v0, then sum drops by
              // delta.
              v1 -= ((v0<<4) + k[2]) ^ (v0 + sum) ^ ((v0>>>5) + k[3]);
              v0 -= ((v1<<4) + k[0]) ^ (v1 + sum) ^ ((v1>>>5) + k[1]);
              sum -= delta;
          }                                               // end cycle
          
          writeInt(data,0,v0);          
          writeInt(data,4,v1);
      }
      
      private static int readInt(byte[] src, int index)
      {
        int i = 0;
        for(int j = 0; j < 4; j++)
        {
          i = (i << 8) | (src[index + j] & 0xff);
        }
      
        return i;
      }

      private static void writeInt(byte[] src, int index, int value){
          for(int i = 0; i < 4; i++)
          {
            src[index+3-i] = (byte)(value & 0xff);
            value >>= 8;
          }
      }
}
