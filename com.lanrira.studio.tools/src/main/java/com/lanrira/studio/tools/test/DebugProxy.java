/*
 * Wraps an object in a JDK dynamic proxy that logs each call at trace level, under the wrapped
 * class's logger, and then forwards the call to the object. newInstance gathers the interfaces the
 * proxy implements, and invoke does the logging and forwarding.
 */
package com.lanrira.studio.tools.test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugProxy implements InvocationHandler {
	
	private final Log logger;

	private final Object obj;

	public static Object newInstance(Object obj) {
		List<Class<?>> interfaces = new ArrayList<Class<?>>();
		
		// Walks from the concrete class up to, but not including, Object, adding each directly
		// declared interface once. The proxy can be cast only to these interfaces, not to the
		// class itself.
		Class<?> currClazz = obj.getClass();
		while (currClazz != null) {
			if (currClazz.equals(Object.class)) {
				currClazz = null;
			} else {
				for (Class<?> currInterface : currClazz.getInterfaces()) {
					if (!interfaces.contains(currInterface)) {
						interfaces.add(currInterface);
					}
				}
				currClazz = currClazz.getSuperclass();
			}
		}
	    Class<?>[] interfaceArray = new Class<?>[interfaces.size()];
	    return Proxy.newProxyInstance(
	    		obj.getClass().getClassLoader(),
	    		interfaces.toArray(interfaceArray),
	    		new DebugProxy(obj));
	}

	private DebugProxy(Object obj) {
		this.obj = obj;
		this.logger = LogFactory.getLog(obj.getClass());
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			if (logger.isTraceEnabled()) {
				logger.trace("Invoking " + method.getDeclaringClass().getSimpleName() + "." + method.getName() 
						+ "(), args: " + argsToString(args));
			}
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// The method's own exception is printed and rethrown unwrapped, so callers see the
			// same exception they would get without the proxy.
			e.getCause().printStackTrace();
			throw e.getTargetException();
		}
		catch (Exception e) {
			throw new RuntimeException("unexpected invocation exception: " + e.getMessage(), e);
		}
	}
	
	private String argsToString(Object[] args) {
		if (args == null) {
			// Proxies pass null args for methods with no parameters; for args 1 and "a" the result
			// is "1, a".
			return "<none>";
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; ++i) {
			sb.append(args[i]);
			if (i < args.length - 1) {
				sb.append(", ");
			}
		}
		
		return sb.toString();
	}
}
