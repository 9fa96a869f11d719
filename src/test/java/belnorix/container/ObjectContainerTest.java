/*
 * Tests ObjectContainer.parseXml on inline XML: properties are read, a ref is wired through the
 * setter whose parameter accepts the target bean, each bean gets the container, and failures come
 * out as ContainerException.
 */
package belnorix.container;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import belnorix.exception.ContainerException;

class ObjectContainerTest {

	public static class Holder {
		public Object target;
		public ObjectContainer container;

		/**
		 * The parameter is StringBuilder, so invokeSetter matches it only when the target bean is
		 * a StringBuilder.
		 */
		public void setTarget(StringBuilder t) {
			target = t;
		}

		public void setObjectContainer(ObjectContainer c) {
			container = c;
		}
	}

	static ObjectContainer parse(String xml) throws ContainerException {
		ObjectContainer oc = new ObjectContainer();
		oc.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return oc;
	}

	@Test
	void beansAreCreatedWiredAndGivenTheContainer() throws Exception {
		ObjectContainer oc = parse("<container><property name=\"licensecheck\" value=\"true\"/>"
				+ "<property name=\"other\" value=\"no\"/>"
				+ "<bean name=\"sb\" class=\"java.lang.StringBuilder\"/>"
				+ "<bean name=\"h\" class=\"" + Holder.class.getName() + "\"><ref property=\"target\" bean=\"sb\"/></bean>"
				+ "</container>");
		Holder h = (Holder) oc.getBean("h");
		assertSame(oc.getBean("sb"), h.target);
		assertSame(oc, h.container);
		assertTrue(oc.getPropertyBool("licensecheck"));
		// "no" is neither "true" nor "1", so it reads false; a missing key passes null to
		// BooleanUtil.isTrue, which is also false.
		assertFalse(oc.getPropertyBool("other"));
		assertFalse(oc.getPropertyBool("missing"));
	}

	@Test
	void errorsAreContainerExceptions() throws Exception {
		// The unclosed root makes the XML parser fail, and parseXml wraps that failure.
		assertThrows(ContainerException.class, () -> parse("<container>"));
		assertThrows(ContainerException.class, () -> parse("<container><bean name=\"x\" class=\"no.such.Clazz\"/></container>"));
		// An empty container holds no beans, so getBean throws instead of returning null.
		assertThrows(ContainerException.class, () -> parse("<container/>").getBean("x"));
		// a ref to a bean defined further down is unknown at that point
		assertThrows(ContainerException.class, () -> parse("<container><bean name=\"h\" class=\"" + Holder.class.getName()
				+ "\"><ref property=\"target\" bean=\"sb\"/></bean><bean name=\"sb\" class=\"java.lang.StringBuilder\"/></container>"));
	}
}
