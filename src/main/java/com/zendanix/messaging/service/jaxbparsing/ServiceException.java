package com.zendanix.messaging.service.jaxbparsing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

//This object is serialized/deserialized to be used to generate XML for exceptions


/**
 * <p>Java class for serviceException complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="serviceException">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="stackTrace">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="stackElement" maxOccurs="unbounded" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="lineNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                             &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="methodName">
 *                               &lt;complexType>
 *                                 &lt;simpleContent>
 *                                   &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                                     &lt;attribute name="native" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *                                   &lt;/extension>
 *                                 &lt;/simpleContent>
 *                               &lt;/complexType>
 *                             &lt;/element>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="errorCode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="errorCause" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="errorMessage" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceException", propOrder = {
    "stackTrace"
})
@XmlRootElement
public class ServiceException {

    // This is written as the only child element. errorCode, errorCause and errorMessage are
    // attributes.
    @XmlElement(required = true)
    protected StackTrace stackTrace;
    // JAXB omits null attributes, so a missing code or cause produces no attribute at all.
    @XmlAttribute
    protected String errorCode;
    @XmlAttribute
    protected String errorCause;
    @XmlAttribute
    protected String errorMessage;
    
	
	
	// JAXB needs a no-arg constructor to unmarshal.
	public ServiceException(){}
	
	// The service-level exception is named in full because its simple name clashes with this
	// class. ex must be non-null.
	public ServiceException(com.zendanix.messaging.service.ServiceException ex){
		// The StackTrace constructor reads the array's length, so a null stack trace throws
		// NullPointerException here.
		stackTrace = new StackTrace(ex.getStackTrace());
		errorCode = ex.getErrorCode();
		errorCause = ex.getErrorCause();
		// A null message is stored as an empty string, so the errorMessage attribute is always
		// written. errorCode and errorCause stay null when absent.
		String msg = ex.getErrorMessage();
		if(null != msg){
			errorMessage = msg;
		}
		else {
			errorMessage = "";
		}
	}

    /**
     * Gets the value of the stackTrace property.
     * 
     * @return
     *     possible object is
     *     {@link ServiceException.StackTrace }
     *     
     */
    public StackTrace getStackTrace() {
        return stackTrace;
    }

    /**
     * Sets the value of the stackTrace property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServiceException.StackTrace }
     *     
     */
    public void setStackTrace(StackTrace value) {
        this.stackTrace = value;
    }

    /**
     * Gets the value of the errorCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the value of the errorCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorCode(String value) {
        this.errorCode = value;
    }

    /**
     * Gets the value of the errorCause property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorCause() {
        return errorCause;
    }

    /**
     * Sets the value of the errorCause property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorCause(String value) {
        this.errorCause = value;
    }

    /**
     * Gets the value of the errorMessage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the value of the errorMessage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="stackElement" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="lineNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
     *                   &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="methodName">
     *                     &lt;complexType>
     *                       &lt;simpleContent>
     *                         &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *                           &lt;attribute name="native" type="{http://www.w3.org/2001/XMLSchema}boolean" />
     *                         &lt;/extension>
     *                       &lt;/simpleContent>
     *                     &lt;/complexType>
     *                   &lt;/element>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "stackElement"
    })
    public static class StackTrace {

        // Written as one repeated stackElement element per entry, in list order. It is null after
        // the no-arg constructor until getStackElement is called.
        @XmlElement(required = true)
        protected List<StackElem> stackElement;
        
        public StackTrace(){}
        
		// Frames are converted in array order, so the innermost frame stays first. An empty array
		// yields an empty list.
		public StackTrace(StackTraceElement[] stackElements){
			stackElement = new ArrayList<StackElem>();
			for(int i=0; i<stackElements.length; i++){
				stackElement.add(new StackElem(stackElements[i]));	
			}
		}

        /**
         * Gets the value of the stackElement property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the stackElement property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getStackElement().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link StackElem }
         * 
         * 
         */
        public List<StackElem> getStackElement() {
            // The list is created lazily, so this getter never returns null and callers can add to
            // it directly.
            if (stackElement == null) {
                stackElement = new ArrayList<StackElem>();
            }
            return this.stackElement;
        }

    }

}
