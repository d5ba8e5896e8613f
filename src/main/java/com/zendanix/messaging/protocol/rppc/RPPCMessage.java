/*
 * Models a message made of named headers followed by length-prefixed fragments, and converts it to
 * and from bytes. parse reads the leading MQH header to get the total header and message sizes. It
 * then splits the other headers by their name and length fields and cuts the fragment area into
 * payloads. toBinary recomputes both sizes into the MQH header and writes the headers in map
 * order, then the prefixed fragments. The add and remove methods keep the RPO header's fragment
 * count and byte sum in step with the list, and several fragment methods need an RPO entry.
 */
package com.zendanix.messaging.protocol.rppc;

import com.zendanix.messaging.util.MOMUtils;
import com.zendanix.messaging.util.SabreUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RPPCMessage {
	
	private static Logger logger = Logger.getLogger(RPPCMessage.class.getName());
	/**
	 * Header objects keyed by name; insertion order is the order toBinary writes them. Known names
	 * hold typed header objects, any other name holds the raw header bytes including its 8-byte
	 * name and length prefix.
	 */
	private LinkedHashMap<String, Object> headers;
	/**
	 * Fragment payloads without their 4-byte length prefixes.
	 */
	private ArrayList<byte[]> fragments;
	/**
	 * Builds the four default headers; their insertion order MQH, RPO, MEO, CTO becomes their
	 * order on the wire.
	 */
	public RPPCMessage(RPPCConstants.RPPCMessageType messageType) {
		headers = new LinkedHashMap<String, Object>();
		fragments = new ArrayList<byte[]>();
		MQHHeader mqh = new MQHHeader(messageType);
		this.addHeader("MQH", mqh);
		RPOHeader rpp = new RPOHeader(messageType);
		this.addHeader("RPO",rpp);
		rpp.setMsgType(messageType);
		MEOHeader mhdr = new MEOHeader();
		this.addHeader("MEO", mhdr);
		CTOHeader cthdr = new CTOHeader();
		this.addHeader("CTO", cthdr);
		
	}
	/**
	 * Starts empty so that parse adds only the headers found in the input.
	 */
	private RPPCMessage() {
		headers = new LinkedHashMap<String, Object>();
		fragments = new ArrayList<byte[]>();
	}
	public static RPPCMessage parse(byte[] req) throws RPPCException {
		boolean trace = logger.isEnabledFor(Level.DEBUG);
		RPPCMessage rppcMsg = new RPPCMessage();
		
		try{
			ByteBuffer msg = ByteBuffer.wrap(req);
			// getName and getLength only peek at the buffer, so the position is still 0 when the
			// MQH bytes are read below.
			String mqHeaderName = rppcMsg.getName(msg);
			short len = rppcMsg.getLength(msg);
			int totalHeaderSize = 0;
			int totalMessageSize = 0;
			
			// If the first header is not MQH, both sizes stay zero, so the range check below
			// rejects the message whenever that first length field is positive.
			if(mqHeaderName.equalsIgnoreCase("MQH")){
				byte[] mqh = new byte[len];
				msg.get(mqh, 0, len);
				MQHHeader mq = MQHHeader.parse(mqh);
				rppcMsg.addHeader("MQH",mq);
				totalHeaderSize = mq.getHeaderSize();
				totalMessageSize = mq.getMessageSize();
			}
			if(trace)
				logger.log(Level.DEBUG,"HeaderSize=" + totalHeaderSize + " MessageSize=" + totalMessageSize);
			
			// Ensures the header area covers the MQH just read, the other headers fit in the
			// remaining bytes, and the message fits in the array and is no shorter than its
			// headers.
			if(totalHeaderSize < len || totalHeaderSize - len > msg.remaining()
					|| totalMessageSize < totalHeaderSize || totalMessageSize > req.length){
				throw new RPPCException("Invalid header or message size in RPPC message");
			}
			byte[] bOtherHeaders = new byte[totalHeaderSize - len];
			msg.get(bOtherHeaders,0,totalHeaderSize -len);
			
			// The limit is set before the position so that totalHeaderSize, already checked to be
			// at most totalMessageSize, is always accepted; any bytes of req past totalMessageSize
			// are ignored.
			msg.limit(totalMessageSize);
			msg.position(totalHeaderSize);
			ByteBuffer rppcFragments = ByteBuffer.allocate(totalMessageSize - totalHeaderSize);
			rppcFragments.put(msg);
			
			
			ByteBuffer header = ByteBuffer.wrap(bOtherHeaders);
			while(header.hasRemaining()){
				String headerName = rppcMsg.getName(header);
				short headerLength = rppcMsg.getLength(header);
				// Each header needs at least the name bytes and the length field at offset 6; this
				// also stops a zero length from looping forever on the same header.
				if(headerLength < 8){
					throw new RPPCException("Invalid header length in RPPC message");
				}
			  		
					if(trace)	
						logger.log(Level.DEBUG,"Extracting Header - " + headerName + " with size=" + headerLength);
					
					byte[] bHeader = new byte[headerLength];
					// A length larger than the bytes left throws BufferUnderflowException, which
					// the catch below wraps in RPPCException.
					header.get(bHeader,0, headerLength);
					
					if (headerName.equalsIgnoreCase("RPO")){
						RPOHeader rpc = RPOHeader.parse(bHeader);
						rppcMsg.addHeader("RPO", rpc);
					}else if(headerName.equalsIgnoreCase("CTO")){
						CTOHeader rpc = CTOHeader.parse(bHeader);
						rppcMsg.addHeader("CTO", rpc);
					}else if(headerName.equalsIgnoreCase("MEO")){
						MEOHeader rpc = MEOHeader.parse(bHeader);
						rppcMsg.addHeader("MEO", rpc);
					}else{
						// A repeated name replaces the earlier value but keeps its first position
						// in the map.
						rppcMsg.addHeader(headerName, bHeader);
					}
				
			}
			
			// Fragment Collection and payload extraction goes here
			if(trace)
				logger.log(Level.DEBUG,"Extracting Fragments ");
			rppcMsg.parseFragments(rppcFragments);
			return rppcMsg;
		}catch(Exception ex){
			throw new RPPCException("Error while parsing the RPPC message",ex);
		}
		
	}
	
	/**
	 * Requires an MQH entry; without one the cast or size update fails and is wrapped in
	 * RPPCException.
	 */
	public byte[] toBinary() throws RPPCException {
		boolean trace = logger.isEnabledFor(Level.DEBUG);
		ByteBuffer bb = null;
		try{
			String headerName;
			short length;
			int totMessageSize = 0;
			int totHeaderSize = 0;
			Iterator<String> headerNames = headers.keySet().iterator();
			while(headerNames.hasNext()){
				headerName = headerNames.next();
				if( headerName.equalsIgnoreCase("MQH")){
					MQHHeader hdr = (MQHHeader) headers.get("MQH");
					totMessageSize += hdr.getHeaderLength();
					totHeaderSize += hdr.getHeaderLength();
				}else if(headerName.equalsIgnoreCase("RPO")){
					RPOHeader hdr = (RPOHeader) headers.get("RPO");
					totMessageSize += hdr.getHeaderLength();
					totHeaderSize += hdr.getHeaderLength();
				}else if(headerName.equalsIgnoreCase("MEO")){
					MEOHeader hdr = (MEOHeader) headers.get("MEO");
					totMessageSize += hdr.getHeaderLength();
					totHeaderSize += hdr.getHeaderLength();
				}else if(headerName.equalsIgnoreCase("CTO")){
					CTOHeader hdr = (CTOHeader) headers.get("CTO");
					if(hdr!=null){
						totMessageSize += hdr.getHeaderLength();
						totHeaderSize += hdr.getHeaderLength();
					}
				}else{
					// Raw headers take their size from the length field at offset 6 of their own
					// bytes.
					length = getLength((byte[]) headers.get(headerName));
					totMessageSize += length;
					totHeaderSize += length;
				}
				
			}
			for(int i=0;i<fragments.size();i++){
				// Each fragment is written with a 4-byte length prefix, e.g. a 10-byte payload
				// adds 14 bytes.
				totMessageSize += 4;
				totMessageSize += fragments.get(i).length;
			}
			
			MQHHeader mqh = (MQHHeader) headers.get("MQH");
			// The sizes must be stored before mqh.toBinary is called below, so that the serialized
			// MQH carries them.
			mqh.setMessageSize(totMessageSize);
			mqh.setHeaderSize(totHeaderSize);
			if(trace)
				logger.log(Level.DEBUG,"Total Header size " + mqh.getHeaderSize() + " Total Message size " + mqh.getMessageSize());
			bb = ByteBuffer.allocate(mqh.getMessageSize());
			headerNames = headers.keySet().iterator();
			while(headerNames.hasNext()){
				headerName = headerNames.next();
				if(trace)
					logger.log(Level.DEBUG,"Converting -  " + headerName);
				if( headerName.equalsIgnoreCase("MQH")){
					ByteBuffer mqhByte = mqh.toBinary();
					mqhByte.rewind();
					bb.put(mqhByte);
				}else if(headerName.equalsIgnoreCase("RPO")){
					RPOHeader rppc = (RPOHeader) headers.get("RPO");
					ByteBuffer rppcByte = rppc.toBinary();
					rppcByte.rewind();
					bb.put(rppcByte);
				}else if(headerName.equalsIgnoreCase("MEO")){
					MEOHeader hdr = (MEOHeader) headers.get("MEO");
					ByteBuffer meoBytes = hdr.toBinary();
					meoBytes.rewind();
					bb.put(meoBytes);
				}else if(headerName.equalsIgnoreCase("CTO")){
					CTOHeader cto = (CTOHeader) headers.get("CTO");
					if(cto!=null){
						ByteBuffer ctobytes = cto.toBinary();
						ctobytes.rewind();
						bb.put(ctobytes);
					}
				}else{
					
					byte[] b = (byte[]) headers.get(headerName);
					bb.put(b);
				}
			}
			byte[] frag = this.getAllFragments();
			if(frag!=null)
				bb.put(frag);
			// Zero-fills any gap between the bytes written and the computed size, e.g. when
			// fragSum is 0, getAllFragments returns null and writes nothing, yet each fragment
			// still counted its 4 prefix bytes.
			if(mqh.getMessageSize() > bb.position()){
				byte[] b = new byte[mqh.getMessageSize() - bb.position()];
				bb.put(b);
			}
		}catch(Exception e ){
			throw new RPPCException("Error building binary ", e);
		}
		
		
		return bb.array();
	}

	private void parseFragments(ByteBuffer rppcFragments) {

		rppcFragments.rewind();
		// Stops once fewer than 5 bytes remain, e.g. in a 10-byte area holding a fragment of
		// length 2, the position after it is 6 and 6 + 4 is not below 10, so the last 4 bytes are
		// skipped. The RPO counters are not touched here; they keep the values parsed from the
		// header.
		while(rppcFragments.hasRemaining() && (rppcFragments.position() + 4) < rppcFragments.capacity()){
			int fragmentLength = rppcFragments.getInt();
			logger.debug("Fragment length = " + fragmentLength);
			if(fragmentLength < 0 || fragmentLength > rppcFragments.remaining()){
				throw new BufferUnderflowException();
			}
			byte[] fragment = new byte[fragmentLength];
			rppcFragments.get(fragment, 0, fragmentLength);
			fragments.add(fragment);
		}
		
	}
	/**
	 * Returns the stored array itself, or null for an index out of range.
	 */
	public byte[] getFragmentPayload(int i){
		if(i >= 0 && i < fragments.size())
			return fragments.get(i);
		return null;
	}
	/**
	 * Rebuilds the wire form with a big-endian length prefix, e.g. a 3-byte payload gives 7 bytes
	 * starting 00 00 00 03.
	 */
	public byte[] getFragment(int i){
		if(i >= 0 && i < fragments.size()){
			byte[] fragment = fragments.get(i) ;
			if(fragment!=null){
				ByteBuffer bfragment = ByteBuffer.allocate(fragment.length + 4);
				bfragment.putInt(fragment.length);
				bfragment.put(fragment);
				return bfragment.array();
			}
		}
		return null;
	}
	public int getNumOfFragments(){
		return fragments.size();
	}
	public byte[] getAllFragmentPayloads(){
		byte[] bFragments = null;
		RPOHeader rpcHdr = (RPOHeader) headers.get("RPO");
		
		// The output size comes from fragSum rather than the list, so a fragSum larger than the
		// stored payloads leaves trailing zeros and a smaller one makes put throw
		// BufferOverflowException.
		if(rpcHdr.getFragSum() > 0){
			ByteBuffer bb= ByteBuffer.allocate(rpcHdr.getFragSum());
			for(int i=0;i<fragments.size();i++){
				bb.put(fragments.get(i));
			}
			bFragments = bb.array();
		}
		return bFragments;
	}
	public byte[] getAllFragments(){
		byte[] bFragments = null;
		RPOHeader rpcHdr = (RPOHeader) headers.get("RPO");
		
		if(rpcHdr.getFragSum() > 0){
			// Sized as payload bytes plus 4 per counted fragment; returns null when fragSum is 0,
			// even if zero-length fragments are stored.
			ByteBuffer bb= ByteBuffer.allocate(rpcHdr.getFragSum()+ (4 * rpcHdr.getFragCount()));
			for(int i=0;i<fragments.size();i++){
				bb.put(getFragment(i));
			}
			bFragments = bb.array();
		}
		return bFragments;
	}
	public void removeAllFragments(){
		RPOHeader rpcHdr = (RPOHeader) headers.get("RPO");
		MQHHeader mqHdr = (MQHHeader) headers.get("MQH");
		this.fragments.clear();
		rpcHdr.setFragCount((short) 0);
		rpcHdr.setFragSum(0);
		// With no fragments left, the message is only its headers.
		mqHdr.setMessageSize(mqHdr.getHeaderSize());
	}
	public void removeFragment(int index){
		RPOHeader rpcHdr = (RPOHeader) headers.get("RPO");
		// An index out of range is ignored; the MQH sizes are left for toBinary to recompute.
		if(index >=0 && index < fragments.size()){
			byte[] frag = fragments.remove(index);
			rpcHdr.setFragCount( (short) (rpcHdr.getFragCount() - 1));
			rpcHdr.setFragSum(rpcHdr.getFragSum() - frag.length); 
		}
	}
	/**
	 * Expects a 4-byte length prefix; bytes past prefix plus length are ignored, and an input
	 * shorter than 4 bytes makes getInt throw BufferUnderflowException unwrapped.
	 */
	public void addFragment(byte[] frag) throws RPPCException{
		ByteBuffer bFrag = ByteBuffer.wrap(frag);
		int fragmentLength = bFrag.getInt();
		if(fragmentLength < 0 || fragmentLength > bFrag.remaining()){
			throw new RPPCException("Invalid fragment length");
		}
		
		byte[] fragment = new byte[fragmentLength];
		
		bFrag.get(fragment, 0, fragmentLength);
		this.addFragmentPayload(fragment);
	}
	
	public void addFragmentPayload(byte[] frag) throws RPPCException {
		
		try {
			if (frag == null) {
				throw new RPPCException("Fragment is null");
			}
			else {
				// The array is stored as given; the count is a short, so adding past 32767
				// fragments wraps it.
				fragments.add(frag);
				RPOHeader rpcHdr = (RPOHeader)headers.get("RPO");
				rpcHdr.setFragCount((short)(rpcHdr.getFragCount() + 1));
				rpcHdr.setFragSum(rpcHdr.getFragSum() + frag.length);
			}
		}
		catch (Exception ex) {
			throw new RPPCException("Error while adding fragment to RPPC message", ex);
		}
	}

	public void addFragmentPayload(String payload) throws RPPCException {
		// Converts the string with the shared utility, passing the charset name, and adds the
		// result as one payload.
		byte[] messageBytes = SabreUtils.convertStringToEbcdicBytes(payload, "ISO-8859-1");
		this.addFragmentPayload(messageBytes);
	}
	public void addAllFragments(byte[] frag) throws RPPCException{
		ByteBuffer rppcFragments = ByteBuffer.wrap(frag);
		rppcFragments.rewind();
		// Same framing rule as parseFragments, but each payload goes through addFragmentPayload so
		// the RPO counters are updated.
		while(rppcFragments.hasRemaining() && (rppcFragments.position() + 4) < rppcFragments.capacity()){
			int fragmentLength = rppcFragments.getInt();
			if(fragmentLength < 0 || fragmentLength > rppcFragments.remaining()){
				throw new RPPCException("Invalid fragment length");
			}
			byte[] fragment = new byte[fragmentLength];
			rppcFragments.get(fragment, 0, fragmentLength);
			this.addFragmentPayload(fragment);
		}
		
	}
	
	public void addHeader(String headerName, Object obj){
		// Replacing an existing name keeps its place in the write order.
		headers.put(headerName, obj);
	}
	public LinkedHashMap<String, Object> getHeaders(){
		return headers;
	}
	
	/**
	 * toBinary needs an "MQH" entry in the new map, and the fragment methods need an "RPO" entry.
	 */
	public void setHeaders(LinkedHashMap<String, Object> headers){
		this. headers = headers;
	}
	public MQHHeader getMQHHeader(){
		return (MQHHeader) headers.get("MQH");
	}
	public RPOHeader getRPOHeader(){
		return (RPOHeader) headers.get("RPO");
	}
	public MEOHeader getMEOHeader(){
		return (MEOHeader) headers.get("MEO");
	}
	public CTOHeader getCTOHeader(){
		return (CTOHeader) headers.get("CTO");
	}
	/**
	 * Decodes the first 3 bytes at the current position without moving it.
	 */
	private String getName(ByteBuffer header){
		byte[] bHeaderName = new byte[3];
		for(int i=0;i < 3;i++){
			bHeaderName[i] = header.get(header.position()+i);
		}
		ByteBuffer bbHeader = ByteBuffer.wrap(bHeaderName);
		return SabreUtils.payloadToAscii(bbHeader, false);
	}
	private short getLength(ByteBuffer header){
		// Reads the length at offset 6 in the buffer's byte order without moving the position.
		return header.getShort(header.position()+6);
	}
	private short getLength(byte[] header){
		byte[] length = new byte[2];
		// Copies bytes 6 and 7 of the raw header, where the length field sits.
		MOMUtils.putBytes(length,0,header,6,2);
		return MOMUtils.getShort(length);


	}

}
