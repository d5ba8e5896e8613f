package com.zendanix.messaging.protocol.rppc;

import com.zendanix.messaging.util.MOMUtils;
import com.zendanix.messaging.util.SabreUtils;

import java.nio.ByteBuffer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Class CTO Header. This class represents the CTO header, 8 bytes long
 * plus any attached data.
 * 
 */
public class CTOHeader {

    private static Logger logger = Logger.getLogger(CTOHeader.class.getName());
    public static final String HEADER_NAME = "CTO";

    /** Byte string "CTO" in EBCDIC encoding. */
    private byte[] id = new byte[3];

    /** Byte idnum. */
    private byte idnum;

    /** Short version. */
    private short version;

    /** Header length. */
    private short headerLength;

    private byte[] data;

    /**
     * Instantiates a new CTOHeader() object.
     * 
     */
    public CTOHeader() {

        this.id = SabreUtils.convertStringToEbcdicBytes("CTO", "ISO-8859-1");
        this.idnum = 5;
        this.version = 1;
        this.headerLength = 8;
    }

    /**
     * Builds the header in binary.
     * 
     * @return the CTO header in binary
     */
    public ByteBuffer toBinary() {

        // Allocates exactly headerLength bytes, so headerLength must equal 8 plus the data length.
        // setData adds the padded data length to it. The returned buffer is left positioned at its
        // end, so callers must flip it or use array().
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

    /**
     * Parses the rppc.
     * 
     * @param rppc the header bytes
     * 
     * @return the cTO header
     * 
     * @throws RPPCException the RPPC exception
     */
    public static CTOHeader parse(byte[] rppc) throws RPPCException {

        CTOHeader rphOutput = new CTOHeader();
        // A null array fails here, outside the try, as NullPointerException rather than
        // RPPCException.
        ByteBuffer buf = ByteBuffer.wrap(rppc);

        // Input shorter than 8 bytes throws BufferUnderflowException, which is wrapped in
        // RPPCException.
        try {
            buf.get(rphOutput.id);
            rphOutput.idnum = buf.get();
            rphOutput.version = buf.getShort();
            rphOutput.headerLength = buf.getShort();
            // Everything after the first 8 bytes becomes data as is. It is not padded and does not
            // depend on the parsed headerLength.
            if (rppc.length > 8) {
                rphOutput.data = new byte[rppc.length - 8];
                buf.get(rphOutput.data);
            }
        }
        catch (Exception e) {

            logger.log(Level.INFO, "Unable to parse header", e);
            throw new RPPCException(e);
        }

        return rphOutput;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Null byte array");
        }

        int length = headerLength + data.length;
        // Pads so the whole header stays a multiple of 4 bytes. Example: headerLength 8 with 5
        // data bytes gives 13, so 3 stuff bytes are added. Data becomes 8 bytes and headerLength
        // 16.
        ByteBuffer buf = ByteBuffer.allocate(data.length + (length % 4 == 0 ? 0 : 4 - length % 4));
        buf.put(data);
        if (length % 4 != 0) {
            buf.put(MOMUtils.stuffBytes(4 - length % 4));
        }

        this.data = buf.array();
        // Adds to headerLength rather than resetting it. Each call grows it by the padded length,
        // while data is replaced.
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

    public byte[] getId() {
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

}
