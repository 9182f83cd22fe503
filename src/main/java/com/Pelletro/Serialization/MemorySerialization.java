/*
 * Reflection-driven binary serializer and parser: GetProperties gathers PropertyInfo entries for
 * an object's class, and optionally its superclasses, and sorts them by field order. Write and
 * Read walk that list, moving a running buffer index over each value's bytes and returning the
 * next free index. The kind of each property's current value (Integer, Short, Byte, byte[],
 * primitive array, object array, and in Read also String) decides how many bytes it takes.
 * ExtractBytes and the ReverseBytes helpers convert between the requested ByteOrder and
 * BitConverter's native order.
 */
package com.Pelletro.Serialization;

import com.Garraria.Utils;
import com.Pelletro.Enums.ByteOrder;
import com.motorola.BitConverter;
import com.motorola.Console;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemorySerialization {

	static String CharsetASCII = "US-ASCII";
	static String StringEmpty = "";

	public static int sizeof(Class<?> cls) {
		if (cls == null) {
			throw new NullPointerException();
		} else if (cls == Integer.TYPE || cls == Integer.class) {
			return 4;
		} else if (cls == Short.TYPE || cls == Short.class) {
			return 2;
		} else if (cls == Byte.TYPE || cls == Byte.class) {
			return 1;
		} else if (cls == Character.TYPE || cls == Character.class) {
			return 2;
		} else if (cls == Long.TYPE || cls == Long.class) {
			return 8;
		} else if (cls == Float.TYPE || cls == Float.class) {
			return 4;
		} else if (cls == Double.TYPE || cls == Double.class) {
			return 8;
		} else {
			// Any type not listed, including reference types, counts as 4 bytes.
			return 4;
		}
	}

	static ArrayList<PropertyInfo> GetProperties(Object o, boolean withSuperclasses) {

		ArrayList<PropertyInfo> list = new ArrayList<PropertyInfo>();

		Console.WriteLine("XcmpMenuOrListNavigRequest GetProperties "
				+ o.getClass());

		// Superclasses are added first, from the direct parent up to Object, and the object's own
		// class comes last.
		if (withSuperclasses) {

			Class<?> t = o.getClass().getSuperclass();

			while (t != null) {

				list.addAll(PropertyInfo.GetAllMethods(o, t));

				t = t.getSuperclass();
			}
		}

		list.addAll(PropertyInfo.GetAllMethods(o, o.getClass()));

		// Collections.sort is stable, so entries with equal field order keep the gathering order,
		// with superclass entries ahead of the class's own.
		Collections.sort(list, new Comparator<PropertyInfo>() {

			public int compare(PropertyInfo g1, PropertyInfo g2) {
				if (g1.GetFieldOrder() < g2.GetFieldOrder())
					return -1;
				if (g1.GetFieldOrder() > g2.GetFieldOrder())
					return 1;

				return 0;
			}
		});

		return list;
	}

	/**
	 * Writes each sorted property value into buffer from startIndex and returns the index just
	 * past the last byte written; the buffer must be large enough, or System.arraycopy or the
	 * array store throws.
	 */
	public static int Write(Object o, byte[] buffer, int startIndex,
			ByteOrder byteOrder, boolean withSuperclasses) {

		Console.WriteLine("RadioContants is o is null? " + (o == null) + " "
				+ o.hashCode());
		Class<?> cls = o.getClass();

		if (cls.isPrimitive()) {

			if (cls.equals(Short.TYPE)) {

			

				byte[] bytes16 = BitConverter
						.GetBytes(Short.TYPE.cast(o).shortValue());
				ReverseBytes(bytes16, byteOrder);

				System.arraycopy(bytes16, 0, buffer, startIndex, sizeof(Short.TYPE));
				
			

				startIndex += sizeof(Short.TYPE);

			} else if (cls.equals(Integer.TYPE)) {
				byte[] bytes32 = BitConverter.GetBytes(Integer.TYPE.cast(o)
						.intValue());
				ReverseBytes(bytes32, byteOrder);

				System.arraycopy(bytes32, 0, buffer, startIndex,
						sizeof(Integer.TYPE));

				startIndex += sizeof(Integer.TYPE);

			} else if (cls.equals(Long.TYPE)) {
				byte[] bytes64 = BitConverter.GetBytes(Long.TYPE.cast(o)
						.longValue());
				ReverseBytes(bytes64, byteOrder);

				System.arraycopy(bytes64, 0, buffer, startIndex, sizeof(Long.TYPE));

				startIndex += sizeof(Long.TYPE);
			} else if (cls.equals(Byte.TYPE)) {

				buffer[startIndex] = Byte.TYPE.cast(o).byteValue();
				startIndex++;
			}
		} else {

			List<PropertyInfo> properties = GetProperties(o, withSuperclasses);

			Console.WriteLine("RadioContants MemorySerialization Write properties "
					+ properties.size());
			for (PropertyInfo item : properties) {

				Console.WriteLine("RadioContants MemorySerialization Write property "
						+ item.field.getName()
						+ "["
						+ item.field.getType()
						+ "] = "
						+ item.GetValue() + "; startIndex "+startIndex);

				byte[] bytes = new byte[] {};

				Object val = item.GetValue();

				// Integers take 4 bytes and shorts 2, converted by BitConverter and reversed when
				// byteOrder differs from the native order.
				if (val instanceof Integer) {
					bytes = BitConverter.GetBytes((Integer) val);
					ReverseBytes(bytes, byteOrder);
					
					System.arraycopy(bytes, 0, buffer, startIndex, 4);
					startIndex += 4;
				} else if (val instanceof Short) {
					bytes = BitConverter.GetBytes((Short) val);
					ReverseBytes(bytes, byteOrder);
					
					System.arraycopy(bytes, 0, buffer, startIndex, 2);
					startIndex += 2;
				} else if (val instanceof Byte) {
					buffer[startIndex] = (Byte) val;
					startIndex += 1;
				} else if (val instanceof byte[]) {
					bytes = (byte[]) val;
					System.arraycopy(bytes, 0, buffer, startIndex, bytes.length);
					startIndex += bytes.length;
				} else if (val.getClass().isArray() ? val.getClass()
						.getComponentType().isPrimitive() : false) {
					

					Console.WriteLine("RadioContants WRITE ARRAY ::    "+item.field.getName());
					
					
					// Copying the elements into an Object[] boxes them, so the loop below can cast
					// each one to Number whatever the primitive element type; a two-element
					// short[] therefore takes 8 bytes.
					Object[] oArr = new Object[java.lang.reflect.Array
							.getLength(val)];
					for (int j = 0; j < java.lang.reflect.Array.getLength(val); ++j)
						oArr[j] = java.lang.reflect.Array.get(val, j);

					// each element is written as 4 bytes
					for (Object lv : oArr) {
						bytes = BitConverter.GetBytes((int) ((Number) lv).longValue());
						Console.WriteLine("RadioContants WRITE ARRAY ::>>   "+lv+"->"+Utils.ConvertBytesToString(bytes) );
						ReverseBytes(bytes, byteOrder);
						System.arraycopy(bytes, 0, buffer, startIndex, 4);
					
						startIndex += 4;
					}
					Console.WriteLine("RadioContants WRITE> "+Utils.ConvertBytesToString(bytes));
				} else if (val.getClass().isArray()) {

					log("RadioContants write "
							+ item.field + " <isArray>");
					
					
					
					// Object arrays are written element by element, using each element's own
					// properties only and not its superclasses.
					Object[] oArr = (Object[]) val;

					for (Object lv : oArr) {
						startIndex = Write(lv, buffer, startIndex, byteOrder,
								false);

					}
				}
			}
		}

		return startIndex;
	}

	static void log(String msg) {

		Console.WriteLine(msg);

	}

	/**
	 * Fills the properties of o from buffer, using each property's current value to decide how
	 * many bytes to take, so byte arrays and other arrays must already be allocated at their final
	 * size; returns the index after the last byte read.
	 */
	public static int Read(Object o, byte[] buffer, int StartIndex,
			ByteOrder byteOrder, boolean withSuperclasses) {

		List<PropertyInfo> properties = GetProperties(o, withSuperclasses);

		for (PropertyInfo item : properties) {

			// Reading stops once the index reaches the end, but this guarantees only one byte, so
			// a multi-byte value straddling the end makes ExtractBytes throw.
			if (buffer.length <= StartIndex)
				break;

			Object val = item.GetValue();

			log("readed : " + item.field + ":" + val.toString() + "("
					+ item.field.getType() + ")\n"
					+ item.field.toGenericString() + ";\n");
			
			if (val instanceof Integer) {

				item.SetValue(
						o,
						BitConverter
								.ToInt32(
										MemorySerialization.ExtractBytes(
												buffer,
												StartIndex,
												byteOrder,
												4), 0),

						null);
				StartIndex += 4;

			} else if (val instanceof Short) {
				item.SetValue(
						o,
						BitConverter.ToInt16(MemorySerialization.ExtractBytes(
								buffer,  StartIndex,byteOrder, 2),
								0),
						null);
				StartIndex += 2;
			} else if (val instanceof Byte) {
				item.SetValue(o, buffer[StartIndex], null);
				StartIndex++;
			} else if (val instanceof byte[]) {

				log(item.field + " byte[]");
				// The existing array is filled in place with as many bytes as it already holds.
				byte[] res = (byte[]) val;

				int size = res.length;

				System.arraycopy(buffer, StartIndex, res, 0, size);

				StartIndex += size;
			} else if (val instanceof String) {

				// The string takes the bytes from StartIndex up to, but not including, the
				// buffer's last byte, decoded as UTF-16, while the index moves by only one; for
				// example, length 10 and index 4 give 5 bytes.
				int strLen = 0;
				if (buffer.length > 1 && StartIndex < buffer.length) {
					strLen = buffer.length - 1 - StartIndex;

					item.SetValue(o, new String(buffer, StartIndex, strLen,
							Charset.forName("UTF-16")), null);
				} else {
					// Reached only when the buffer holds a single byte, and the string becomes
					// null.
					item.SetValue(o, null, null);
				}

				StartIndex += 1;

			}
			else if (val.getClass().isArray() ? val.getClass()
					.getComponentType().isPrimitive() : false) {

			
				
				Object[] oArr = new Object[java.lang.reflect.Array
						.getLength(val)];
				log("--> Array isPrimitive; "+item.field.getName()+";Array.getLength(val) "+java.lang.reflect.Array.getLength(val));
				for (int j = 0; j < java.lang.reflect.Array.getLength(val); ++j)
					oArr[j] = java.lang.reflect.Array.get(val, j);
				log("--> Array isPrimitive set vals ;count "+oArr.length);
				// Every element consumes 4 bytes whatever the element type, and the ToUInt32
				// result is stored back into the same array through Array.set.
				for (int i=0;i<oArr.length;++i) {
				 	byte[] elementBytes= ExtractBytes(buffer,  StartIndex, byteOrder, 4);
				 	log("bytes >>> "+i+": " +Utils.ConvertBytesToStringAAA(elementBytes));
					java.lang.reflect.Array.set(val, i, BitConverter.ToUInt32(elementBytes, 0));
					StartIndex += 4;
				}
			} else if (val.getClass().isArray()) {

				log(item.field
						+ " <isArray>");
				Object[] oArr = new Object[java.lang.reflect.Array
						.getLength(val)];
				for (int j = 0; j < java.lang.reflect.Array.getLength(val); ++j)
					oArr[j] = java.lang.reflect.Array.get(val, j);

				// Each element object is read in place, recursively, with its own properties only.
				for (Object lv : oArr) {
					StartIndex = Read(lv, buffer, StartIndex, byteOrder, false);

				}
			}

		}

		return StartIndex;
	}

	/**
	 * Copies count bytes from startIndex into a new array and reverses it when the requested order
	 * differs from BitConverter's; for example, 0x01 0x02 requested big-endian on a little-endian
	 * platform comes back as 0x02 0x01, and the source array is left unchanged.
	 */
	public static byte[] ExtractBytes(byte[] byteArray, int startIndex,
			ByteOrder byteOrder, int count) {
		byte[] res = new byte[count];

		System.arraycopy(byteArray, startIndex, res, 0, count);

		if ((byteOrder == ByteOrder.BigEndian & BitConverter.IsLittleEndian)
				| (byteOrder == ByteOrder.LittleEndian & !BitConverter.IsLittleEndian))
			res = ReverseBytes(res);

		return res;
	}

	/**
	 * Reverses in place and returns the same array; an odd-length middle byte stays put, so
	 * {1,2,3} becomes {3,2,1}.
	 */
	public static byte[] ReverseBytes(byte[] res) {
		int j = res.length - 1;
		for (int k = 0; k < res.length / 2; k++) {
			byte b = res[k];
			res[k] = res[j];
			res[j] = b;
			j--;
		}
		return res;

	}

	/**
	 * Performs the same reversal on a copy, leaving the argument unchanged.
	 */
	public static byte[] NewReverseBytes(byte[] res) {
		byte[] tmp = Arrays.copyOf(res, res.length);
		int j = tmp.length - 1;
		for (int k = 0; k < tmp.length / 2; k++) {
			byte b = tmp[k];
			tmp[k] = tmp[j];
			tmp[j] = b;
			j--;
		}
		return tmp;

	}

	/**
	 * Reverses in place only when byteOrder differs from the native order, and returns the same
	 * array either way.
	 */
	public static byte[] ReverseBytes(byte[] res, ByteOrder byteOrder) {
		if ((byteOrder == ByteOrder.BigEndian & BitConverter.IsLittleEndian)
				| (byteOrder == ByteOrder.LittleEndian & !BitConverter.IsLittleEndian))
			ReverseBytes(res);

		return res;
	}
}
