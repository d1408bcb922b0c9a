/*
 * Replaces the com.leuski.util library (the author's own, not served): a bean that broadcasts
 * property changes.
 */
package com.leuski.util.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class PropertyChangeBroadcasterAdapter {
	private final PropertyChangeSupport mSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener l) {
		mSupport.addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener l) {
		mSupport.addPropertyChangeListener(property, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		mSupport.removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener l) {
		mSupport.removePropertyChangeListener(property, l);
	}

	public void firePropertyChange(String property, Object oldValue, Object newValue) {
		mSupport.firePropertyChange(property, oldValue, newValue);
	}
}
