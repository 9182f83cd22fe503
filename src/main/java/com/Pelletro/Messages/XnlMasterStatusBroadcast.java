/*
 * Status broadcast message. The byte-array constructor builds a protocol Version from two
 * big-endian 16-bit words, and the no-argument form uses a default Version. The version number,
 * master logical id and data-sent flag are plain properties that neither constructor fills.
 */
package com.Pelletro.Messages;

import com.motorola.ConverterBinaryBE;
import com.motorola.Version;

public class XnlMasterStatusBroadcast extends XnlMessage {

    private int _xnlVersion;
    public int GetXnlVersion() { return this._xnlVersion; }
    public void SetXnlVersion(int value) { this._xnlVersion = value; }

    private short _masterLogicalId;
    public short GetMasterLogicalId() { return this._masterLogicalId; }
    public void SetMasterLogicalId(short value) { this._masterLogicalId = value; }

    private boolean _isDataMsgSent;
    public boolean GetIsDataMsgSent() { return this._isDataMsgSent; }
    public void SetIsDataMsgSent(boolean value) { this._isDataMsgSent = value; }

    /**
     * Package-private with no accessor; both constructors set it.
     */
    Version m_protocolVersion;

    public XnlMasterStatusBroadcast(byte[] data){
        super(data);
        m_protocolVersion= new Version();

        // Minor precedes major in the array: minor sits at bytes 14 and 15, major at 16 and 17, so
        // data needs at least 18 bytes. Version's constructor takes them major first.
        short minorVersion = ConverterBinaryBE.ReadInt16(data, 14);
        short majorVersion = ConverterBinaryBE.ReadInt16(data, 16);
        m_protocolVersion = new Version(majorVersion, minorVersion);
    }

    public XnlMasterStatusBroadcast() {
        super();
        m_protocolVersion = new Version();
    }

}
