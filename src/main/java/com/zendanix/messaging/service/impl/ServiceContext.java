/*
 * Bundles what one service endpoint needs at runtime. Some values are copied once from its
 * ServiceSchema in the constructor; collaborators such as listeners, transformers, the handler
 * builder, the expiration handler and the stat collector are attached later through setters.
 * Schema-derived values (transformation types, reply flags, ack modes, and the send-side RPPC and
 * counting defaults) have no setters and stay fixed after construction. The RTContext queue must
 * be supplied through setRTList before hasSchema or the producer and consumer lookups are used,
 * because those read the queue directly. Nothing here is locked, so callers see whatever the
 * setters last stored.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ListenerStoppingAttributes;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.service.ErrorListener;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.LateResponseListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.TimeoutListener;
import com.zendanix.messaging.transform.MessageTransformer;
import com.zendanix.messaging.util.ExpirationHandler;
import com.zendanix.messaging.util.StatCollector;

import java.util.Queue;

public class ServiceContext {

	private MOMConstants.Role role;
	/**
	 * Derived once in the constructor from the schema and role via ServiceContextResolver; neither
	 * has a setter, so it stays fixed for the object's life.
	 */
	private byte direction;
	private String endPoint;
    private String serviceName;    
    private Service.Mode mode;
    /**
     * Stays 0 until setTimeout is called; the constructor does not read it from the schema.
     */
    private long timeout;
    
    /**
     * Raw type codes copied from the schema; the matching MessageTransformer instances below are
     * assigned separately through package-private setters.
     */
    private int sendTransformationType;
    private int receiveTransformationType;
    
    private MessageTransformer sendTransformer;
    private MessageTransformer receiveTransformer;
    private MessageHandlerBuilder messageHandlerBuilder;
    
    
    private IMessageListener messageListener;	//for listening request/response
    private ErrorListener     		errorListener;
    private LateResponseListener      	delayedListener;
    private TimeoutListener timeoutListener;
    
    private ExpirationHandler<MessageEnvelope> expirationHandler;
    
    /**
     * Null until setRTList runs; hasSchema and the producer and consumer lookups dereference it
     * without a null check.
     */
    private Queue<RTContext> contextList;
    
    private StatCollector statCollector = null; 
    
    //Service properties
    private String uniqueID;
    /**
     * batchReply and sendLoadBalancerType come only from setters, unlike multiReply,
     * useAsyncMessageMap and enableExceptionUnMarshalling, which the constructor copies from the
     * schema.
     */
    private boolean batchReply;
    private MOMConstants.LoadBalancerType sendLoadBalancerType; 
    private boolean multiReply;
    private boolean useAsyncMessageMap;
    private boolean enableExceptionUnMarshalling;
    
    /**
     * Kept so getListenerStoppingAttributes can read the stopping attributes from the schema on
     * each call instead of copying them.
     */
    private ServiceSchema svcSchema;
    
	/**
	 * These RPPC defaults and the counting values below are filled only when the schema has send
	 * destination attributes; otherwise the strings stay null, the EBCDIC flag stays false and the
	 * two ints stay 0.
	 */
	private String defaultRppcApplId = null;
	private String defaultRppcSubSystemUser = null;
	private String defaultRppcSubSystemDest = null;
	private String defaultRppcClientHostname = null;
	private String defaultRppcCarrierCode = null;
	private String defaultRppcCityCode = null;
	private boolean rppcConvertToEbcdic = false;

	private int countingLBThreshold;
    private int countingLBSortingFactor;
   
    /**
     * Each ack mode is null when the schema lacks the corresponding send or receive destination
     * attributes.
     */
    private MOMConstants.SessionAckType sendSessionType;     
    private MOMConstants.SessionAckType receiveSessionType;   
    
    /**
     * Precondition: svcSchema, its service attributes and its service options must be non-null,
     * since all three are dereferenced unconditionally; only the send and receive destination
     * attributes are checked for null.
     */
    public ServiceContext(String endPoint, String svcName, MOMConstants.Role role,
			Service.Mode mode, ServiceSchema svcSchema) {
		this.endPoint 	= endPoint;
		this.role 		= role;
		this.serviceName = svcName;
		this.mode 		= mode;
		this.direction  = ServiceContextResolver.getDirectionType(svcSchema, role);
		this.svcSchema 	= svcSchema;
		
        sendTransformationType    = svcSchema.getServiceAttributes().getSendTransformationType();
        receiveTransformationType = svcSchema.getServiceAttributes().getReceiveTransformationType();
        
        multiReply = svcSchema.getServiceAttributes().isMultiReply();
        useAsyncMessageMap = svcSchema.getServiceAttributes().isUseAsyncMap();
        enableExceptionUnMarshalling = svcSchema.getServiceAttributes().isEnableExceptionUnMarshalling();
        
        if(svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs()!=null)          	
        	sendSessionType = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getAckMode();
        
        if(svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs()!=null)        
        	receiveSessionType = svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().getAckMode();
        
        // Every value in this block comes from the send attributes only; the receive attributes
        // contribute nothing but the receive ack mode above.
        if(svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs()!=null){
        	defaultRppcApplId = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getRppcApplID();
        	defaultRppcSubSystemUser = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getRppcSubSystemUser();
        	defaultRppcSubSystemDest = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getRppcSubSystemDest();
        	defaultRppcClientHostname = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getRppcClientHostName();
        	defaultRppcCarrierCode = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getRppcCarrierCode();
        	defaultRppcCityCode = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getRppcCityCode();
        	rppcConvertToEbcdic = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().isRppcConvertToEBCDIC();
        	countingLBThreshold = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getCountingLBThreshold();
        	countingLBSortingFactor = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getCountingLBSortingFactor();
        }
        
	}

	/**
	 * @return the role
	 */
	public MOMConstants.Role getRole() {
		return role;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the endPoint
	 */
	public String getEndPoint() {
		return endPoint;
	}

	/**
	 * Reports whether at least one RTContext has been registered, not whether a schema exists; it
	 * throws NullPointerException if called before setRTList.
	 */
	public boolean hasSchema() {
		return contextList.size() > 0;
	}

	public Queue<RTContext> getContextList() {
		return contextList;
	}
	
	/**
	 * Stores the caller's queue by reference, so later additions or removals the caller makes on
	 * it are visible here.
	 */
	public void setRTList(Queue<RTContext> rtCtxList) {
		contextList = rtCtxList;
	}
	
	public byte getDirection() {
		return direction;
	}

	/**
	 * Package-private, while the public isModeSynchronous, isModeASynchronous and isModePoll
	 * checks expose the same value as booleans.
	 */
	Service.Mode getMode() {
		return mode;
	}

	public ErrorListener getErrorListener() {
		return errorListener;
	}

	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}
	
	public void setLateResponseListener(LateResponseListener delayedListener)
	{
		this.delayedListener = delayedListener;
	}

	public LateResponseListener getLateResponseListener()
	{
		return this.delayedListener;
	}
	
	public TimeoutListener getTimeoutListener() {
		return timeoutListener;
	}

	public void setTimeoutListener(TimeoutListener timeoutListener) {
		this.timeoutListener = timeoutListener;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public ExpirationHandler<MessageEnvelope> getExpirationHandler() {
		return expirationHandler;
	}

	public void setExpirationHandler(
			ExpirationHandler<MessageEnvelope> expirationHandler) {
		this.expirationHandler = expirationHandler;
	}
	
	public MOMConstants.SessionAckType getSendSessionType() {
		return sendSessionType;
	}

	public MOMConstants.SessionAckType getReceiveSessionType() {
		return receiveSessionType;
	}

	
	/**
	 * Reads the queue head with peek, so nothing is removed; returns null when the queue is empty
	 * or the head has no producer, otherwise the name taken from the producer's own schema.
	 */
	String getProducerServiceName(){
		RTContext rtCtx = contextList.peek();
		if(rtCtx!=null && rtCtx.getProducer()!=null)
			return rtCtx.getProducer().getServiceSchema().getServiceName();
		return null;		
	}

	/**
	 * Same head lookup as getProducerServiceName but returns the whole schema; only the first
	 * RTContext in the queue is ever consulted.
	 */
	ServiceSchema getProducerServiceSchema(){
		RTContext rtCtx = contextList.peek();
		if(rtCtx!=null && rtCtx.getProducer()!=null)
			return rtCtx.getProducer().getServiceSchema();
		return null;		
	}

	
	/**
	 * Mirror of the producer lookup for the consumer side: an empty queue or a head without a
	 * consumer yields null.
	 */
	String getConsumerServiceName(){
		RTContext rtCtx = contextList.peek();
		if(rtCtx!=null && rtCtx.getConsumer()!=null)
			return rtCtx.getConsumer().getServiceSchema().getServiceName();
		return null;		
	}

	ServiceSchema getConsumerServiceSchema(){
		RTContext rtCtx = contextList.peek();
		if(rtCtx!=null && rtCtx.getConsumer()!=null)
			return rtCtx.getConsumer().getServiceSchema();
		return null;		
	}
	
	/**
	 * Each mode check is an identity comparison against one constant, so if mode was passed as
	 * null all three return false.
	 */
	public boolean isModeSynchronous(){
		return mode==Service.Mode.SYNCHRONOUS;
	}

	public boolean isModeASynchronous(){
		return mode==Service.Mode.ASYNCHRONOUS;
	}

	public boolean isModePoll(){
		return mode==Service.Mode.POLL;
	}

	public void setStatCollector(StatCollector svcStat) {
		this.statCollector = svcStat;
	}
	
	public StatCollector getStatCollector() {
		return statCollector;
	}
	
	public int getSendTransformationType(){
		return this.sendTransformationType;
	}
	
	public int getReceiveTransformationType(){
		return this.receiveTransformationType;
	}
	
	public MessageTransformer getSendTransformer(){
		return this.sendTransformer;
	}
	
	/**
	 * Package-private, so only classes in this package can install transformers; until then both
	 * transformer getters return null.
	 */
	void setSendTransformer(MessageTransformer sTransformer){
		this.sendTransformer = sTransformer;
	}	

	public MessageTransformer getReceiveTransformer(){
		return this.receiveTransformer;
	}
	
	void setReceiveTransformer(MessageTransformer rTransformer){
		this.receiveTransformer = rTransformer;
	}

	public void setMessageHandlerBuilder(MessageHandlerBuilder messageHandlerBuilder) {
		this.messageHandlerBuilder = messageHandlerBuilder;
	}
	public MessageHandlerBuilder getMessageHandlerBuilder() {
		return messageHandlerBuilder;
	}
	public IMessageListener getMessageListener() {	
		return messageListener;
	}

	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	
	public boolean isBatchReply() {
		return batchReply;
	}

	public void setBatchReply(boolean batchReply) {
		this.batchReply = batchReply;
	}

	public void setSendLoadBalancerType(MOMConstants.LoadBalancerType sendLoadBalancerType)
	{
		this.sendLoadBalancerType = sendLoadBalancerType;
	}
	
	public MOMConstants.LoadBalancerType getSendLoadBalancerType()
	{
		return this.sendLoadBalancerType;
	}
	
	public boolean isMultiReply() {
		return multiReply;
	}

	public boolean isUseAsyncMessageMap() {
		return useAsyncMessageMap;
	}

	public boolean isEnableExceptionUnMarshalling() {
		return enableExceptionUnMarshalling;
	}

	public String getDefaultRppcApplId() {
		return defaultRppcApplId;
	}

	public String getDefaultRppcSubSystemUser() {
		return defaultRppcSubSystemUser;
	}

	public String getDefaultRppcSubSystemDest() {
		return defaultRppcSubSystemDest;
	}

	public String getDefaultRppcClientHostname() {
		return defaultRppcClientHostname;
	}

	public String getDefaultRppcCarrierCode() {
		return defaultRppcCarrierCode;
	}

	public String getDefaultRppcCityCode() {
		return defaultRppcCityCode;
	}

	public boolean isRppcEbcdicConversion() {
		return rppcConvertToEbcdic;
	}

	public int getCountingLBThreshold() {
		return countingLBThreshold;
	}

	public int getCountingLBSortingFactor() {
		return countingLBSortingFactor;
	}
	
	/**
	 * Walks the schema on every call rather than caching, so it reflects the schema object's
	 * current stopping attributes.
	 */
	public ListenerStoppingAttributes getListenerStoppingAttributes(){
		return svcSchema.getServiceAttributes().getServiceOptions().getListenerStoppingAttributes();
	}
}
