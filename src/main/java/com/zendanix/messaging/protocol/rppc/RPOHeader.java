package com.zendanix.messaging.protocol.rppc;

import com.zendanix.messaging.util.MOMUtils;
import com.zendanix.messaging.util.SabreUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Contains the setters and getters for each field in the RPO header. Also has methods to convert the Rpo header
 * into binary and to parse the bytes back into members of the RPOHeader object.
 */
public class RPOHeader {

  public static Logger logger = Logger.getLogger(RPOHeader.class.getName());
  public static final String HEADER_NAME = "RPO";
  /**
   * Sum of the fixed field widths written by toBinary and read by parse:
   * 3+1+2+2+1+1+1+1+1+1+2+8+4+4+8+3+1+4+2+1+1+4+8+2+2+2+4+1+3+4+6+4 = 92. Adding or resizing a
   * field means changing this value too.
   */
  public static final int BASE_HEADER_LENGTH = 92;
  
  /**
   * The array sizes here fix the width of each field in the binary layout, and parse fills these
   * arrays in place, so they must keep these lengths.
   */
  private byte[] id = new byte[3];
  private byte idnum;
  private short version;
  private short headerLength;
  private byte rpchVersion;
  private byte retryCnt;
  private byte msgType;
  private byte options;
  private byte priErrorCode;
  private byte secErrorCode;
  private short timeout;
  private byte[] extendedRegistrationId = new byte[8];
  private byte[] clientHostName = new byte[4];
  private byte[] serverHostName = new byte[4];
  private byte[] applicationId = new byte[8];
  private byte[] lniata = new byte[3];
  private byte lniataCpuId;
  private int fragSum;
  private short fragCount;
  private byte network;
  private byte conversationState;
  private byte[] subSystemDestination = new byte[4];
  private byte[] billingScanToken = new byte[8];
  private byte[] taxiRoute = new byte[2];
  private short stationCode;
  private short branchCode;
  private byte[] cityCode = new byte[4];
  private byte multiHostUserId;
  private byte[] carrierCode = new byte[3];
  private byte[] spareArea = new byte[4];
  private byte[] protAreaFiller = new byte[6];
  private byte[] subSystemUser = new byte[4];

  /**
   * Constructs an empty RPO Header object with the appropriate message type. All the members are initialized with 
   * default values
   * 
   * @param  msgType message type to be set
   * 
   */  
  public RPOHeader(RPPCConstants.RPPCMessageType msgType) {
    this.id = SabreUtils.convertStringToEbcdicBytes(HEADER_NAME, RPPCConstants.ENCODING);
    idnum = 1;
    version = 1;
    // Starting at the base length makes toBinary allocate exactly the bytes it writes.
    headerLength = (short) BASE_HEADER_LENGTH;
    rpchVersion = 1;
    retryCnt = 0;
    setMsgType(msgType);
    options = 0;
    priErrorCode = 0;
    secErrorCode = 0;
    timeout = 16;
    Arrays.fill(extendedRegistrationId, (byte)0);
    clientHostName = SabreUtils.convertStringToEbcdicBytes(RPPCConstants.CLIENT_HOST_NAME, RPPCConstants.ENCODING);
    serverHostName = SabreUtils.convertStringToEbcdicBytes(RPPCConstants.SERVER_HOST_NAME, RPPCConstants.ENCODING);
    Arrays.fill(lniata, (byte)0);
    // Only the first encoded byte is kept, because the CPU id field is one byte wide.
    lniataCpuId = SabreUtils.convertStringToEbcdicBytes(RPPCConstants.CPU_ID, RPPCConstants.ENCODING)[0];
    // Fragment fields start at zero, the same state clearFragmentField restores.
    setFragCount((short)0);
    setFragSum(0);
    network = 0;
    conversationState = 0;
    Arrays.fill(subSystemDestination, (byte)0);
    Arrays.fill(billingScanToken, (byte)0);
    Arrays.fill(taxiRoute, (byte)0);
    stationCode = 0;
    branchCode = 0;
    Arrays.fill(cityCode, (byte)0);
    multiHostUserId = 0;
    Arrays.fill(carrierCode, (byte)0);
    Arrays.fill(spareArea, (byte)0);
    Arrays.fill(protAreaFiller, (byte)0);
    Arrays.fill(subSystemUser, (byte)0);
  }

  /**
   * Hide the construction of a default RPOHeader.
   */
  private RPOHeader() {
  }

  /**
   * This is a static factory method to parse a byte[] and return a corresponding RPO header.
   *	 
   * @param	rppc	header in byte[] format
   */
  public static RPOHeader parse(byte[] rppc) throws RPPCException {
    // The private constructor leaves every array at its declared size, so each bulk get below
    // reads exactly that many bytes.
    RPOHeader rphOutput = new RPOHeader();
    // ByteBuffer reads big-endian by default, the same order putShort and putInt use in toBinary.
    // Exactly 92 bytes are consumed: the parsed headerLength does not change how much is read, and
    // bytes after the 92nd are ignored.
    ByteBuffer buf = ByteBuffer.wrap(rppc);
    try {
      buf.get(rphOutput.id);
      rphOutput.idnum = buf.get();
      rphOutput.version = buf.getShort();
      rphOutput.headerLength = buf.getShort();
      rphOutput.rpchVersion = buf.get();
      rphOutput.retryCnt = buf.get();
      rphOutput.msgType = buf.get();
      rphOutput.options = buf.get();
      rphOutput.priErrorCode = buf.get();
      rphOutput.secErrorCode = buf.get();
      rphOutput.timeout = buf.getShort();
      buf.get(rphOutput.extendedRegistrationId);
      buf.get(rphOutput.clientHostName);
      buf.get(rphOutput.serverHostName);
      buf.get(rphOutput.applicationId);
      buf.get(rphOutput.lniata);
      rphOutput.lniataCpuId = buf.get();
      rphOutput.fragSum = buf.getInt();
      rphOutput.fragCount = buf.getShort();
      rphOutput.network = buf.get();
      rphOutput.conversationState = buf.get();
      buf.get(rphOutput.subSystemDestination);
      buf.get(rphOutput.billingScanToken);
      buf.get(rphOutput.taxiRoute);
      rphOutput.stationCode = buf.getShort();
      rphOutput.branchCode = buf.getShort();
      buf.get(rphOutput.cityCode);
      rphOutput.multiHostUserId = buf.get();
      buf.get(rphOutput.carrierCode);
      buf.get(rphOutput.spareArea);
      buf.get(rphOutput.protAreaFiller);
      buf.get(rphOutput.subSystemUser);
    } catch (Exception e) {
      // Input shorter than 92 bytes underflows the buffer; that failure, like any other runtime
      // failure while reading, surfaces as an RPPCException carrying the original cause.
      throw new RPPCException("Invalid RPO header", e);
    }
    return rphOutput;
  }

  /**
   * Converts each of the values(class members) in the rpo header in byte[] format 
   * and adds it to the bytebuffer.
   * The version and headerLength are converted into bytes using the method getBytes2.
   * 
   * @return ByteBuffer Returns each member of the rpo header in byte[] format added to a bytebuffer
   */
  public ByteBuffer toBinary() {
    // The buffer is sized from headerLength, not from the fields. Below 92 the puts overflow and
    // throw BufferOverflowException; above 92 the extra trailing bytes stay zero. The buffer is
    // returned unflipped with its position after the last field, so a caller must flip it or use
    // array() to get the bytes.
    ByteBuffer byteRPPCHeader = ByteBuffer.allocate(headerLength);
    byteRPPCHeader.put(id);
    byteRPPCHeader.put(idnum);
    // getBytes for version and headerLength as they are short
    // that need a 2 byte representation in binary
    byteRPPCHeader.put(MOMUtils.getBytes2(version));
    byteRPPCHeader.put(MOMUtils.getBytes2(headerLength));

    byteRPPCHeader.put(rpchVersion);
    byteRPPCHeader.put(retryCnt);
    byteRPPCHeader.put(msgType);
    byteRPPCHeader.put(options);
    byteRPPCHeader.put(priErrorCode);
    byteRPPCHeader.put(secErrorCode);
    byteRPPCHeader.putShort(timeout);
    // Array fields are written at whatever length they currently have, so an array of the wrong
    // size passed to a byte[] setter shifts every later field.
    byteRPPCHeader.put(extendedRegistrationId);
    byteRPPCHeader.put(clientHostName);
    byteRPPCHeader.put(serverHostName);
    byteRPPCHeader.put(applicationId);
    byteRPPCHeader.put(lniata);
    byteRPPCHeader.put(lniataCpuId);
    byteRPPCHeader.putInt(fragSum);
    byteRPPCHeader.putShort(fragCount);
    byteRPPCHeader.put(network);
    byteRPPCHeader.put(conversationState);
    byteRPPCHeader.put(subSystemDestination);
    byteRPPCHeader.put(billingScanToken);
    byteRPPCHeader.put(taxiRoute);
    byteRPPCHeader.putShort(stationCode);
    byteRPPCHeader.putShort(branchCode);
    byteRPPCHeader.put(cityCode);
    byteRPPCHeader.put(multiHostUserId);
    byteRPPCHeader.put(carrierCode);
    byteRPPCHeader.put(spareArea);
    byteRPPCHeader.put(protAreaFiller);
    byteRPPCHeader.put(subSystemUser);
    return byteRPPCHeader;
  }

  /**
   * Array getters return the stored array itself, so changing its contents changes what toBinary
   * writes.
   */
  public byte[] getApplicationId() {
    return applicationId;
  }

  public byte getConversationState() {
    return conversationState;
  }

  public void setConversationState(byte conversationState) {
    this.conversationState = conversationState;
  }

  public byte[] getExtendedRegistrationId() {
    return extendedRegistrationId;
  }

  /**
   * Stored as given with no length check; it must be 8 bytes to keep the layout.
   */
  public void setExtendedRegistrationId(byte[] extReg) {
    this.extendedRegistrationId = extReg;
  }

  /**
   * Returns both fragment fields to their constructor values together.
   */
  public void clearFragmentField() {
    this.fragCount = 0;
    this.fragSum = 0;
  }

  public short getFragCount() {
    return fragCount;
  }

  public void setFragCount(short fragCount) {
    this.fragCount = fragCount;
  }

  public int getFragSum() {
    return fragSum;
  }

  public void setFragSum(int fragSum) {
    this.fragSum = fragSum;
  }

  public byte[] getLniata() {
    return lniata;
  }

  /**
   * Stored as given with no length check; it must be 3 bytes to keep the layout.
   */
  public void setLniata(byte[] lniata) {
    this.lniata = lniata;
  }

  public byte getLniataCpu() {
    return lniataCpuId;
  }

  /**
   * Writes the same field as setLniataCpuId.
   */
  public void setLniataCpu(byte lniataCpu) {
    this.lniataCpuId = lniataCpu;
  }

  public byte getMsgType() {
    return msgType;
  }

  public void setMsgType(byte msgType) {
    this.msgType = msgType;
  }

  /**
   * Each message type maps to its own single bit. 0x80 is outside the signed byte range, so it is
   * stored as -128.
   */
  public void setMsgType(RPPCConstants.RPPCMessageType mType) {
    switch (mType) {
      case REQUEST:
        msgType = (byte)0x80;
        break;
      case REPLY:
        msgType = (byte)0x40;
        break;
      case ERROR:
        msgType = 0x10;
        break;
      case SEND:
        msgType = (byte)0x20;
        break;
      case CONTROL:
        msgType = 0x08;
        break;
      case ASYNC_TIMEOUT:
        msgType = 0x04;
        break;
      case ACK:
        msgType = 0x02;
        break;
      default:
        // Reached only by an enum constant not listed above; it maps to the REQUEST bit.
        msgType = (byte)0x80;
    }
  }

  public byte getNetwork() {
    return network;
  }

  public void setNetwork(byte network) {
    this.network = network;
  }

  public byte getOptions() {
    return options;
  }

  public void setOptions(byte options) {
    this.options = options;
  }

  public byte getPrimaryErrorCode() {
    return priErrorCode;
  }

  public void setPrimaryErrorCode(byte priErrorCode) {
    this.priErrorCode = priErrorCode;
  }

  public byte[] getProtAreaFiller() {
    return protAreaFiller;
  }

  public void setProtAreaFiller(byte[] protAreaFiller) {
    this.protAreaFiller = protAreaFiller;
  }

  public void setSubSystemUser(byte[] subSysUser) {
    this.subSystemUser = subSysUser;
  }

  public byte getRetryCnt() {
    return retryCnt;
  }

  public void setRetryCnt(byte retryCnt) {
    this.retryCnt = retryCnt;
  }

  public byte[] getBillingScanToken() {
    return billingScanToken;
  }

  public byte getSecondaryErrorCode() {
    return secErrorCode;
  }

  public void setSecondaryErrorCode(byte secErrorCode) {
    this.secErrorCode = secErrorCode;
  }

  public byte[] getSubSystemDestination() {
    return subSystemDestination;
  }

  public void setSubSystemDestination(byte[] subSystemDestination) {
    this.subSystemDestination = subSystemDestination;
  }

  public byte[] getServerHostName() {
    return serverHostName;
  }

  public void setServerHostName(byte[] svho) {
    serverHostName = svho;
  }

  public byte[] getTaxiRoute() {
    return taxiRoute;
  }

  public void setTaxiRoute(byte[] taxiRoute) {
    this.taxiRoute = taxiRoute;
  }

  public short getTimeout() {
    return timeout;
  }

  public void setTimeout(short timeout) {
    this.timeout = timeout;
  }


  public short getVersion() {
    return version;
  }

  public void setVersion(short version) {
    this.version = version;
  }

  public short getHeaderLength() {
    return headerLength;
  }

  /**
   * This value sizes the buffer in toBinary, so anything below 92 makes toBinary throw.
   */
  public void setHeaderLength(short headerLength) {
    this.headerLength = headerLength;
  }

  public byte[] getId() {
    return id;
  }

  public void setId(byte[] id) {
    this.id = id;
  }

  public byte getIdnum() {
    return idnum;
  }

  public void setIdnum(byte idnum) {
    this.idnum = idnum;
  }

  public byte getRpchVersion() {
    return rpchVersion;
  }

  public void setRpchVersion(byte rpchVersion) {
    this.rpchVersion = rpchVersion;
  }

  public byte[] getClientHostName() {
    return clientHostName;
  }

  public void setClientHostName(byte[] clientHostName) {
    this.clientHostName = clientHostName;
  }

  public short getBranchCode() {
    return branchCode;
  }

  public void setBranchCode(short branchCode) throws RPPCException {
    this.branchCode = branchCode;
  }


  public byte[] getCarrierCode() {
    return carrierCode;
  }

  public void setCarrierCode(byte[] carrierCode) throws RPPCException {
    // Unlike the String overload, the array must be exactly 3 bytes; the reference is stored, not
    // copied.
    if (carrierCode == null || carrierCode.length != 3) {
      throw new RPPCException("Invalid Carrier code. Expected 3 bytes");
    }
    this.carrierCode = carrierCode;
  }

  public byte[] getCityCode() {
    return cityCode;
  }

  public void setCityCode(byte[] cityCode) throws RPPCException {
    // Unlike the String overload, the array must be exactly 4 bytes; the reference is stored, not
    // copied.
    if (cityCode == null || cityCode.length != 4) {
      throw new RPPCException("Invalid city code.Expected 4 bytes");
    }
    this.cityCode = cityCode;
  }

  public void setStationCode(short stationCode) {
    this.stationCode = stationCode;
  }

  public byte getLniataCpuId() {
    return lniataCpuId;
  }

  public void setLniataCpuId(byte lniataCpuId) {
    this.lniataCpuId = lniataCpuId;
  }

  public byte getMultiHostUserId() {
    return multiHostUserId;
  }

  public void setMultiHostUserId(byte multiHostUserId) {
    this.multiHostUserId = multiHostUserId;
  }

  public byte[] getSpareArea() {
    return spareArea;
  }

  public void setSpareArea(byte[] spareArea) {
    this.spareArea = spareArea;

  }

  public short getStationCode() {
    return stationCode;
  }

  public byte[] getSubSystemUser() {
    return subSystemUser;
  }

  /**
   * Sets the value of extendedRegistrationId to the passed in value.
   * If the passed in String is more than 8 characters, it throws an exception.
   * If the passed in String is less than 8 characters, it is stuffed with 0's(null) until it reaches 8 characters.
   * Passed in value is converted to bytecode using the ISO-8859-1 encoding.
   * 	 
   * @param	regId	extendedRegistrationId in String form
   * @throws RPPCException
   */
  public void setExtendedRegistrationId(String regId) throws RPPCException {
    // Length is checked in characters before padding. Null is rejected; an empty string is padded
    // to the full width.
    if (regId == null || regId.length() > 8) {
      throw new RPPCException("Max length for ExtendedRegistrationId is 8 bytes.");
    }
    // Padded with zero bytes, unlike the host name and application fields, which are padded with
    // spaces.
    regId = MOMUtils.validateAndStuffBytes(regId, 8, (byte)0);
    extendedRegistrationId = SabreUtils.convertStringToEbcdicBytes(regId, RPPCConstants.ENCODING);
  }

  /**
   * Sets the value of clientHostName to the passed in value.
   * If the passed in String is more than 4 characters, it throws an exception.
   * If the passed in String is less than 4 characters, it is stuffed with spaces until it reaches 4 characters.
   * Passed in value is converted to bytecode using the ISO-8859-1 encoding.
   * 	 
   * @param	clientHostName	clientHostName in String form
   * @throws RPPCException
   */

  public void setClientHostName(String clientHostName) throws RPPCException {
    if (clientHostName == null || clientHostName.length() > 4) {
      throw new RPPCException("Max length for client host name is 4 bytes.");
    }
    // Space padding to the 4-byte field width.
    clientHostName = MOMUtils.validateAndStuffBytes(clientHostName, 4, (byte)' ');
    this.clientHostName = SabreUtils.convertStringToEbcdicBytes(clientHostName, RPPCConstants.ENCODING);
  }

  /**
   * Sets the value of serverHostName to the passed in value.
   * If the passed in String is more than 4 characters, it throws an exception.
   * If the passed in String is less than 4 characters, it is stuffed with spaces until it reaches 4 characters.
   * Passed in value is converted to bytecode using the ISO-8859-1 encoding.
   * 	 
   * @param	serverHostName	serverHostName in String form
   * @throws RPPCException
   */

  public void setServerHostName(String serverHostName) throws RPPCException {
    if (serverHostName == null || serverHostName.length() > 4) {
      throw new RPPCException("Max length for server host name is 4 bytes.");
    }
    serverHostName = MOMUtils.validateAndStuffBytes(serverHostName, 4, (byte)' ');
    this.serverHostName = SabreUtils.convertStringToEbcdicBytes(serverHostName, RPPCConstants.ENCODING);
  }

  /**
   * Sets the value of applicationId to the passed in value.
   * If the passed in String is more than 8 characters, it throws an exception.
   * If the passed in String is less than 8 characters, it is stuffed with spaces until it reaches 8 characters.
   * Passed in value is converted to bytecode using the ISO-8859-1 encoding.
   * 	 
   * @param	applId	applicationId in String form
   * @throws RPPCException
   */

  public void setApplicationId(String applId) throws RPPCException {
    if (applId == null || applId.length() > 8) {
      throw new RPPCException("ApplicationID has to be 8 characters or less.");
    }
    // Space padding to the 8-byte field width.
    applId = MOMUtils.validateAndStuffBytes(applId, 8, (byte)' ');
    applicationId = SabreUtils.convertStringToEbcdicBytes(applId, RPPCConstants.ENCODING);
  }

  /**
   * Sets the value of lniata to the passed in value.
   * If the passed in String is more than 3 characters, it throws an exception.
   * If the passed in String is less than 3 characters, it is stuffed with 0's(null) until it reaches 3 characters.
   * Passed in value is converted to bytecode using the ISO-8859-1 encoding.
   * 	 
   * @param	lniata	lniata in String form
   * @throws RPPCException
   */

  public void setLniata(String lniata) throws RPPCException {
    if (lniata == null || lniata.length() > 3) {
      throw new RPPCException("LnIata has to be 3 characters.");
    }
    // Padded with zero bytes rather than spaces.
    lniata = MOMUtils.validateAndStuffBytes(lniata, 3, (byte)0);
    this.lniata = SabreUtils.convertStringToEbcdicBytes(lniata, RPPCConstants.ENCODING);
  }

  /**
   * Sets the value of subSystemDestination to the passed in value.
   * If the passed in String is more than 4 characters, it throws an exception.
   * If the passed in String is less than 4 characters, it is stuffed with spaces until it reaches 4 characters.
   * Passed in value is converted to bytecode using the ISO-8859-1 encoding.
   * 	 
   * @param	subsys	subSystemDestination in String form
   * @throws RPPCException
   */

  public void setSubSystemDestination(String subsys) throws RPPCException {
    if (subsys == null || subsys.length() > 4) {
      throw new RPPCException("SubSystemDestination has to be 4 characters or less.");
    }
    subsys = MOMUtils.validateAndStuffBytes(subsys, 4, (byte)' ');
    this.subSystemDestination = SabreUtils.convertStringToEbcdicBytes(subsys, RPPCConstants.ENCODING);
  }

  public void setBillingScanToken(byte[] scanToken) throws RPPCException {
    // Exact length required; the token is stored as given, not copied.
    if (scanToken == null || scanToken.length != 8) {
      throw new RPPCException("Invalid Billing Scan Token. Expected 8 bytes ");
    }
    this.billingScanToken = scanToken;
  }

  public void setTaxiRoute(String taxiRoute) throws RPPCException {
    if (taxiRoute == null || taxiRoute.length() > 2) {
      throw new RPPCException("Invalid Taxi route. Expected 2 bytes or less ");
    }
    // Padded with zero bytes rather than spaces.
    taxiRoute = MOMUtils.validateAndStuffBytes(taxiRoute, 2, (byte)0);
    this.taxiRoute = SabreUtils.convertStringToEbcdicBytes(taxiRoute, RPPCConstants.ENCODING);
  }

  public void setCityCode(String cityCode) throws RPPCException {
    if (cityCode == null || cityCode.length() > 4) {
      throw new RPPCException("Invalid City code. Expected 4 bytes or less");
    }
    cityCode = MOMUtils.validateAndStuffBytes(cityCode, 4, (byte)' ');
    this.cityCode = SabreUtils.convertStringToEbcdicBytes(cityCode, RPPCConstants.ENCODING);
  }

  public void setCarrierCode(String carrierCode) throws RPPCException {
    if (carrierCode == null || carrierCode.length() > 3) {
      throw new RPPCException("Invalid Carrier code. Expected 3 bytes or less");
    }
    // Padded with zero bytes, while the byte[] overload requires exactly 3 bytes.
    carrierCode = MOMUtils.validateAndStuffBytes(carrierCode, 3, (byte)0);
    this.carrierCode = SabreUtils.convertStringToEbcdicBytes(carrierCode, RPPCConstants.ENCODING);
  }

  public void setSubSystemUser(String subSysUser) throws RPPCException {
    if (subSysUser == null || subSysUser.length() > 4) {
      throw new RPPCException("Invalid SubSystemUser. Expected 4 bytes or less");
    }
    subSysUser = MOMUtils.validateAndStuffBytes(subSysUser, 4, (byte)' ');
    this.subSystemUser = SabreUtils.convertStringToEbcdicBytes(subSysUser, RPPCConstants.ENCODING);
  }

}
