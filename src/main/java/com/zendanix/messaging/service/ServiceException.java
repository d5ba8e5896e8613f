/*
 * Carries an error code, a cause string and a wrapped exception whose message and stack trace
 * stand in for this exception's own, and converts instances to and from XML. Conversion goes
 * through a generated JAXB class of the same simple name in the jaxbparsing package, using one
 * marshaller and one unmarshaller built once in the static initializer and shared by all threads.
 * Each use of them runs inside a block synchronized on one shared lock object, so conversions
 * happen one at a time.
 */
package com.zendanix.messaging.service;

import com.zendanix.messaging.service.jaxbparsing.StackElem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceException extends Exception
{
  private static final long serialVersionUID = 9186802893301293156L;
  private final static Logger logger = Logger.getLogger(ServiceException.class);
  protected String errorCode;
  protected Exception exception;
  protected String errorCause;
  private static Marshaller marshaller;
  private static Unmarshaller unmarshaller;
  /**
   * Used as a plain monitor by the synchronized blocks in toXML and fromXML.
   */
  private static ReentrantLock lock = new ReentrantLock();
  /** Reads the payload with no DTD and no external entities */
  private static final XMLInputFactory inputFactory = XMLInputFactory.newFactory();


  static
  {
    // Both properties are set before any parsing, so an incoming payload cannot pull in a DTD or
    // external entity content while it is read.
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    String packageName = com.zendanix.messaging.service.jaxbparsing.ServiceException.class.getPackage().getName();

    JAXBContext jc = null;
    try
    {
      // JAXB builds the context from every bound class in that package, so the package must
      // contain its ObjectFactory or index.
      jc = JAXBContext.newInstance(packageName);
    }
    catch (JAXBException e)
    {
      logger.log(Level.ERROR, "Unable to initialize JAXB", e);
    }

    if (jc != null)
    {
      try
      {
        marshaller = jc.createMarshaller();
        // Makes toXML produce indented, multi-line XML rather than one line.
        marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      }
      catch (JAXBException e)
      {
        logger.log(Level.ERROR, "Unable to create marshaller for ServiceException", e);
      }

      try
      {
        unmarshaller = jc.createUnmarshaller();
      }
      catch (JAXBException e)
      {
        logger.log(Level.ERROR, "Unable to create unmarshaller for ServiceException", e);
      }
    }
  }


  public ServiceException(String message, Exception ex, String errorCode)
  {
    super(message);
    this.errorCode = errorCode;
    this.exception = ex;
    // ex must not be null, because its toString() fills the error cause.
    this.errorCause = ex.toString();
  }


  /**
   * No message reaches the superclass, so the error text is available only through
   * getErrorMessage.
   */
  public ServiceException(com.zendanix.messaging.service.jaxbparsing.ServiceException ex)
  {
    errorCode = ex.getErrorCode();
    errorCause = ex.getErrorCause();
    exception = new Exception(ex.getErrorMessage());

    com.zendanix.messaging.service.jaxbparsing.ServiceException.StackTrace st = ex.getStackTrace();
    List<StackElem> exStack = null;
    if (st != null)
    {
      exStack = st.getStackElement();
      int len = exStack.size();
      StackTraceElement[] stack = new StackTraceElement[len];
      // Copies each XML stack element in order, so three elements in the payload become a
      // three-entry trace with the same first entry.
      for (int i = 0; i < len; ++i)
      {
        StackElem el = exStack.get(i);
        stack[i] = new StackTraceElement(el.getClassName(), el.getMethodName().getValue(), el.getFileName(), el.getLineNumber());
      }
      // Without a stack trace in the XML, the wrapped exception keeps the trace recorded when it
      // was created here.
      exception.setStackTrace(stack);
    }
  }


  public static String toXML(ServiceException exception)
  {
    com.zendanix.messaging.service.jaxbparsing.ServiceException exc = new com.zendanix.messaging.service.jaxbparsing.ServiceException(exception);

    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      synchronized (lock)
      {
        marshaller.marshal(exc, os);
      }
      // Converts the bytes using the platform default charset.
      return os.toString();
    }
    catch (JAXBException e)
    {
      logger.log(Level.ERROR, e);
    }
    // A marshalling failure is logged and yields an empty string, not an exception.
    return "";
  }


  public static ServiceException fromXML(byte[] xmlBytes)
  {

    com.zendanix.messaging.service.jaxbparsing.ServiceException se = null;
    try
    {
      synchronized (lock)
      {
        se = (com.zendanix.messaging.service.jaxbparsing.ServiceException) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(new ByteArrayInputStream(xmlBytes)));
      }
    }
    catch (JAXBException | XMLStreamException e)
    {
      logger.warn("Could not parse the payload and unmarshal the service exception XML!", e);
      // Callers must handle null, which is returned whenever the bytes are not valid exception
      // XML.
      return null;
    }

    return new ServiceException(se);
  }


  public static ServiceException fromXML(String data)
  {
    // The platform default charset encodes the text, which should match how toXML decoded it.
    return fromXML(data.getBytes());
  }


  public String getErrorCode()
  {
    return this.errorCode;
  }


  public String getErrorCause()
  {
    return errorCause;
  }


  public String getErrorMessage()
  {
    return exception.getMessage();
  }


  /**
   * Returns the wrapped exception's trace, which for instances read from XML is the remote one.
   */
  public StackTraceElement[] getStackTrace()
  {
    return exception.getStackTrace();
  }
}
