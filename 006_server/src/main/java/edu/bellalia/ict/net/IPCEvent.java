package edu.bellalia.ict.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface method whose call is sent as an IPC event with this command.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IPCEvent {
	/**
	 * Runtime retention is needed, as the dispatcher reads the annotation by reflection.
	 */
	String command();
}
