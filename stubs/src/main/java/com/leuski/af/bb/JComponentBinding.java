/*
 * Replaces the com.leuski.af.bb library (the author's own, not served): a binding of a property of
 * the objects selected in a ListController to a widget. No selection and a selection of objects
 * with different values show placeholder values; the widget can be enabled only while the
 * selection can be edited; editingAllowed can forbid edits.
 */
package com.leuski.af.bb;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.beansbinding.PropertyStateListener;

import com.leuski.af.ListController;

public class JComponentBinding<SS, SV, TS, TV> extends AutoBinding<SS, SV, TS, TV> {

	/** The value of a property over the selection of a ListController. */
	static class SelectionProperty<SV> extends PropertyHelper<ListController<?>, SV> {
		private final BeanProperty<Object, Object> mProperty;
		private final BeanProperty<Object, Object> mEnablingProperty;
		private JComponentBinding<?, SV, ?, ?> mBinding;
		private ListController<?> mController;
		private final java.beans.PropertyChangeListener mControllerListener = e -> refresh();
		private final PropertyStateListener mElementListener = e -> refresh();
		private final List<Object> mWatched = new ArrayList<Object>();
		private Object mCached;

		SelectionProperty(String inName, String inEnablingName) {
			mProperty = BeanProperty.create(inName);
			mEnablingProperty = inEnablingName == null ? null : BeanProperty.create(inEnablingName);
		}

		private List<?> selection(ListController<?> lc) {
			return lc == null ? new ArrayList<Object>() : lc.getSelectedObjects();
		}

		/** A selection of one is never mixed. */
		private boolean mixed(List<?> sel) {
			Object first = mProperty.getValue(sel.get(0));
			for (Object o : sel.subList(1, sel.size())) {
				if (!Objects.equals(first, mProperty.getValue(o))) {
					return true;
				}
			}
			return false;
		}

		@Override
		@SuppressWarnings("unchecked")
		public SV getValue(ListController<?> lc) {
			List<?> sel = selection(lc);
			if (sel.isEmpty()) {
				return mBinding.mNoSelectionValue;
			}
			return mixed(sel) ? mBinding.mMultipleSelectionValue : (SV) mProperty.getValue(sel.get(0));
		}

		@Override
		public void setValue(ListController<?> lc, SV value) {
			for (Object o : selection(lc)) {
				mProperty.setValue(o, value);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public Class<? extends SV> getWriteType(ListController<?> lc) {
			List<?> sel = selection(lc);
			return (Class<? extends SV>) (sel.isEmpty() ? Object.class : mProperty.getWriteType(sel.get(0)));
		}

		/** Without a placeholder, no selection and mixed values cannot be read. */
		@Override
		public boolean isReadable(ListController<?> lc) {
			List<?> sel = selection(lc);
			return sel.isEmpty() ? mBinding.mNoSelectionValue != null : !mixed(sel) || mBinding.mMultipleSelectionValue != null;
		}

		/** What cannot be read is not written either, so that selecting never writes. */
		@Override
		public boolean isWriteable(ListController<?> lc) {
			List<?> sel = selection(lc);
			if (sel.isEmpty() || !isReadable(lc) || !mBinding.mEditingAllowed || (sel.size() > 1 && !mBinding.mAllowsEditingMultipleValuesSelection)) {
				return false;
			}
			if (mEnablingProperty != null) {
				for (Object o : sel) {
					if (!Boolean.TRUE.equals(mEnablingProperty.getValue(o))) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		protected void listeningStarted(ListController<?> lc) {
			mController = lc;
			lc.addPropertyChangeListener(mControllerListener);
			watch();
			mCached = getValue(lc);
		}

		@Override
		protected void listeningStopped(ListController<?> lc) {
			lc.removePropertyChangeListener(mControllerListener);
			unwatch();
			mController = null;
		}

		private void watch() {
			for (Object o : selection(mController)) {
				mWatched.add(o);
				mProperty.addPropertyStateListener(o, mElementListener);
				if (mEnablingProperty != null) {
					mEnablingProperty.addPropertyStateListener(o, mElementListener);
				}
			}
		}

		private void unwatch() {
			for (Object o : mWatched) {
				mProperty.removePropertyStateListener(o, mElementListener);
				if (mEnablingProperty != null) {
					mEnablingProperty.removePropertyStateListener(o, mElementListener);
				}
			}
			mWatched.clear();
		}

		/**
		 * Reports a new value to the binding, and updates the widget's enabling. A change of
		 * writeability alone is not reported: the binding would write the widget into the selection.
		 */
		void refresh() {
			if (mController == null) {
				return;
			}
			// the watched objects change with the selection only: a listener removed while an
			// object reports a change would still be called
			List<?> sel = selection(mController);
			boolean same = sel.size() == mWatched.size();
			for (int i = 0; same && i < sel.size(); i++) {
				same = sel.get(i) == mWatched.get(i);
			}
			if (!same) {
				unwatch();
				watch();
			}
			Object value = getValue(mController);
			Object old = mCached;
			mCached = value;
			if (!Objects.equals(value, old)) {
				firePropertyStateChange(new PropertyStateEvent(this, mController, true, old, value, false, isWriteable(mController)));
			}
			mBinding.updateEnabled();
		}
	}

	private SV mNoSelectionValue;
	private SV mMultipleSelectionValue;
	private boolean mConditionallySetsEnabled;
	private boolean mAllowsEditingMultipleValuesSelection = true;
	private boolean mEditingAllowed = true;
	private final SelectionProperty<SV> mSelectionProperty;

	@SuppressWarnings("unchecked")
	JComponentBinding(UpdateStrategy inStrategy, ListController<?> inController, SelectionProperty<SV> inProperty, TS inTarget, Property<TS, TV> inTargetProperty) {
		super(inStrategy, (SS) inController, (Property<SS, SV>) (Property<?, SV>) inProperty, inTarget, inTargetProperty, null);
		mSelectionProperty = inProperty;
		inProperty.mBinding = this;
	}

	public void setSourceNoSelectionValue(SV inValue) {
		mNoSelectionValue = inValue;
		mSelectionProperty.refresh();
	}

	public void setSourceMultipleSelectionValue(SV inValue) {
		mMultipleSelectionValue = inValue;
		mSelectionProperty.refresh();
	}

	public void setConditionallySetsEnabled(boolean inValue) {
		mConditionallySetsEnabled = inValue;
		updateEnabled();
	}

	public void setAllowsEditingMultipleValuesSelection(boolean inValue) {
		mAllowsEditingMultipleValuesSelection = inValue;
		mSelectionProperty.refresh();
	}

	public boolean isEditingAllowed() {
		return mEditingAllowed;
	}

	public void setEditingAllowed(boolean inValue) {
		boolean old = mEditingAllowed;
		mEditingAllowed = inValue;
		firePropertyChange("editingAllowed", old, inValue);
		mSelectionProperty.refresh();
	}

	void updateEnabled() {
		if (mConditionallySetsEnabled && getTargetObject() instanceof JComponent) {
			((JComponent) getTargetObject()).setEnabled(getSourceObject() != null
					&& mSelectionProperty.isWriteable((ListController<?>) getSourceObject()));
		}
	}

	@Override
	protected void bindImpl() {
		super.bindImpl();
		updateEnabled();
	}
}
