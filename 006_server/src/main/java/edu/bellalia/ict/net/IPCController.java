package edu.bellalia.ict.net;

import edu.bellalia.ict.nl.vhmsg.VHBridge;

import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sends IPC events on the VH message bus: a call of an @IPCEvent method of a dispatcher sends
 * "command argument", a JAXB element as XML and anything else as its text.
 */
public class IPCController {
	private final VHBridge mBridge;

	public IPCController(VHBridge inBridge) {
		mBridge = inBridge;
	}

	@SuppressWarnings("unchecked")
	public <T> T eventDispatcher(Class<T> inInterface) {
		// Every call of the interface goes to the bus; methods must return void or an object, as
		// the handler always returns null.
		return (T) Proxy.newProxyInstance(inInterface.getClassLoader(), new Class<?>[] {inInterface}, (proxy, method, args) -> {
			// Each method called must carry @IPCEvent.
			IPCEvent event = method.getAnnotation(IPCEvent.class);
			// A method without arguments sends an empty argument; only the first argument is ever
			// sent.
			Object arg = args == null || args.length == 0 ? "" : args[0];
			// A send that fails becomes an unchecked exception, since the interface methods
			// declare none.
			if (!mBridge.send(event.command(), text(arg))) {
				throw new IllegalStateException("Not connected to the VH message bus");
			}
			return null;
		});
	}

	private static String text(Object inArgument) throws JAXBException {
		// Only classes annotated @XmlRootElement are marshalled; a JAXB context is made on every
		// call.
		if (inArgument.getClass().isAnnotationPresent(XmlRootElement.class)) {
			StringWriter xml = new StringWriter();
			JAXBContext.newInstance(inArgument.getClass()).createMarshaller().marshal(inArgument, xml);
			return xml.toString();
		}
		return String.valueOf(inArgument);
	}
}
