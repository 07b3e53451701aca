/*
 * Stand-in for the Jitsi configuration service (not served by any registry): named string
 * properties kept by the app.
 */
package org.jitsi.service.configuration;

import java.util.List;

public interface ConfigurationService {

	/**
	 * The names of the properties starting with prefix; with exactPrefixMatch only those directly
	 * under it (prefix + "." + a name holding no further dot).
	 */
	List<String> getPropertyNamesByPrefix(String prefix, boolean exactPrefixMatch);

	String getString(String propertyName);

	/** Sets the property; a null value removes it. */
	void setProperty(String propertyName, Object value);
}
