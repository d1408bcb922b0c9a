/*
 * Builds the People tab. A person table is bound to a list controller holding the model's
 * speakers, and its selection drives three things: the editable first and last name fields, a
 * read-only avatar label, and the accounts table, whose content a converter derives from the
 * selected persons. A parent combo lists the default speaker and the speakers; it is rebuilt
 * whenever the selection or the model changes. A flag keeps its action listener from writing
 * parents while that rebuild runs. Add, remove, choose, login and avatar buttons hand this editor
 * to listener classes that act on the document and the selected rows.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.FileType;
import com.leuski.af.ListController;
import com.leuski.af.bb.BindingUtilities;

import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.Person;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * The People tab: the speakers with their names, parent and avatar, and the accounts of the
 * selected person, which can be added, removed, and logged in and out.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PersonEditor extends EditorPanel {
	// Its selection is the source for the name, avatar and parent fields and, through the accounts
	// binding, for the account list.
	final ListController<Person> mPersonList = new NewPersonController(this);
	// Its content is replaced each time the person selection changes, by the converter of the
	// selection binding built in the constructor.
	final ListController<Account> mAccountList = new NewAccountController(this);
	private final EditorDocument mDocument;
	private final JPanel mContentPane = new JPanel(new BorderLayout());
	private final JComboBox<Person> mParent = new JComboBox<Person>();
	// True only while expandParentList replaces the combo's model and selection, so the combo's
	// action listener does not assign parents during that rebuild.
	private boolean mUpdatingParents;

	public PersonEditor(EditorDocument inDocument) {
		mDocument = inDocument;
		JTable people = new JTable();
		people.setName("People");
		// READ strategy: the table shows the controller's content, and this binding never writes
		// cell values back.
		BindingUtilities.JTableBindingHelper tb = new BindingUtilities.JTableBindingHelper(SwingBindings.createJTableBinding(
				AutoBinding.UpdateStrategy.READ, mPersonList, BeanProperty.create("content"), people));
		tb.bindTableColumn(BeanProperty.create("name"), 100, 200, 1000, "name", null, String.class);
		// The content is set before the table binding is bound, so its first read already finds
		// the speakers.
		mPersonList.setContent(getModel().getSpeakers());
		tb.bind();

		JTable accounts = new JTable();
		accounts.setName("Accounts");
		BindingUtilities.JTableBindingHelper ta = new BindingUtilities.JTableBindingHelper(SwingBindings.createJTableBinding(
				AutoBinding.UpdateStrategy.READ, mAccountList, BeanProperty.create("content"), accounts));
		ta.bindTableColumn(BeanProperty.create("description"), 100, 300, 1000, "account", null, String.class);
		ta.bindTableColumn(BeanProperty.create("state"), 80, 120, 200, "status", null, String.class).setConverter(new AccountStatusConverter(this));

		BindingGroup bg = new BindingGroup();
		// The selected persons go through AccountsConverter into the account controller's content;
		// this group is bound before the accounts table so that table's first read sees the
		// converted accounts.
		Binding accountsOfPerson = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, mPersonList,
				BeanProperty.create("selectedObjects"), mAccountList, BeanProperty.create("content"));
		accountsOfPerson.setConverter(new AccountsConverter(this));
		bg.addBinding(accountsOfPerson);
		bg.bind();
		ta.bind();

		BindingUtilities.JTableSelectionBindingHelper th = new BindingUtilities.JTableSelectionBindingHelper(mPersonList, people);
		JTextField first = new JTextField(12);
		JTextField last = new JTextField(12);
		JLabel avatar = new JLabel();
		// The _ON_ACTION_OR_FOCUS_LOST variant writes the typed name back only on Enter or when
		// the field loses focus, not on each keystroke.
		th.addBindingConditionallySetEnabled(AutoBinding.UpdateStrategy.READ_WRITE, "firstName", first, BeanProperty.create("text_ON_ACTION_OR_FOCUS_LOST"));
		th.addBindingConditionallySetEnabled(AutoBinding.UpdateStrategy.READ_WRITE, "lastName", last, BeanProperty.create("text_ON_ACTION_OR_FOCUS_LOST"));
		// Read-only: the avatar is turned into the label's icon by a converter that gets this
		// editor.
		th.addBinding(AutoBinding.UpdateStrategy.READ, "avatar", avatar, BeanProperty.create("icon")).setConverter(new AvatarIconConverter(this));
		th.bindAndMakeDraggable(Person.class);
		new BindingUtilities.JTableSelectionBindingHelper(mAccountList, accounts).bindAndMakeDraggable(Account.class);

		// Refills the parent choices on each selection change, so the combo shows the parent of
		// the newly selected person.
		mPersonList.addPropertyChangeListener(e -> {
			if ("selectedObjects".equals(e.getPropertyName())) {
				expandParentList();
			}
		});
		// Gives the chosen parent to every selected person except the chosen one itself, so this
		// combo never makes a person its own parent; rebuilds and an empty choice are ignored.
		mParent.addActionListener(e -> {
			if (!mUpdatingParents && mParent.getSelectedItem() != null) {
				for (Person p : mPersonList.getSelectedObjects()) {
					if (p != mParent.getSelectedItem()) {
						p.setParent((Person) mParent.getSelectedItem());
					}
				}
			}
		});
		// Model changes can alter the speaker list, so the listener, given this editor, can
		// refresh the choices.
		getModel().addPropertyChangeListener(new ParentListListener(this));
		// Initial fill: no selection event has fired yet, so the combo starts with the full list,
		// disabled and with nothing chosen.
		expandParentList();

		JButton loadAvatar = new JButton(text("person_avatar_load"));
		loadAvatar.addActionListener(new LoadAvatarListener(this));
		JButton clearAvatar = new JButton(text("person_avatar_clear"));
		clearAvatar.addActionListener(new ClearAvatarListener(this));
		// The action supplies the behavior; the button's label is then replaced by the resource
		// text.
		JButton choose = new JButton(new ChoosePersonAction(this));
		choose.setText(text("person_choose"));
		JButton login = new JButton(text("account_login"));
		login.addActionListener(new LoginToggleListener(this));

		JPanel personButtons = buttons(mPersonList, people);
		personButtons.add(choose);
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(people), BorderLayout.CENTER);
		left.add(personButtons, BorderLayout.SOUTH);

		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel(text("person_firstName")));
		form.add(first);
		form.add(new JLabel(text("person_lastName")));
		form.add(last);
		form.add(new JLabel(text("person_parent")));
		form.add(mParent);
		JPanel avatarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		avatarPanel.add(avatar);
		avatarPanel.add(loadAvatar);
		avatarPanel.add(clearAvatar);

		JPanel accountPanel = new JPanel(new BorderLayout());
		accountPanel.setBorder(BorderFactory.createTitledBorder(text("person_accounts")));
		accountPanel.add(new JScrollPane(accounts), BorderLayout.CENTER);
		JPanel accountButtons = buttons(mAccountList, accounts);
		accountButtons.add(login);
		accountPanel.add(accountButtons, BorderLayout.SOUTH);

		JPanel right = new JPanel(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout());
		top.add(form, BorderLayout.NORTH);
		top.add(avatarPanel, BorderLayout.CENTER);
		right.add(top, BorderLayout.NORTH);
		right.add(accountPanel, BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		split.setName("window_people_divider");
		mContentPane.add(split, BorderLayout.CENTER);
	}

	// Reads the application's shared bundle, so the bundle must be set, as the main entry does,
	// before this editor is built.
	private static String text(String inKey) {
		return Application.sharedInstance().getResourceBundle().getString(inKey);
	}

	// A + and - pair whose actions come from the list controller and work on the rows of the given
	// table.
	private static JPanel buttons(ListController<?> inList, JTable inTable) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		JButton add = new JButton("+");
		JButton remove = new JButton("-");
		BindingUtilities.setButtonWithAction(add, inList.makeInsertAction(inTable));
		BindingUtilities.setButtonWithAction(remove, inList.makeRemoveAction(inTable));
		panel.add(add);
		panel.add(remove);
		return panel;
	}

	EditorDocument getDocument() {
		return mDocument;
	}

	EditorModel getModel() {
		return mDocument.getModel();
	}

	@Override
	public JComponent getContentPane() {
		return mContentPane;
	}

	/**
	 * Reads the accounts of the selected person from a person file chosen in the person folder.
	 */
	void choosePerson() {
		// Works only with exactly one selected person; with none or several it does nothing.
		if (mPersonList.getSelectedObjects().size() != 1) {
			return;
		}
		// The dialog offers the application's registered file types and opens in the document's
		// person folder.
		JFileChooser chooser = Application.sharedInstance().makeOpenFileDialog(Application.sharedInstance().getFileTypes());
		chooser.setCurrentDirectory(mDocument.getPersonDirectory());
		if (chooser.showOpenDialog(mDocument.getWindow()) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			try {
				// The type is looked up from the chosen file's URL, so the document reads the file
				// with the matching reader.
				FileType type = Application.sharedInstance().fileTypeForURL(f.toURI().toURL());
				mDocument.readPersonFromURL(mPersonList.getSelectedObjects().get(0), f.toURI().toURL(), type);
			} catch (IOException ex) {
				// A read failure is reported through the document, not thrown to the button.
				mDocument.presentError(ex);
			}
		}
	}

	/**
	 * Lists the possible parents (the default speaker and the speakers) and shows the selected
	 * person's parent.
	 */
	void expandParentList() {
		mUpdatingParents = true;
		List<Person> parents = new ArrayList<Person>();
		// The default speaker is always the first choice, at index 0, ahead of the speakers.
		parents.add(getModel().getDefaultSpeaker());
		parents.addAll(getModel().getSpeakers());
		mParent.setModel(new DefaultComboBoxModel<Person>(parents.toArray(new Person[0])));
		List<Person> selected = mPersonList.getSelectedObjects();
		// With one selected person its parent is shown; with none or several the combo shows no
		// choice, so a multi-selection starts blank.
		mParent.setSelectedItem(selected.size() == 1 ? selected.get(0).getParent() : null);
		// Enabled for one or more persons; a choice then applies to every selected person through
		// the action listener.
		mParent.setEnabled(!selected.isEmpty());
		mUpdatingParents = false;
	}
}
