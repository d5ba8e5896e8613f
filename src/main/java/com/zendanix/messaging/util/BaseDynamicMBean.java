/*
 * Exposes a SimpleStatCollectorImpl through JMX by reflection: the constructor gathers its getters
 * once, getAttribute calls them on each read, getMBeanInfo describes them, and invoke runs reset.
 * No attribute can be written.
 */
package com.zendanix.messaging.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * Dynamic MBean over a service's statistics: the public getters of the
 * collector are read-only attributes, reset() is an operation.
 */
public class BaseDynamicMBean implements DynamicMBean {

	private final SimpleStatCollectorImpl impl;
	/**
	 * Keyed by getter name without the get prefix; the TreeMap keeps the keys sorted, so
	 * getMBeanInfo lists attributes alphabetically.
	 */
	private final Map<String, Method> getters = new TreeMap<String, Method>();

	public BaseDynamicMBean(SimpleStatCollectorImpl impl) {
		this.impl = impl;
		// getMethods includes inherited public methods, so the Object check drops getClass; a
		// getter named getFoo becomes attribute Foo.
		for (Method method : SimpleStatCollectorImpl.class.getMethods()) {
			if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
					&& method.getDeclaringClass() != Object.class) {
				getters.put(method.getName().substring(3), method);
			}
		}
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		Method getter = getters.get(attribute);
		if (getter == null) {
			throw new AttributeNotFoundException(attribute);
		}
		try {
			Object value = getter.invoke(impl);
			// AtomicLong counters come back as their long value and any other result as its
			// toString; a null result fails here and is reported as a ReflectionException.
			return value instanceof AtomicLong ? ((AtomicLong) value).get() : value.toString();
		} catch (Exception e) {
			throw new ReflectionException(e, attribute);
		}
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		// Attributes whose read fails for any reason are skipped too, so the returned list can be
		// shorter than the names asked for.
		for (String attribute : attributes) {
			try {
				list.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (Exception e) {
				// unknown attributes are left out of the list
			}
		}
		return list;
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName() + " is read-only");
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		// Returning an empty list tells the caller that none of the attributes were set.
		return new AttributeList();
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
		// Only reset is supported; params and signature are ignored.
		if (!"reset".equals(actionName)) {
			throw new ReflectionException(new NoSuchMethodException(actionName), actionName);
		}
		impl.reset();
		return null;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
		for (Map.Entry<String, Method> e : getters.entrySet()) {
			// Types mirror getAttribute: long for AtomicLong getters, java.lang.String for
			// everything else; each attribute is readable and not writable.
			String type = e.getValue().getReturnType() == AtomicLong.class ? "long" : String.class.getName();
			attributes.add(new MBeanAttributeInfo(e.getKey(), type, e.getKey(), true, false, false));
		}
		MBeanOperationInfo reset = new MBeanOperationInfo("reset", "Resets the statistics", null, "void",
				MBeanOperationInfo.ACTION);
		return new MBeanInfo(SimpleStatCollectorImpl.class.getName(), "MOM service statistics",
				attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null,
				new MBeanOperationInfo[] { reset }, null);
	}
}
