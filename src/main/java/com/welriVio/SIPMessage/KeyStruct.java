/*
 * Holds a key entry with an ID, type, name and parameter, and converts it to and from bytes and
 * JSON. Render writes the two numbers as varints and the strings as length-prefixed UTF-8, then
 * puts the body's total length in front of it. GetKeyStructFromStream reads the fields in the same
 * order but takes the optional strings from whatever bytes remain in the stream. The JSON helpers
 * use the keys ID, type, name and parameter in both directions.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyStruct
{
    int ID;
    int type;
    String name;
    String parameter;

    /**
     * Leaves the fields at their defaults, 0 for the numbers and null for the strings;
     * resolveStructFromJson falls back to this.
     */
    public KeyStruct()
    {

    }

    public KeyStruct(int id, int type, String name, String parameter)
    {
        ID = id;
        this.type = type;
        this.name = name;
        this.parameter = parameter;
    }

    public byte[] Render()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            ConvertSIPData.WriteVarInt(stream, ID);
            ConvertSIPData.WriteVarInt(stream, type);

            // The name slot is written whenever a parameter follows, even if the name is empty, so
            // a reader always finds the name before the parameter. With both strings empty,
            // neither is written.
            if (!name.equals("") || !parameter.equals(""))
            {
                byte[] namebytes = name.getBytes(StandardCharsets.UTF_8);
                ConvertSIPData.WriteVarInt(stream, namebytes.length);
                stream.write(namebytes);
            }
            if (!parameter.equals(""))
            {
                byte[] parameterBytes = parameter.getBytes(StandardCharsets.UTF_8);
                ConvertSIPData.WriteVarInt(stream, parameterBytes.length);
                stream.write(parameterBytes);
            }

            byte[] messageBytes = stream.toByteArray();

            stream.close();

            // The body is prefixed with its varint length. Example: ID 1, type 2 and both strings
            // empty give the body 1, 2, rendered as 2, 1, 2.
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            ConvertSIPData.WriteVarInt(byteArrayStream, messageBytes.length);
            byteArrayStream.write(messageBytes);

            byte[] byteStreamBytes = byteArrayStream.toByteArray();
            byteArrayStream.close();

            Log.d("TestAttachMessage", "Rendered KeyStruct message = " + Arrays.toString(byteStreamBytes));
            return byteStreamBytes;
        }
        catch (IOException e)
        {
            Log.d("Errors", "Error on rendering AttachStruct " + e.getMessage());
            return null;
        }
    }

    /**
     * Reading starts at the ID varint; the length prefix that Render puts in front is not read
     * here.
     */
    public static KeyStruct GetKeyStructFromStream(ByteArrayStream stream)
    {
        int id = ConvertSIPData.ReadVarInt(stream);
        int type = ConvertSIPData.ReadVarInt(stream);

        String name = "";
        String parameter = "";
        // Both available checks look at every byte left in the stream, so trailing bytes would be
        // taken as the name and parameter. A missing string keeps the empty default.
        if (stream.available() > 0)
        {
            name = ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream));
        }
        if (stream.available() > 0)
        {
            parameter = ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream));
        }

        return new KeyStruct(id, type, name, parameter);
    }

    /**
     * On a JSON error this returns an empty object rather than null.
     */
    public JSONObject createJsonFromStruct()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ID", ID);
            jsonObject.put("type", type);
            jsonObject.put("name", name);
            jsonObject.put("parameter", parameter);

            return jsonObject;
        }
        catch (JSONException e)
        {
            Log.d("Errors", "Error while creating json in key struct " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * All four keys are required. A missing or mistyped key throws inside the try, and the result
     * is a default KeyStruct.
     */
    public static KeyStruct resolveStructFromJson(String jsonString)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            return new KeyStruct(
                    jsonObject.getInt("ID"),
                    jsonObject.getInt("type"),
                    jsonObject.getString("name"),
                    jsonObject.getString("parameter")
                    );
        }
        catch (JSONException e)
        {
            Log.d("Errors", "Error while resolving json in key struct " + e.getMessage());
            return new KeyStruct();
        }
    }
}
