package com.zendanix.messaging.service.jaxbparsing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/* <p>Java class for stackElem complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="stackElem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="lineNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="methodName">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                 &lt;attribute name="native" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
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
@XmlType(name = "stackElem", propOrder = {
    "fileName",
    "lineNumber",
    "className",
    "methodName"
})
public class StackElem {

    // Element order in the XML follows propOrder: fileName, lineNumber, className, methodName.
    @XmlElement(required = true)
    protected String fileName;
    // With FIELD access this is mapped even without an annotation. Being a primitive, it is always
    // written.
    protected int lineNumber;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected Method methodName;
    
    // JAXB needs a no-arg constructor to unmarshal.
    public StackElem(){}
    
    // Copies one JDK stack frame into its XML form.
    public StackElem(StackTraceElement stackTraceElement){
    	fileName = stackTraceElement.getFileName();
    	// StackTraceElement returns null when the file is unknown. The literal text "null" keeps
    	// the required fileName element present.
    	if(null == fileName){
    		fileName = "null";
    	}
    	// This is negative when the line is unknown; for native frames it is -2.
    	lineNumber = stackTraceElement.getLineNumber();
    	className = stackTraceElement.getClassName();
    	// The native flag travels as the attribute on methodName, not as its own element.
    	methodName = new Method(stackTraceElement.getMethodName(), stackTraceElement.isNativeMethod());
    }

    /**
     * Gets the value of the fileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the lineNumber property.
     * 
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Sets the value of the lineNumber property.
     * 
     */
    public void setLineNumber(int value) {
        this.lineNumber = value;
    }

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the methodName property.
     * 
     * @return
     *     possible object is
     *     {@link Method }
     *     
     */
    public Method getMethodName() {
        return methodName;
    }

    /**
     * Sets the value of the methodName property.
     * 
     * @param value
     *     allowed object is
     *     {@link Method }
     *     
     */
    public void setMethodName(Method value) {
        this.methodName = value;
    }

}
