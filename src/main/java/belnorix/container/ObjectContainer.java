/*
 * Holds the program's named beans and properties, read from an XML file of this form:
 *
 *   <container>
 *     <property name="licensecheck" value="true"/>
 *     <bean name="appConfig" class="x.AppConfig"/>
 *     <bean name="service" class="x.Service"><ref property="appConfig" bean="appConfig"/></bean>
 *   </container>
 *
 * Properties are read first, then each bean is created in document order through its
 * no-argument constructor. A ref calls the bean's setter for the property with a bean defined
 * above it, and a bean with a setObjectContainer method that takes this container gets it.
 */
package belnorix.container;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import belnorix.exception.ContainerException;
import belnorix.util.BooleanUtil;

public class ObjectContainer {
	protected Map<String, Object> beans = new LinkedHashMap<>();
	protected Map<String, String> properties = new HashMap<>();

	public void parseXml(InputStream is) throws ContainerException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception ex) {
			throw new ContainerException(ex);
		}
		NodeList props = doc.getDocumentElement().getElementsByTagName("property");
		for (int x = 0; x < props.getLength(); x++) {
			Element p = (Element) props.item(x);
			properties.put(p.getAttribute("name"), p.getAttribute("value"));
		}
		NodeList beanNodes = doc.getDocumentElement().getElementsByTagName("bean");
		for (int x = 0; x < beanNodes.getLength(); x++) {
			Element b = (Element) beanNodes.item(x);
			String name = b.getAttribute("name");
			Object bean;
			try {
				bean = Class.forName(b.getAttribute("class")).getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				throw new ContainerException(new Exception("Error creating bean " + name + ": " + ex, ex));
			}
			NodeList refs = b.getElementsByTagName("ref");
			for (int r = 0; r < refs.getLength(); r++) {
				Element ref = (Element) refs.item(r);
				Object target = getBean(ref.getAttribute("bean"));
				String prop = ref.getAttribute("property");
				invokeSetter(bean, "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1), target);
			}
			invokeSetter(bean, "setObjectContainer", this);
			beans.put(name, bean);
		}
	}

	/**
	 * Calls the one-argument method of that name whose parameter takes the value; a bean without
	 * such a method is left as it is.
	 */
	protected void invokeSetter(Object bean, String methodName, Object value) throws ContainerException {
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0].isInstance(value)) {
				try {
					m.invoke(bean, value);
				} catch (Exception ex) {
					throw new ContainerException(ex);
				}
				return;
			}
		}
	}

	public Object getBean(String name) throws ContainerException {
		if (!beans.containsKey(name)) {
			throw new ContainerException("Unknown bean: " + name);
		}
		return beans.get(name);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * A property that is missing counts as false.
	 */
	public boolean getPropertyBool(String name) {
		return BooleanUtil.isTrue(properties.get(name));
	}
}
