/*
 * Replaces the com.leuski.af.model library (the author's own, not served): a bean whose setters
 * bracket changes with willChangeValueForProperty/didChangeValueForProperty. A change is sent to
 * the property change listeners, also for the properties a getter lists in @DependentProperties,
 * and to the managed object context, which can undo it. Lists made by createObservableList report
 * their element changes the same way. The persistent attributes are the @Basic, non-@Transient
 * getters.
 */
package com.leuski.af.model;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Transient;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

public class ManagedObject {
	private final transient PropertyChangeSupport mSupport = new PropertyChangeSupport(this);
	private transient ManagedObjectContext mContext;
	private final transient Map<String, Object> mOldValues = new HashMap<String, Object>();

	public ManagedObjectContext getManagedObjectContext() {
		return mContext;
	}

	void setManagedObjectContext(ManagedObjectContext inContext) {
		mContext = inContext;
	}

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

	/** The bean properties of the class by name; the Introspector keeps what it found of a class. */
	private static Map<String, PropertyDescriptor> descriptors(Class<?> c) {
		Map<String, PropertyDescriptor> map = new LinkedHashMap<String, PropertyDescriptor>();
		try {
			for (PropertyDescriptor d : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
				map.put(d.getName(), d);
			}
		} catch (IntrospectionException ex) {
			throw new IllegalStateException(ex);
		}
		return map;
	}

	private PropertyDescriptor descriptor(String inName) {
		Map<String, PropertyDescriptor> descriptors = descriptors(getClass());
		PropertyDescriptor d = descriptors.get(inName);
		return d != null ? d : descriptors.get(Introspector.decapitalize(inName));
	}

	private String[] dependents(String inName) {
		PropertyDescriptor d = descriptor(inName);
		DependentProperties dp = d == null || d.getReadMethod() == null ? null : d.getReadMethod().getAnnotation(DependentProperties.class);
		return dp == null ? new String[0] : dp.value();
	}

	public Object getValueForProperty(String inName) {
		PropertyDescriptor d = descriptor(inName);
		if (d == null || d.getReadMethod() == null) {
			return null;
		}
		try {
			return d.getReadMethod().invoke(this);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot read " + inName, ex);
		}
	}

	public void setValueForProperty(String inName, Object inValue) {
		PropertyDescriptor d = descriptor(inName);
		if (d == null || d.getWriteMethod() == null) {
			throw new IllegalArgumentException("No writable property " + inName + " in " + getClass().getName());
		}
		try {
			d.getWriteMethod().invoke(this, convert(inValue, d.getPropertyType()));
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot write " + inName, ex);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Object v, Class<?> type) {
		if (v == null || type.isInstance(v)) {
			return v;
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == int.class || type == Integer.class) return n.intValue();
			if (type == long.class || type == Long.class) return n.longValue();
			if (type == float.class || type == Float.class) return n.floatValue();
			if (type == double.class || type == Double.class) return n.doubleValue();
			if (type == short.class || type == Short.class) return n.shortValue();
			if (type == byte.class || type == Byte.class) return n.byteValue();
			if (type == boolean.class || type == Boolean.class) return n.intValue() != 0;
		}
		if (type == boolean.class && v instanceof Boolean) return v;
		if (v instanceof String) {
			String s = (String) v;
			if (type == URI.class) return URI.create(s);
			if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, s);
			if (type == int.class || type == Integer.class) return Integer.valueOf(s);
			if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
		}
		if (type == String.class) return v.toString();
		return v;
	}

	public void willChangeValueForProperty(String inName) {
		mOldValues.put(inName, getValueForProperty(inName));
		for (String dep : dependents(inName)) {
			mOldValues.put(dep, getValueForProperty(dep));
		}
	}

	public void didChangeValueForProperty(String inName) {
		Object oldValue = mOldValues.remove(inName);
		Object newValue = getValueForProperty(inName);
		if (mContext != null) {
			mContext.noteChange(inName, () -> setValueForProperty(inName, oldValue), () -> setValueForProperty(inName, newValue));
		}
		firePropertyChange(inName, oldValue, newValue);
		for (String dep : dependents(inName)) {
			firePropertyChange(dep, mOldValues.remove(dep), getValueForProperty(dep));
		}
	}

	/**
	 * Wraps the list in an observable list whose element changes go to the context (undoable) and
	 * to the listeners of the property.
	 */
	protected <T> List<T> createObservableList(List<T> inList, String inPropertyName) {
		ObservableList<T> list = ObservableCollections.observableList(inList);
		list.addObservableListListener(new ObservableListListener() {
			private void changed(Runnable undo, Runnable redo) {
				if (mContext != null) {
					mContext.noteChange(inPropertyName, undo, redo);
				}
				mSupport.fireIndexedPropertyChange(inPropertyName, 0, null, list);
			}

			@Override
			public void listElementsAdded(ObservableList l, int index, int length) {
				List<T> added = new ArrayList<T>(list.subList(index, index + length));
				changed(() -> list.subList(index, index + length).clear(), () -> list.addAll(index, added));
			}

			@Override
			public void listElementsRemoved(ObservableList l, int index, List oldElements) {
				List<T> removed = new ArrayList<T>(oldElements);
				changed(() -> list.addAll(index, removed), () -> list.subList(index, index + removed.size()).clear());
			}

			@Override
			public void listElementReplaced(ObservableList l, int index, Object oldElement) {
				T newElement = list.get(index);
				changed(() -> list.set(index, (T) oldElement), () -> list.set(index, newElement));
			}

			@Override
			public void listElementPropertyChanged(ObservableList l, int index) {
			}
		});
		return list;
	}

	/** The names of the @Basic, non-@Transient properties, in a new set. */
	public Set<String> getPersistentAttributes() {
		Set<String> names = new HashSet<String>();
		for (PropertyDescriptor d : descriptors(getClass()).values()) {
			Method get = d.getReadMethod();
			if (get != null && get.isAnnotationPresent(Basic.class) && !get.isAnnotationPresent(Transient.class)) {
				names.add(d.getName());
			}
		}
		return names;
	}

	public Map<String, Object> getValuesForProperties(Set<String> inNames) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String name : inNames) {
			values.put(name, getValueForProperty(name));
		}
		return values;
	}

	/** Sets the properties named in both the map and the set, converting numbers as needed. */
	public void setValuesForProperties(Map<String, ?> inValues, Set<String> inNames) {
		for (String name : inNames) {
			if (inValues.containsKey(name)) {
				setValueForProperty(name, inValues.get(name));
			}
		}
	}

	public void setValuesForProperties(Map<String, ?> inValues) {
		setValuesForProperties(inValues, getPersistentAttributes());
	}
}
