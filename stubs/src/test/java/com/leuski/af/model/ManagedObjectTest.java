package com.leuski.af.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Transient;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;
import org.junit.Test;

import com.leuski.af.ObservableUndoManager;
import com.leuski.af.bb.ListObserver;

public class ManagedObjectTest {

	public static class Item extends ManagedObject {
		private int mCount;
		private float mWeight;
		private List<String> mTags = createObservableList(new ArrayList<String>(), "tags");

		@Basic
		@DependentProperties("double")
		public int getCount() {
			return mCount;
		}

		public void setCount(int inCount) {
			willChangeValueForProperty("count");
			mCount = inCount;
			didChangeValueForProperty("count");
		}

		@Basic
		@Transient
		public int getDouble() {
			return 2 * mCount;
		}

		@Basic
		public float getWeight() {
			return mWeight;
		}

		public void setWeight(float inWeight) {
			willChangeValueForProperty("weight");
			mWeight = inWeight;
			didChangeValueForProperty("weight");
		}

		public List<String> getTags() {
			return mTags;
		}
	}

	@Test
	public void changesAreSentAndUndoneThroughTheContext() {
		ManagedObjectContext context = new ManagedObjectContext();
		ObservableUndoManager undo = new ObservableUndoManager();
		context.setUndoManager(undo);
		Item item = new Item();
		context.insertObject(item);
		context.processPendingChanges();
		List<String> heard = new ArrayList<String>();
		item.addPropertyChangeListener(e -> heard.add(e.getPropertyName() + "=" + e.getNewValue()));

		item.setCount(3);
		assertEquals(List.of("count=3", "double=6"), heard);
		assertTrue(context.hasChanges());
		item.getTags().add("a");
		undo.undo();
		assertTrue(item.getTags().isEmpty());
		undo.undo();
		assertEquals(0, item.getCount());
		undo.redo();
		assertEquals(3, item.getCount());

		// a change made while registration is off is no edit of its own
		undo.setUndoRegistrationEnabled(false);
		item.setCount(5);
		undo.setUndoRegistrationEnabled(true);
		undo.undo();
		assertEquals(0, item.getCount());
	}

	@Test
	public void observableListNotifiesListObserver() {
		Item item = new Item();
		item.getTags().add("first");
		List<String> heard = new ArrayList<String>();
		ListObserver.createObserver(BeanProperty.<Item, List<String>> create("tags"),
				new ListObserver.AbstractIndexedValueChangeListener<Item, String>() {
					@Override
					public void elementsAdded(Item inSource, Collection<String> inNewValues) {
						heard.add("+" + inNewValues);
					}

					@Override
					public void elementsRemoved(Item inSource, Collection<String> inOldValues) {
						heard.add("-" + inOldValues);
					}
				}).bind(item);
		item.getTags().add("second");
		item.getTags().remove("first");
		item.getTags().set(0, "third");
		assertEquals(List.of("+[first]", "+[second]", "-[first]", "-[second]", "+[third]"), heard);
	}

	@Test
	public void persistentAttributesAndPlistNumbers() {
		Item item = new Item();
		assertEquals(java.util.Set.of("count", "weight"), item.getPersistentAttributes());
		item.getPersistentAttributes().remove("count");
		assertEquals(2, item.getPersistentAttributes().size());

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("count", 7L);
		values.put("weight", 0.5);
		values.put("unknown", 1);
		item.setValuesForProperties(values);
		assertEquals(7, item.getCount());
		assertEquals(0.5f, item.getWeight(), 0);
		assertEquals(Map.of("count", 7, "weight", 0.5f), item.getValuesForProperties(item.getPersistentAttributes()));
	}
}
