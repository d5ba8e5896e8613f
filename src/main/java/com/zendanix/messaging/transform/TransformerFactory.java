package com.zendanix.messaging.transform;

import com.zendanix.messaging.config.Transformation;
import com.zendanix.messaging.util.MessagingException;

import javax.jms.Message;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This factory class builds message transformer chains.
 */
public class TransformerFactory {
	
	private static final Logger logger = 
			Logger.getLogger(TransformerFactory.class.getName());

	/**
	 * Returns the chain of applicable transformers, headed by the default transformer
	 * @param transTypes bit mask of the transformation types to include
	 * @return The Message Transformer
	 * @throws MessagingException 
	 */
	public static MessageTransformer<Message> getMessageTransformer(int transTypes) 
			throws MessagingException {

		logger.log(Level.DEBUG, "Creating Transfomers of type " + transTypes);
		
		MessageTransformer<Message> chain = null;
		MessageTransformer<Message> msgTransformer = null;
		MessageTransformer<Message> startChain = null;
		
		// The order of Transformation.transformers decides the order of the chain.
		for (Transformation transformation : Transformation.transformers) {
			// Any load or instantiation failure aborts the whole chain with a critical error.
			try {
				// A type is included only when all of its bits are set in the mask. For example, a
				// type of 4 with a mask of 6 matches (4 & 6 = 4), but a mask of 3 does not.
				if (transformation.getTransType().value() == (transTypes & transformation.getTransType().value())) {
					ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
					Class<?> transClass = classLoader.loadClass(transformation.getTransformationClass());
					logger.log(Level.DEBUG, "Transformer class " + transClass.getName());
					// Each transformer class needs an accessible no-argument constructor.
					msgTransformer = (MessageTransformer<Message>) transClass.newInstance();
					if (chain != null) {
						chain.setNextTransformer(msgTransformer);
						chain = msgTransformer;
					} else {
						chain = msgTransformer;
						startChain = chain;
					}
				}
			} catch (Exception ex) {
				// Transformer class could not be loaded or instantiated
				throw new MessagingException(MessagingException.S_INVALID_TRANSFORMER,
						MessagingException.Severity.CRITICAL,
						"Transformation " + transformation.getTransformationClass() + " not found!", ex );
			}

		}
		
		// Set up the transfomer chain by making the defaults messgae transfomer handler the first
		msgTransformer = new DefaultMessageTransformer();
		// The default transformer always heads the chain. If nothing matched, its next transformer
		// is null.
		msgTransformer.setNextTransformer(startChain);
		
		return msgTransformer;
	}
}
