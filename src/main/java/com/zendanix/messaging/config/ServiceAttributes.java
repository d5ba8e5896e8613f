/*
 * Holds one service's settings for building its consumers and producers: the infrastructure names
 * it runs on, the receive timeout and its unit, messaging flags, transformation type codes and the
 * nested ServiceOptions. The merged configuration checks the infrastructure names against the
 * defined infrastructures. equals treats the infrastructure list as unordered, and hashCode mixes
 * only a subset of the fields that equals compares.
 */
package com.zendanix.messaging.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * This class is a holder for various serivce specific attributes
 * used to create consumers/producers for the service
 */

public class ServiceAttributes implements Serializable {

    //Ensure that any changes made to this class do not break Serialization
    private static final long serialVersionUID = 3545472295622776142L;

    private ServiceOptions serviceOptions;
    private String[] infrastructure;
    private long recvTimeOut;
    private TimeUnit recvTimeOutUnit;
    private boolean oneway;
	private boolean multiReply;
    private int sendTransformationType;
    private int receiveTransformationType;
    private boolean useExpirationMap;
    private boolean enableExceptionUnMarshalling;

    public ServiceAttributes(String infrastructure, long recvTimeOut,
                TimeUnit recvTimeOutUnit, boolean enableExceptionUnMarshalling,
				boolean oneway, boolean multiReply, boolean useExpirationMap,
                int sendTransformationType,  int receiveTransformationType,
                ServiceOptions serviceOptions) {
		
        setInfrastructure(infrastructure);
        this.recvTimeOut = recvTimeOut;
        this.recvTimeOutUnit = recvTimeOutUnit;
        this.enableExceptionUnMarshalling = enableExceptionUnMarshalling;
        this.oneway = oneway;
		this.multiReply = multiReply;
        this.useExpirationMap = useExpirationMap;
        this.serviceOptions = serviceOptions;
        this.sendTransformationType = sendTransformationType;
        this.receiveTransformationType = receiveTransformationType;
    }

    private void setInfrastructure(String infrastructure) {
        // Spaces are removed before splitting, so "jms1, jms2" becomes {"jms1","jms2"}. A null
        // string throws NullPointerException.
        this.infrastructure = infrastructure.replace(" ", "").split(",");
    }

    public boolean equals(Object other) {
        if ( other == this ) return true;
        if (!(other instanceof ServiceAttributes)) return false;

        ServiceAttributes attr = (ServiceAttributes) other;
        // The arrays match when they have the same length and each contains every name of the
        // other, so {"a","b"} equals {"b","a"}.
        boolean infraEq = infrastructure.length==attr.infrastructure.length;
        if (infraEq) {
            ArrayList<String> iList = new ArrayList<String>(Arrays.asList(attr.infrastructure));
            infraEq = iList.containsAll(new ArrayList<String>(Arrays.asList(infrastructure)))
                    && Arrays.asList(infrastructure).containsAll(iList);
        }
        // Calls serviceOptions.equals, so this object's options must be non-null.
        return infraEq &&
                serviceOptions.equals(attr.serviceOptions) &&
                recvTimeOut == attr.recvTimeOut &&
                recvTimeOutUnit == attr.recvTimeOutUnit &&
                oneway == attr.oneway &&
                multiReply == attr.multiReply &&
                useExpirationMap == attr.useExpirationMap &&
                enableExceptionUnMarshalling == attr.enableExceptionUnMarshalling &&
                sendTransformationType == attr.sendTransformationType &&
                receiveTransformationType == attr.receiveTransformationType;
    }

    public int hashCode() {
        int hash = 1;
        // Each field multiplies the hash, with null or zero replaced by 1 so that one empty field
        // doesn't zero the product. TimeUnit's enum hashCode is identity-based, so the result
        // differs between JVM runs and should not be stored.
        hash *= null == serviceOptions ? 1 : serviceOptions.hashCode();
        hash *= null == recvTimeOutUnit ? 1 : recvTimeOutUnit.hashCode();
        // The compound assignment narrows the long product back to int. For example, recvTimeOut
        // 30, send type 2 and receive type 0 multiply the running hash by 30, then 2, then 1.
        hash *= 0l == recvTimeOut ? 1 : recvTimeOut;
        hash *= 0 == sendTransformationType ? 1 : sendTransformationType;
        hash *= 0 == receiveTransformationType ? 1 : receiveTransformationType;
        // Every field mixed in here is also compared by equals, so equal objects hash alike; the
        // infrastructure names and the remaining flags are left out.
        hash += oneway ? 1 : 0;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Produces infrastructure/timeout/unit/oneway/send/receive/unmarshalling/options, e.g.
        // "[a, b]/30/SECONDS/false/0/0/true/...".
        str.append(Arrays.toString(infrastructure)).append("/");
        str.append(recvTimeOut).append("/");
        str.append(recvTimeOutUnit).append("/");
        str.append(oneway).append("/");
        str.append(sendTransformationType).append("/");
        str.append(receiveTransformationType).append("/");
        str.append(enableExceptionUnMarshalling).append("/");
        str.append(serviceOptions);
        return str.toString();
    }


    public ServiceOptions getServiceOptions() {
        return serviceOptions;
    }

    public String[] getInfrastructure() {
        // Returns the internal array, not a copy, so writing into it changes this object.
        return infrastructure;
    }

    public boolean isOneway() {
        return oneway;
    }

    public long getRecvTimeOut() {
        return recvTimeOut;
    }

    public boolean isEnableExceptionUnMarshalling() {
        return enableExceptionUnMarshalling;
    }

    public long getRecvTimeOutInMilliSeconds() {
        // For example, 5 SECONDS gives 5000; TimeUnit saturates at Long.MAX_VALUE instead of
        // overflowing.
        return recvTimeOutUnit.toMillis(recvTimeOut);
    }

    public TimeUnit getRecvTimeOutUnit() {
        return recvTimeOutUnit;
    }

    public int getSendTransformationType() {
        return sendTransformationType;
    }

    public int getReceiveTransformationType() {
        return receiveTransformationType;
    }

    /**
     * Changing either transformation type changes hashCode, so avoid it while the object sits in a
     * hash-based set or serves as a map key.
     */
    public void setReceiveTransformationType(int receiveTransformationType) {
        this.receiveTransformationType = receiveTransformationType;
    }

    public void setSendTransformationType(int sendTransformationType) {
        this.sendTransformationType = sendTransformationType;
    }

	public boolean isMultiReply() {
		return multiReply;
	}
    
    public boolean isUseAsyncMap() {
        return useExpirationMap;
    }
}
