/*
 * Holds the values of one RPPC header as a plain mutable bean, where every private field is read
 * and written only through its own getter and setter, with no validation, conversion or checks
 * between fields. A new instance starts with every String and byte array null and every short
 * zero, so callers must test for null before using a field they have not set. Setters and getters
 * pass byte array references straight through without copying, so changing an array after setting
 * it also changes what the header holds.
 */
package com.zendanix.messaging.service;

/**
 * <p> Title: RPPCHeader
 *  
 */

public class RPPCHeader
{
  private String applicationId;
  private String lniata;
  /**
   * Kept as raw bytes rather than text, so no character encoding is applied when it is stored or
   * read back.
   */
  private byte[] uniqueBillingToken;
  /**
   * The three short fields accept only -32768 to 32767, so an int value must be cast by the caller
   * and can silently wrap, for example 40000 becomes -25536.
   */
  private short stationCode;
  private short branchCode;
  private short timeout;
  private String cityCode;
  /**
   * Stored separately from cityCode, and nothing here keeps the two values consistent with each
   * other.
   */
  private byte[] ordinalCityCode;
  private String carrierCode;
  private String clientHostName;
  private String serverHostName;
  private String extendedRegistrationId;
  private String taxiRoute;
  private String subSystemUser;
  private String subSystemDestination;
  private String openPlatform;
  private String tpfPlatform;

  /**
   * Every assignment here matches the value Java already gives a new field, so a fresh header
   * reports null or zero for all fields until a setter is called.
   */
  public RPPCHeader()
  {
    this.applicationId = null;
    this.lniata = null;
    this.uniqueBillingToken = null;
    this.stationCode = 0;
    this.branchCode = 0;
    this.timeout = 0;
    this.cityCode = null;
    this.ordinalCityCode = null;
    this.carrierCode = null;
    this.clientHostName = null;
    this.serverHostName = null;
    this.extendedRegistrationId = null;
    this.taxiRoute = null;
    this.subSystemUser = null;
    this.subSystemDestination = null;
    this.openPlatform = null;
    this.tpfPlatform = null;
  }

  public String getApplicationId()
  {
    return applicationId;
  }

  public void setApplicationId(String applicationId)
  {
    this.applicationId = applicationId;
  }

  public String getLniata()
  {
    return lniata;
  }

  public void setLniata(String lniata)
  {
    this.lniata = lniata;
  }

  public short getBranchCode()
  {

    return branchCode;
  }

  /**
   * Stores the value as given, with no range check, so zero is indistinguishable from a branch
   * code that was never set.
   */
  public void setBranchCode(short rppcBranchCode)
  {
    this.branchCode = rppcBranchCode;
  }

  public short getTimeout()
  {
    return timeout;
  }

  public void setTimeout(short timeout)
  {
    this.timeout = timeout;
  }

  public String getCarrierCode()
  {
    return carrierCode;
  }

  public void setCarrierCode(String rppcCarrierCode)
  {
    this.carrierCode = rppcCarrierCode;
  }

  public String getCityCode()
  {
    return cityCode;
  }

  public void setCityCode(String rppcCityCode)
  {
    this.cityCode = rppcCityCode;
  }

  public short getStationCode()
  {
    return stationCode;
  }

  public void setStationCode(short rppcStationCode)
  {
    this.stationCode = rppcStationCode;
  }

  public byte[] getUniqueBillingToken()
  {
    return uniqueBillingToken;
  }

  /**
   * Keeps the caller's array itself, so later writes into that array are visible through
   * getUniqueBillingToken.
   */
  public void setUniqueBillingToken(byte[] uniqueBillingToken)
  {
    this.uniqueBillingToken = uniqueBillingToken;
  }

  public String getServerHostName()
  {
    return serverHostName;
  }

  public void setServerHostName(String serverHostName)
  {
    this.serverHostName = serverHostName;
  }

  public String getClientHostName()
  {
    return clientHostName;
  }

  public void setClientHostName(String clientHostName)
  {
    this.clientHostName = clientHostName;
  }

  public String getExtendedRegistrationId()
  {
    return extendedRegistrationId;
  }

  public void setExtendedRegistrationId(String extendedRegistrationId)
  {
    this.extendedRegistrationId = extendedRegistrationId;
  }

  public String getSubSystemUser()
  {
    return subSystemUser;
  }

  public void setSubSystemUser(String subSystemUser)
  {
    this.subSystemUser = subSystemUser;
  }

  public String getTaxiRoute()
  {
    return taxiRoute;
  }

  public void setTaxiRoute(String taxiRoute)
  {
    this.taxiRoute = taxiRoute;
  }

  public String getSubSystemDestination()
  {
    return subSystemDestination;
  }

  public void setSubSystemDestination(String subSystemDestination)
  {
    this.subSystemDestination = subSystemDestination;
  }

  public String getOpenPlatform()
  {
    return openPlatform;
  }
  
  public void setOpenPlatform(String openPlatform)
  {
    this.openPlatform = openPlatform;
  }

  public String getTpfPlatform()
  {
    return tpfPlatform;
  }

  public void setTpfPlatform(String tpfPlatform)
  {
    this.tpfPlatform = tpfPlatform;
  }

  public byte[] getOrdinalCityCode()
  {
    return ordinalCityCode;
  }

  /**
   * Like setUniqueBillingToken, this keeps the caller's array reference rather than a copy.
   */
  public void setOrdinalCityCode(byte[] ordinalCityCode)
  {
    this.ordinalCityCode = ordinalCityCode;
  }
}
