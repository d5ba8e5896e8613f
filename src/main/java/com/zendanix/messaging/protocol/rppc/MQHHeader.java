package com.zendanix.messaging.protocol.rppc;

import com.zendanix.messaging.util.MOMUtils;
import com.zendanix.messaging.util.SabreUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Class MQH Header. This class represents the 44-byte MQH header.
 */
public class MQHHeader {

    private static Logger logger = Logger.getLogger(MQHHeader.class.getName());
    public static final String HEADER_NAME = "MQH";
    /**
     * Fixed wire size. toBinary always allocates this many bytes, whatever headerLength holds.
     */
    public static final int BASE_HEADER_LENGTH = 44;

    /** The id. Used to identify the message header - Byte string "MQH" in EBCDIC encoding. */
    private byte[] id = new byte[3];

    /** The Byte idnum. Used to identify the header type. */
    private byte idnum;

    /** The version. */
    private short version;

    /**
     * The header length. The default value is 44.
     */
    private short headerLength;

    /**
     * The header size. Used to define the length of the MOM internal infrastructure header.
     * 
     */
    private int headerSize;

    /** The message size. Used to define the size of the MOM external message. */
    private int messageSize;

    /** The mQR Type. The allowed values are 1 for Request and 2 for reply. */
    private byte[] mqrType = new byte[4];

    /**
     * The time field. Zeroed by default.
     */
    private byte[] time = new byte[4];

    /**
     * The flag field. Zeroed by default.
     */
    private byte[] flag = new byte[4];

    /** The lniata value used for MOM Transaction tracking. */
    private byte[] lniata = new byte[3];

    /** The lniatacpuid value used for MOM Transaction tracking. */
    private byte lniataCpuId;

    /** The open platform.(REQUEST) Used to specify the Client Platform. */
    private byte[] openPlatform = new byte[4];

    /** The application.(REQUEST) Used to specify the Client Application . */
    private byte[] application = new byte[4];

    /** The tpf platform.(RESPONSE) Used to specify the TPF platform . */
    private byte[] tpfPlatform = new byte[3];

    /** The tpf cpu id.(RESPONSE) Used to specify the TPF mainframe . */
    private byte tpfCpuId;

    /**
     * Instantiates a new MQHHeader() object
     * 
     * @param msgType the message type (REQUEST or REPLY)
     */
    public MQHHeader(RPPCConstants.RPPCMessageType msgType) {

        this.id = SabreUtils.convertStringToEbcdicBytes("MQH", "ISO-8859-1");
        this.idnum = 3;
        this.version = 1;
        this.headerLength = BASE_HEADER_LENGTH;
        // Goes through the enum overload, so msgType must not be null. A switch on a null enum
        // throws NullPointerException.
        setMqrType(msgType);

        // Zeroed by default
        Arrays.fill(time, (byte) 0);
        Arrays.fill(flag, (byte) 0);
        Arrays.fill(lniata, (byte) 0);

        this.lniataCpuId = SabreUtils.convertStringToEbcdicBytes(" ", "ISO-8859-1")[0];

        // User configured values hardcoded for now
        this.openPlatform = SabreUtils.convertStringToEbcdicBytes("    ", "ISO-8859-1");
        this.application = SabreUtils.convertStringToEbcdicBytes("MOM ", "ISO-8859-1");
        this.tpfPlatform = SabreUtils.convertStringToEbcdicBytes("   ", "ISO-8859-1");
        this.tpfCpuId = SabreUtils.convertStringToEbcdicBytes(" ", "ISO-8859-1")[0];
    }

    /**
     * Used only by parse. It leaves every array at its declared length, so parse reads exactly 44
     * bytes.
     */
    private MQHHeader() {}

    /**
     * Builds the header in binary.
     * 
     * @return the mQH header in binary
     */
    public ByteBuffer toBinary() {

        // Field widths add up to 44: 3+1+2+2+4+4+4+4+4+3+1+4+4+3+1, with version and headerLength
        // taking two bytes each. An array of another length, set through a byte[] setter, either
        // overflows the buffer or leaves trailing zeros.
        ByteBuffer byteMQHeader = ByteBuffer.allocate(BASE_HEADER_LENGTH);

        byteMQHeader.put(id);
        byteMQHeader.put(idnum);
        byteMQHeader.put(MOMUtils.getBytes2(version));
        // headerLength is written as stored and does not change the buffer size.
        byteMQHeader.put(MOMUtils.getBytes2(headerLength));
        byteMQHeader.putInt(headerSize);
        byteMQHeader.putInt(messageSize);
        byteMQHeader.put(mqrType);
        byteMQHeader.put(time);
        byteMQHeader.put(flag);
        byteMQHeader.put(lniata);
        byteMQHeader.put(lniataCpuId);
        byteMQHeader.put(openPlatform);
        byteMQHeader.put(application);
        byteMQHeader.put(tpfPlatform);
        byteMQHeader.put(tpfCpuId);

        // Not flipped. The position is left at 44, so callers must flip the buffer or use array().
        return byteMQHeader;
    }

    /**
     * Parses the mQHeader.
     * 
     * @param mqHeader the mQHeader
     * 
     * @return the mQH header object
     * @throws RPPCException if the bytes cannot be parsed
     */
    public static MQHHeader parse(byte[] mqHeader) throws RPPCException {

        MQHHeader mqh = null;
        // A null array fails here, outside the try, as NullPointerException rather than
        // RPPCException.
        ByteBuffer buf = ByteBuffer.wrap(mqHeader);

        // Fewer than 44 bytes throws BufferUnderflowException, wrapped in RPPCException. Bytes
        // after the 44th are ignored.
        try {
            mqh = new MQHHeader();
            buf.get(mqh.id);
            mqh.idnum = buf.get();
            mqh.version = buf.getShort();
            mqh.headerLength = buf.getShort();
            mqh.headerSize = buf.getInt();
            mqh.messageSize = buf.getInt();
            buf.get(mqh.mqrType);
            buf.get(mqh.time);
            buf.get(mqh.flag);
            buf.get(mqh.lniata);
            mqh.lniataCpuId = buf.get();
            buf.get(mqh.openPlatform);
            buf.get(mqh.application);
            buf.get(mqh.tpfPlatform);
            mqh.tpfCpuId = buf.get();
        }
        catch (Exception e) {

            logger.log(Level.INFO, "Parse failed ", e);
            throw new RPPCException(e);
        }
        return mqh;
    }

    /**
     * Gets the application.
     * 
     * @return the application
     */
    public byte[] getApplication() {
        return application;
    }

    /**
     * Sets the application.
     * 
     * @param application the application
     */
    public void setApplication(byte[] application) {
        // No length check. toBinary expects exactly 4 bytes here.
        this.application = application;
    }

    /**
     * Gets the flag.
     * 
     * @return the flag
     */
    public byte[] getFlag() {
        return flag;
    }

    /**
     * Sets the flag.
     * 
     * @param flag the flag
     */
    public void setFlag(byte[] flag) {
        // No length check. toBinary expects exactly 4 bytes here.
        this.flag = flag;
    }

    /**
     * Gets the lniata.
     * 
     * @return the lniata
     */
    public byte[] getLniata() {
        return lniata;
    }

    /**
     * Sets the lniata.
     * 
     * @param lniata the lniata
     */
    public void setLniata(byte[] lniata) {
        // No length check. toBinary expects exactly 3 bytes here.
        this.lniata = lniata;
    }

    /**
     * Gets the lniata cpu id.
     * 
     * @return the lniataCpuId
     */
    public byte getLniataCpuId() {
        return lniataCpuId;
    }

    /**
     * Sets the lniata cpu id.
     * 
     * @param lniataCpuId the lniataCpuId
     */
    public void setLniataCpuId(byte lniataCpuId) {
        this.lniataCpuId = lniataCpuId;
    }

    /**
     * Gets the MQR type.
     * 
     * @return the mqrType
     */
    public byte[] getMqrType() {
        return mqrType;
    }

    /**
     * Sets the MQR type.
     * 
     * @param mqrType the mqrType
     */
    public void setMqrType(byte[] mqrType) {
        // No length check. toBinary expects exactly 4 bytes here.
        this.mqrType = mqrType;
    }

    public void setMqrType(RPPCConstants.RPPCMessageType mqrType) {

        switch (mqrType) {
            case REQUEST:
                this.mqrType = MOMUtils.getBytes(0x0001);
                break;
            case REPLY:
                this.mqrType = MOMUtils.getBytes(0x0002);
                break;
            // Any other constant is sent as REQUEST (1).
            default: // Defaulting to REQUEST
                this.mqrType = MOMUtils.getBytes(0x0001);
        }

    }

    /**
     * Gets the open platform.
     * 
     * @return the openPlatform
     */
    public byte[] getOpenPlatform() {
        return openPlatform;
    }

    /**
     * Sets the open platform.
     * 
     * @param openPlatform the openPlatform
     */
    public void setOpenPlatform(byte[] openPlatform) {
        // No length check, unlike the String overload. toBinary expects exactly 4 bytes.
        this.openPlatform = openPlatform;
    }

    /**
     * Gets the time size.
     * 
     * @return the timeSize
     */
    public byte[] getTimeSize() {
        return time;
    }

    /**
     * Sets the time size.
     * 
     * @param timeSize the timeSize
     */
    public void setTimeSize(byte[] timeSize) {
        this.time = timeSize;
    }

    /**
     * Gets the tpf cpu id.
     * 
     * @return the tpfCpuId
     */
    public byte getTpfCpuId() {
        return tpfCpuId;
    }

    /**
     * Sets the tpf cpu id.
     * 
     * @param tpfCpuId the tpfCpuId
     */
    public void setTpfCpuId(byte tpfCpuId) {
        this.tpfCpuId = tpfCpuId;
    }

    /**
     * Gets the TPF platform.
     * 
     * @return the tpfPlatform
     */
    public byte[] getTpfPlatform() {
        return tpfPlatform;
    }

    /**
     * Sets the TPF platform.
     * 
     * @param tpfPlatform the tpfPlatform
     */
    public void setTpfPlatform(byte[] tpfPlatform) {
        // No length check, unlike setTPFPlatform. toBinary expects exactly 3 bytes.
        this.tpfPlatform = tpfPlatform;
    }


    /**
     * Gets the header size.
     * 
     * @return the headerSize
     */
    public int getHeaderSize() {
        return headerSize;
    }

    /**
     * Sets the header size.
     * 
     * @param headerSize the headerSize
     */
    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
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
     * Sets the id.
     * 
     * @param id the id
     */
    public void setId(byte[] id) {
        // No length check. toBinary expects exactly 3 bytes here.
        this.id = id;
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
     * Gets the message size.
     * 
     * @return the messageSize
     */
    public int getMessageSize() {
        return messageSize;
    }

    /**
     * Sets the message size.
     * 
     * @param messageSize the messageSize
     */
    public void setMessageSize(int messageSize) {
        this.messageSize = messageSize;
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
     * Stored and sent as given. toBinary still writes 44 bytes.
     */
    public void setHeaderLength(short headerLength) {
        this.headerLength = headerLength;
    }

    public short getHeaderLength() {
        return headerLength;
    }

    public void setOpenPlatform(String platform) throws RPPCException {
        // Length is counted in characters. Null or more than 4 characters is rejected with
        // RPPCException, unlike the byte[] overload, which takes any array.
        if (platform == null || platform.length() > 4) {
            throw new RPPCException("Max length for Open Platform is 4 bytes.");
        }
        // Shorter values go through validateAndStuffBytes with width 4 and fill byte 0 before
        // conversion.
        platform = MOMUtils.validateAndStuffBytes(platform, 4, (byte) 0);
        this.openPlatform = SabreUtils.convertStringToEbcdicBytes(platform, "ISO-8859-1");
    }

    public void setApplication(String app) throws RPPCException {
        // Same rule as setOpenPlatform: null or more than 4 characters is rejected.
        if (app == null || app.length() > 4) {
            throw new RPPCException("Max length for application is 4 bytes.");
        }
        app = MOMUtils.validateAndStuffBytes(app, 4, (byte) 0);
        this.application = SabreUtils.convertStringToEbcdicBytes(app, "ISO-8859-1");
    }

    public void setTPFPlatform(String platform) throws RPPCException {
        // Same rule as setOpenPlatform, with a limit of 3 characters.
        if (platform == null || platform.length() > 3) {
            throw new RPPCException("Max length for TPF Platform is 3 bytes.");
        }
        platform = MOMUtils.validateAndStuffBytes(platform, 3, (byte) 0);
        this.tpfPlatform = SabreUtils.convertStringToEbcdicBytes(platform, "ISO-8859-1");
    }
}
