/*
 * Stand-in for the Jitsi configuration service (not served by any registry): the properties are
 * kept in a file of the app; its bundle activator registers it in OSGi.
 */
package org.jitsi.impl.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ConfigurationServiceImpl implements ConfigurationService, BundleActivator {
	private final File file;
	private final Properties properties = new Properties();

	public ConfigurationServiceImpl(File file) {
		this.file = file;
	}

	public synchronized void start(BundleContext context) throws IOException {
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		context.registerService(ConfigurationService.class, this, null);
	}

	public void stop(BundleContext context) {
	}

	public synchronized List<String> getPropertyNamesByPrefix(String prefix, boolean exactPrefixMatch) {
		List<String> names = new ArrayList<String>();
		for (String name : properties.stringPropertyNames()) {
			if (exactPrefixMatch ? name.lastIndexOf('.') == prefix.length() && name.startsWith(prefix + ".")
					: name.startsWith(prefix)) {
				names.add(name);
			}
		}
		return names;
	}

	public synchronized String getString(String propertyName) {
		return properties.getProperty(propertyName);
	}

	/**
	 * Setting a property here notifies no listeners and writes the whole file on every call,
	 * unlike Jitsi's service, which fires property change events.
	 */
	public synchronized void setProperty(String propertyName, Object value) {
		if (value == null) {
			properties.remove(propertyName);
		} else {
			properties.setProperty(propertyName, value.toString());
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save " + file, e);
		}
	}
}
