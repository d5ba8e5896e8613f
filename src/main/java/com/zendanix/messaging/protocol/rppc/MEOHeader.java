package com.zendanix.messaging.protocol.rppc;

import com.zendanix.messaging.util.MOMUtils;
import com.zendanix.messaging.util.SabreUtils;

import java.nio.ByteBuffer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Class MEO Header. This class represents the MEO header, 8 bytes long
 * plus any attached data.
 * 
 */
public class MEOHeader {

    private static Logger logger = Logger.getLogger(MEOHeader.class.getName());
    public static final String HEADER_NAME = "MEO";

    /** Byte string "MEO" in EBCDIC encoding. */
    private byte[] id = new byte[3];

    /** Byte idnum. */
    private byte idnum;

    /** Short version. */
    private short version;

    /** Header length. */
    private short headerLength;

    private byte[] data;

    /**
     * Instantiates a new MEOHeader() object.
     */
    public MEOHeader() {
        this.id = SabreUtils.convertStringToEbcdicBytes("MEO", "ISO-8859-1");
        this.idnum = 4;
        this.version = 1;
        this.headerLength = 8;
    }

    /**
     * Builds the header in binary.
     * 
     * @return the MEO header in binary
     */
    public ByteBuffer toBinary() {

        // The buffer size comes from headerLength, which must cover the 8 fixed bytes plus data.
        // The buffer is returned unflipped, with its position at the end.
        ByteBuffer byteBuffer = ByteBuffer.allocate(this.headerLength);
        byteBuffer.put(this.id);
        byteBuffer.put(this.idnum);
        byteBuffer.putShort(this.version);
        byteBuffer.putShort(this.headerLength);
        if (data != null) {
            byteBuffer.put(data);
        }

        return byteBuffer;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Null byte array");
        }

        // Padding keeps the full header a multiple of 4. Example: headerLength 8 with 10 data
        // bytes gives 18, so 2 stuff bytes are added. Data becomes 12 bytes and headerLength 20.
        int length = headerLength + data.length;
        ByteBuffer buf = ByteBuffer.allocate(data.length + (length % 4 == 0 ? 0 : 4 - length % 4));
        buf.put(data);
        if (length % 4 != 0) {
            buf.put(MOMUtils.stuffBytes(4 - length % 4));
        }

        this.data = buf.array();
        // headerLength accumulates across calls, while data holds only the latest padded array.
        this.headerLength += this.data.length;
    }

    /**
     * Gets the header length.
     * 
     * @return the headerLength
     */
    public short getHeaderLength() {
        return headerLength;
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */

    byte[] getId() {
        return id;
    }

    /**
     * Gets the idnum.
     * 
     * @return the idnum
     */
    public byte getIdnum() {
        return idnum;
    }

    /**
     * Sets the idnum.
     * 
     * @param idnum the idnum
     */
    public void setIdnum(byte idnum) {
        this.idnum = idnum;
    }

    /**
     * Gets the version.
     * 
     * @return the version
     */
    public short getVersion() {
        return version;
    }

    /**
     * Sets the version.
     * 
     * @param version the version
     */
    public void setVersion(short version) {
        this.version = version;
    }

    /**
     * Parses bytes and returns the corresponding MEO header
     * 
     * @param bytes the header data in bytes
     * 
     * @return the MEO Header
     * 
     * @throws RPPCException the rPPC exception
     */
    public static MEOHeader parse(byte[] bytes) throws RPPCException {

        MEOHeader rphOutput = new MEOHeader();
        // A null array throws NullPointerException here, before the try, so it is not wrapped in
        // RPPCException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        // Fewer than 8 bytes throws BufferUnderflowException, which is rethrown as RPPCException.
        try {
            buf.get(rphOutput.id);
            rphOutput.idnum = buf.get();
            rphOutput.version = buf.getShort();
            rphOutput.headerLength = buf.getShort();
            // Bytes beyond the first 8 are copied unpadded into data, whatever the parsed
            // headerLength says.
            if (bytes.length > 8) {
                rphOutput.data = new byte[bytes.length - 8];
                buf.get(rphOutput.data);
            }
        }
        catch (Exception e) {

            logger.log(Level.INFO, "Unable to parse header", e);
            throw new RPPCException(e);
        }

        return rphOutput;
    }
}
