/*
 * Replaces the com.leuski.af.bb library (the author's own, not served): observes a list property
 * of a source bean and reports element changes (with their indexes when the list is an observable
 * one), and observes properties of the list's elements through nested observers. The old list it
 * reports is never null.
 */
package com.leuski.af.bb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.beansbinding.PropertyStateListener;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

import com.leuski.util.IndexSet;

public class ListObserver<S, V> {

	public interface ValueChangeListener<S, V> {
		void valueChanged(S inSource, Property<S, V> inProperty, V inOldValue, V inNewValue);
	}

	public interface IndexedValueChangeListener<S, V> extends ValueChangeListener<S, List<V>> {
		void elementsAdded(S inSource, Property<S, List<V>> inProperty, IndexSet inIndexes, List<V> inNewValues);

		void elementsRemoved(S inSource, Property<S, List<V>> inProperty, IndexSet inIndexes, List<V> inOldValues);

		void elementsReplaced(S inSource, Property<S, List<V>> inProperty, IndexSet inIndexes, List<V> inOldValues, List<V> inNewValues);
	}

	/** Reduces every change to elements added and elements removed. */
	public static abstract class AbstractIndexedValueChangeListener<S, V> implements IndexedValueChangeListener<S, V> {
		public abstract void elementsAdded(S inSource, Collection<V> inNewValues);

		public abstract void elementsRemoved(S inSource, Collection<V> inOldValues);

		@Override
		public void elementsAdded(S inSource, Property<S, List<V>> inProperty, IndexSet inIndexes, List<V> inNewValues) {
			elementsAdded(inSource, inNewValues);
		}

		@Override
		public void elementsRemoved(S inSource, Property<S, List<V>> inProperty, IndexSet inIndexes, List<V> inOldValues) {
			elementsRemoved(inSource, inOldValues);
		}

		@Override
		public void elementsReplaced(S inSource, Property<S, List<V>> inProperty, IndexSet inIndexes, List<V> inOldValues, List<V> inNewValues) {
			elementsRemoved(inSource, inOldValues);
			elementsAdded(inSource, inNewValues);
		}

		@Override
		public void valueChanged(S inSource, Property<S, List<V>> inProperty, List<V> inOldValue, List<V> inNewValue) {
			elementsRemoved(inSource, inOldValue);
			elementsAdded(inSource, inNewValue);
		}
	}

	/** A listener of one property of every element. */
	private static class ElementProperty<V, T> {
		final Property<V, T> property;
		final ValueChangeListener<V, T> listener;
		final Map<V, PropertyStateListener> bound = new IdentityHashMap<V, PropertyStateListener>();

		ElementProperty(Property<V, T> inProperty, ValueChangeListener<V, T> inListener) {
			property = inProperty;
			listener = inListener;
		}

		@SuppressWarnings("unchecked")
		void bind(V element) {
			PropertyStateListener l = e -> {
				if (e.getValueChanged()) {
					listener.valueChanged(element, property, (T) e.getOldValue(), (T) e.getNewValue());
				}
			};
			bound.put(element, l);
			property.addPropertyStateListener(element, l);
		}

		void unbind(V element) {
			PropertyStateListener l = bound.remove(element);
			if (l != null) {
				property.removePropertyStateListener(element, l);
			}
		}
	}

	private final Property<S, List<V>> mProperty;
	private final IndexedValueChangeListener<S, V> mListener;
	private final List<ListObserver<V, ?>> mChildren = new ArrayList<ListObserver<V, ?>>();
	private final List<ElementProperty<V, ?>> mElementProperties = new ArrayList<ElementProperty<V, ?>>();
	private final Map<S, Binding> mBindings = new IdentityHashMap<S, Binding>();

	private ListObserver(Property<S, List<V>> inProperty, IndexedValueChangeListener<S, V> inListener) {
		mProperty = inProperty;
		mListener = inListener;
	}

	public static <S, V> ListObserver<S, V> createObserver(Property<S, List<V>> inProperty, IndexedValueChangeListener<S, V> inListener) {
		return new ListObserver<S, V>(inProperty, inListener);
	}

	/** Binds the observer to every element of the list. */
	public ListObserver<S, V> addValueObserver(ListObserver<V, ?> inObserver) {
		mChildren.add(inObserver);
		return this;
	}

	/** Observes a property of every element of the list. */
	public <T> ListObserver<S, V> addValueObserver(Property<V, T> inProperty, ValueChangeListener<V, T> inListener) {
		mElementProperties.add(new ElementProperty<V, T>(inProperty, inListener));
		return this;
	}

	public ListObserver<S, V> bind(S inSource) {
		Binding b = new Binding(inSource);
		mBindings.put(inSource, b);
		b.start();
		return this;
	}

	public void unbind(S inSource) {
		Binding b = mBindings.remove(inSource);
		if (b != null) {
			b.stop();
		}
	}

	private void bindElements(List<V> inElements) {
		for (V v : inElements) {
			for (ListObserver<V, ?> c : mChildren) {
				c.bind(v);
			}
			for (ElementProperty<V, ?> p : mElementProperties) {
				p.bind(v);
			}
		}
	}

	private void unbindElements(List<V> inElements) {
		for (V v : inElements) {
			for (ListObserver<V, ?> c : mChildren) {
				c.unbind(v);
			}
			for (ElementProperty<V, ?> p : mElementProperties) {
				p.unbind(v);
			}
		}
	}

	private static IndexSet range(int index, int length) {
		IndexSet s = new IndexSet();
		for (int i = index; i < index + length; i++) {
			s.add(i);
		}
		return s;
	}

	/** The observation of one source. */
	private class Binding implements PropertyStateListener, ObservableListListener {
		private final S mSource;
		private List<V> mList = Collections.emptyList();
		private List<V> mCopy = new ArrayList<V>();

		Binding(S inSource) {
			mSource = inSource;
		}

		private List<V> read() {
			List<V> list = mProperty.isReadable(mSource) ? mProperty.getValue(mSource) : null;
			return list == null ? Collections.<V> emptyList() : list;
		}

		void start() {
			mProperty.addPropertyStateListener(mSource, this);
			attach(read());
			if (!mCopy.isEmpty()) {
				mListener.elementsAdded(mSource, mProperty, range(0, mCopy.size()), new ArrayList<V>(mCopy));
			}
		}

		void stop() {
			mProperty.removePropertyStateListener(mSource, this);
			detach();
		}

		private void attach(List<V> inList) {
			mList = inList;
			mCopy = new ArrayList<V>(inList);
			if (inList instanceof ObservableList) {
				((ObservableList<V>) inList).addObservableListListener(this);
			}
			bindElements(mCopy);
		}

		private void detach() {
			if (mList instanceof ObservableList) {
				((ObservableList<V>) mList).removeObservableListListener(this);
			}
			unbindElements(mCopy);
		}

		@Override
		public void propertyStateChanged(PropertyStateEvent pse) {
			List<V> list = read();
			if (list == mList) {
				return;
			}
			List<V> old = mCopy;
			detach();
			attach(list);
			mListener.valueChanged(mSource, mProperty, old, new ArrayList<V>(mCopy));
		}

		@Override
		public void listElementsAdded(ObservableList list, int index, int length) {
			List<V> added = new ArrayList<V>(mList.subList(index, index + length));
			mCopy.addAll(index, added);
			bindElements(added);
			mListener.elementsAdded(mSource, mProperty, range(index, length), added);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void listElementsRemoved(ObservableList list, int index, List oldElements) {
			List<V> removed = new ArrayList<V>(oldElements);
			mCopy.subList(index, index + removed.size()).clear();
			unbindElements(removed);
			mListener.elementsRemoved(mSource, mProperty, range(index, removed.size()), removed);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void listElementReplaced(ObservableList list, int index, Object oldElement) {
			V newElement = mList.get(index);
			mCopy.set(index, newElement);
			unbindElements(Collections.singletonList((V) oldElement));
			bindElements(Collections.singletonList(newElement));
			mListener.elementsReplaced(mSource, mProperty, range(index, 1), Collections.singletonList((V) oldElement), Collections.singletonList(newElement));
		}

		@Override
		public void listElementPropertyChanged(ObservableList list, int index) {
		}
	}
}
