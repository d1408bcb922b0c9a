/*
 * Builds an editor settings panel and wires it to the document's model. The top rows hold a
 * question-format selector and an answer-format selector. Below them sit a category table and a
 * token table, each with its own detail fields and add and remove buttons. The constructor calls
 * setupUI to create and lay out every component. It then creates two list controllers, binds the
 * table columns to them, and ties each detail field to the current selection through beans
 * binding. Selecting a category loads its tokens into the token list, and the category's writable
 * flag is copied into writableCategorySelected, which enables or disables ID editing and token
 * insertion or removal.
 */
package edu.bellalia.ict.npc.editor;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.leuski.af.ListController;
import com.leuski.af.bb.BindingUtilities;
import com.leuski.af.bb.JComponentBinding;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorToken;
import edu.bellalia.ict.npc.editor.model.processor.ProcessorFactory;
import edu.bellalia.ict.npc.editor.view.ColorSquare;
import edu.bellalia.ict.npc.editor.view.EditorCellRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXColorSelectionButton;

/**
 * Holds one piece of panel-level state, writableCategorySelected, exposed as a bean property.
 * Binding code writes it from the selected category and reads it to switch editing controls on and
 * off. Change events go through firePropertyChange from the superclass.
 */
public class SettingsPanel extends EditorPanel {

    /**
     * Lists the ProcessorFactory providers; the selected item is read from and written to the
     * processorProvider of the model's questions.
     */
    private JComboBox mQuestionFormatComboBox;
    /**
     * Same as the question selector, but bound to the processorProvider of the model's answers.
     */
    private JComboBox mAnswerFormatComboBox;
    /**
     * Bound with the text_ON_ACTION_OR_FOCUS_LOST property, so a typed name reaches the token only
     * on Enter or when focus leaves the field.
     */
    private JTextField mTokenNameTextField;
    private JTextField mCategoryNameTextField;
    /**
     * Its background is bound to the selected token's color and shows gray when there is no single
     * token color to show.
     */
    private JXColorSelectionButton mTokenColorButton;
    private JButton mAddCategoryButton;
    private JButton mRemoveCategoryButton;
    private JButton mAddTokenButton;
    private JButton mRemoveTokenButton;
    /**
     * Shows one column, each category's name, read from mCategoryList's content.
     */
    private JTable mCategoryTable;
    /**
     * Shows two columns, a color swatch and the name, read from mTokenList's content.
     */
    private JTable mTokenTable;
    /**
     * Root of the whole component tree, returned by both getContentPane and
     * $$$getRootComponent$$$.
     */
    private JPanel mContentPane;
    private JTextField mCategoryDescriptionTextField;
    private JTextField mTokenDescriptionTextField;
    /**
     * These five checkboxes edit boolean flags of the selected category; the two popup-menu
     * checkboxes and the chat checkbox also pass a second category property name to the binding
     * helper.
     */
    private JCheckBox mUseCategoryForAnswersCheckBox;
    private JCheckBox mUseCategoryForQuestionsCheckBox;
    private JCheckBox mUseCategoryInClassificationCheckBox;
    private JCheckBox mShowAnswerPopupMenuCheckBox;
    private JCheckBox mShowQuestionPopupMenuCheckBox;
    /**
     * Editable only while writableCategorySelected is true, through the editingAllowed binding set
     * up in the constructor.
     */
    private JTextField mCategoryIDTextField;
    private JTextField mTokenIDTextField;
    private JCheckBox mShowChatPopupMenuCheckBox;
    /**
     * Assigned once in the constructor from the document and returned by getModel.
     */
    private EditorModel mModel;
    /**
     * Its content is the model's category list; the category table and its selection helper both
     * read from it.
     */
    ListController<EditorCategory> mCategoryList;
    /**
     * Its content is replaced by the selected category's tokens through a READ_WRITE binding, so
     * the token table always shows the tokens of the current category.
     */
    private ListController<Token> mTokenList;

    public static final String kPropertyCategoryList = "categoryList";
    public static final String kPropertyTokenList = "tokenList";
    /**
     * Must match the "writableCategorySelected" string passed to BeanProperty.create in the
     * constructor, because those bindings find the property by name and the setter fires its
     * change event under this constant.
     */
    public static final String kPropertyWritableCategorySelected = "writableCategorySelected";

    /**
     * Copied from the selected category's writable property; it starts false and changes only
     * through the setter so that listeners are notified.
     */
    private boolean mWritableCategorySelected;

    /**
     * The order of steps matters. Components must exist before any binding refers to them, and the
     * controllers and the model must be set before the bindings that use them are created.
     */
    public SettingsPanel(EditorDocument inDocument) {
        // Runs first because every later step dereferences component fields, which are null until
        // setupUI assigns them.
        setupUI();

        // Both controllers are built before initCategoryTable and initTokenTable, because those
        // table bindings use the controllers as their source objects.
        mCategoryList = new NewCategoryController(this);

        mTokenList = new NewTokenController(this);

        // False means nothing writable is selected, so the gated controls start disabled until a
        // writable category is picked.
        mWritableCategorySelected = false;

        // Set before the first getModel call, which reads the category list two steps later.
        mModel = inDocument.getModel();

        initCategoryTable();
        initTokenTable();

        // The controller takes the model's category collection as its content, and the category
        // table rows are read from that collection through the binding made in initCategoryTable.
        mCategoryList.setContent(getModel().getCategories());

        // Collects the bindings that do not go through a selection helper; none of them takes
        // effect until bg.bind() at the end of the constructor.
        BindingGroup bg = new BindingGroup();

        // Pairs the category controller with the category table; each property name passed below
        // is looked up on the selected category.
        BindingUtilities.JTableSelectionBindingHelper th = new BindingUtilities.JTableSelectionBindingHelper(mCategoryList, mCategoryTable);
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "name",
                mCategoryNameTextField,
                BeanProperty.create("text"));

        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "description",
                mCategoryDescriptionTextField,
                BeanProperty.create("text"));

        // The returned Binding is kept so its editingAllowed flag can be driven separately from
        // the plain enabled state.
        Binding b = th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "ID",
                mCategoryIDTextField,
                BeanProperty.create("text"));

        // One-way from the panel to the ID binding, so a category's ID can be edited only while
        // the selected category is writable.
        bg.addBinding(Bindings.createAutoBinding(
                AutoBinding.UpdateStrategy.READ,
                SettingsPanel.this,
                BeanProperty.create("writableCategorySelected"),
                b, BeanProperty.create("editingAllowed")));

        // The only link from the selection to writableCategorySelected; every gating binding in bg
        // reads the panel property that this binding keeps current.
        th.addBinding(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "writable",
                SettingsPanel.this,
                BeanProperty.create("writableCategorySelected"));

        // Passes null as the extra argument, whereas the popup-menu checkboxes pass a category
        // flag name in that position.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "answerCategory",
                mUseCategoryForAnswersCheckBox,
                BeanProperty.create("selected"), null);

        // Passes "answerCategory" as the extra argument, linking this checkbox to the
        // answer-category flag edited by the checkbox just before it.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "answerEditingAllowed",
                mShowAnswerPopupMenuCheckBox,
                BeanProperty.create("selected"),
                "answerCategory");

        // Passes null as the extra argument, the same as the answer-category checkbox.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "questionCategory",
                mUseCategoryForQuestionsCheckBox,
                BeanProperty.create("selected"), null);

        // Passes "questionCategory" as the extra argument, mirroring the answer popup-menu
        // binding.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "questionEditingAllowed",
                mShowQuestionPopupMenuCheckBox,
                BeanProperty.create("selected"),
                "questionCategory");

        // Passes "questionCategory" as its extra argument, the same name the question popup-menu
        // checkbox uses.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "chatEditingAllowed",
                mShowChatPopupMenuCheckBox,
                BeanProperty.create("selected"),
                "questionCategory");

        // Passes null as the extra argument, like the other two category-level checkboxes.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "classifierCategory",
                mUseCategoryInClassificationCheckBox,
                BeanProperty.create("selected"), null);

        // Pushes the selected category's tokens into mTokenList's content, which swaps the rows of
        // the token table whenever the category selection changes.
        th.addBinding(AutoBinding.UpdateStrategy.READ_WRITE,
                "tokens",
                mTokenList,
                BeanProperty.create("content"));

        // Called once, after all of this helper's property bindings have been added.
        th.bindAndMakeDraggable();

        // Removing a category is allowed only while the selected category is writable; this group
        // adds no condition on inserting one.
        bg.addBinding(Bindings.createAutoBinding(
                AutoBinding.UpdateStrategy.READ,
                SettingsPanel.this,
                BeanProperty.create("writableCategorySelected"),
                mCategoryList, BeanProperty.create("allowingRemoval")));

        // Each button takes an action built by the controller for the given table, so the action
        // operates on that table.
        BindingUtilities.setButtonWithAction(mAddCategoryButton,
                mCategoryList.makeInsertAction(mCategoryTable));

        BindingUtilities.setButtonWithAction(mRemoveCategoryButton,
                mCategoryList.makeRemoveAction(mCategoryTable));

        // Reuses the variable for a second helper that pairs the token controller with the token
        // table; the category helper was already bound by bindAndMakeDraggable.
        th = new BindingUtilities.JTableSelectionBindingHelper(mTokenList, mTokenTable);
        // The _ON_ACTION_OR_FOCUS_LOST variant commits only on Enter or loss of focus. The
        // description and ID fields use plain "text" and update the token on each edit.
        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "name",
                mTokenNameTextField,
                BeanProperty.create("text_ON_ACTION_OR_FOCUS_LOST"));

        th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "description",
                mTokenDescriptionTextField,
                BeanProperty.create("text"));

        // Reassigns b to the token ID binding so it can be gated the same way as the category ID.
        b = th.addBindingConditionallySetEnabled(
                AutoBinding.UpdateStrategy.READ_WRITE,
                "ID",
                mTokenIDTextField,
                BeanProperty.create("text"));

        // The token ID is editable only while the selected category, not the token, is writable.
        bg.addBinding(
                Bindings.createAutoBinding(
                        AutoBinding.UpdateStrategy.READ,
                        SettingsPanel.this,
                        BeanProperty.create("writableCategorySelected"),
                        b, BeanProperty.create("editingAllowed")));

        // Binds the selected token's color to the button background in both directions, so a new
        // color picked with the button is written back to the token.
        JComponentBinding<ListController, Color, JButton, Color> cb =
                th.addBinding(
                        AutoBinding.UpdateStrategy.READ_WRITE,
                        "color",
                        mTokenColorButton,
                        BeanProperty.create("background"));

        // Gray is shown when no token is selected, when the token's color is null, and when
        // several tokens are selected.
        cb.setSourceNoSelectionValue(Color.gray);
        cb.setSourceNullValue(Color.gray);
        cb.setSourceMultipleSelectionValue(Color.gray);
        // Also disables the button when there is no single editable selection.
        cb.setConditionallySetsEnabled(true);
        // With several tokens selected, the button does not push one color to all of them.
        cb.setAllowsEditingMultipleValuesSelection(false);

        // Passes EditorToken.class, unlike the category helper, which calls bindAndMakeDraggable
        // with no argument.
        th.bindAndMakeDraggable(EditorToken.class);


        // Adding a token is possible only while the selected category is writable.
        bg.addBinding(
                Bindings.createAutoBinding(
                        AutoBinding.UpdateStrategy.READ,
                        SettingsPanel.this,
                        BeanProperty.create("writableCategorySelected"),
                        mTokenList, BeanProperty.create("allowingInsertion")));

        // Removing a token follows the same rule, so tokens of a non-writable category stay fixed.
        bg.addBinding(Bindings.createAutoBinding(
                AutoBinding.UpdateStrategy.READ,
                SettingsPanel.this,
                BeanProperty.create("writableCategorySelected"),
                mTokenList, BeanProperty.create("allowingRemoval")));

        // The add and remove token actions are created for the token table, matching the category
        // buttons.
        BindingUtilities.setButtonWithAction(mAddTokenButton,
                mTokenList.makeInsertAction(mTokenTable));

        BindingUtilities.setButtonWithAction(mRemoveTokenButton,
                mTokenList.makeRemoveAction(mTokenTable));

        // Fills the question combo's items from the factory's provider list; READ means later
        // changes flow only from the list to the combo.
        bg.addBinding(
                BindingUtilities.createJComboBoxBinding(
                        AutoBinding.UpdateStrategy.READ,
                        ProcessorFactory.defaultFactory().getProviders(),
                        mQuestionFormatComboBox));

        // The same provider list fills the answer combo, so both selectors offer the same choices.
        bg.addBinding(
                BindingUtilities.createJComboBoxBinding(
                        AutoBinding.UpdateStrategy.READ,
                        ProcessorFactory.defaultFactory().getProviders(),
                        mAnswerFormatComboBox));

        // READ_WRITE: choosing a format stores its provider on the model's questions, and a
        // provider changed in the model updates the combo's selection.
        bg.addBinding(
                Bindings.createAutoBinding(
                        AutoBinding.UpdateStrategy.READ_WRITE,
                        getModel().getQuestions(),
                        BeanProperty.create("processorProvider"),
                        mQuestionFormatComboBox,
                        BeanProperty.create("selectedItem")));

        // The same two-way link connects the answer combo and the model's answers.
        bg.addBinding(
                Bindings.createAutoBinding(
                        AutoBinding.UpdateStrategy.READ_WRITE,
                        getModel().getAnswers(),
                        BeanProperty.create("processorProvider"),
                        mAnswerFormatComboBox,
                        BeanProperty.create("selectedItem")));

        // Binds every binding collected in bg in one call, so the gating and format links start
        // working only from this point.
        bg.bind();
    }

    /**
     * Returns the model taken from the document in the constructor; it stays null until then.
     */
    public EditorModel getModel() {
        return mModel;
    }

    public ListController<Token> getTokenList() {
        return mTokenList;
    }

    public ListController<EditorCategory> getCategoryList() {
        return mCategoryList;
    }

    /**
     * Read by beans binding through the "writableCategorySelected" property name to drive
     * editingAllowed, allowingInsertion and allowingRemoval.
     */
    public boolean isWritableCategorySelected() {
        return mWritableCategorySelected;
    }

    /**
     * Fires only on a real change. For example, going from false to true fires (false, true),
     * while setting true again when it is already true does nothing.
     */
    public void setWritableCategorySelected(boolean inWritableCategorySelected) {
        if (mWritableCategorySelected != inWritableCategorySelected) {
            mWritableCategorySelected = inWritableCategorySelected;
            // Passing !mWritableCategorySelected as the old value is exact, because the guard
            // means the boolean has just flipped.
            firePropertyChange(kPropertyWritableCategorySelected, !mWritableCategorySelected, mWritableCategorySelected);
        }
    }

    /**
     * Returns the same root panel that setupUI builds, which holds the format selectors and the
     * table area.
     */
    @Override
    public JComponent getContentPane() {
        return mContentPane;
    }

    /**
     * Makes a one-way (READ) binding from mCategoryList's content to the table rows, so table
     * edits do not change the list through this binding.
     */
    private void initCategoryTable() {
        // Gives the table a component name, as the token table does with "Token".
        mCategoryTable.setName("Category");

        BindingUtilities.JTableBindingHelper th =
                new BindingUtilities.JTableBindingHelper(SwingBindings.createJTableBinding(
                        AutoBinding.UpdateStrategy.READ,
                        mCategoryList,
                        BeanProperty.create("content"),
                        mCategoryTable));

        // The name column has width arguments 100, 100 and 1000, the header "name", no custom
        // renderer, and String as the column class.
        th.bindTableColumn(
                BeanProperty.create("name"),
                100, 100, 1000,
                "name",
                null,
                String.class);

        // Binds after the column is added, so the binding starts with its full column set.
        th.bind();
    }

    /**
     * Builds the token table like the category table, with a color column added before the name
     * column.
     */
    private void initTokenTable() {
        mTokenTable.setName("Token");

        Binding b;

        BindingUtilities.JTableBindingHelper th =
                new BindingUtilities.JTableBindingHelper(SwingBindings.createJTableBinding(
                        AutoBinding.UpdateStrategy.READ,
                        mTokenList,
                        BeanProperty.create("content"),
                        mTokenTable));

        // The color column gets 30 for all three width arguments, no header text, an
        // EditorCellRenderer, and Icon as its column class.
        b = th.bindTableColumn(
                BeanProperty.create("color"),
                30, 30, 30, null,
                new EditorCellRenderer(),
                Icon.class);

        // The converter is needed because the column class is Icon while the token property is a
        // Color.
        b.setConverter(new Converter<Color, Icon>() {
            @Override
            public Color convertReverse(Icon value) {
                return null;
            }

            @Override
            public Icon convertForward(Color inObject) {
                // Creates a new ColorSquare for each converted cell value, from the arguments 24
                // and 14 and the token's color.
                return new ColorSquare(24, 14, inObject);
            }
        });

        // Same settings as the category table's name column: widths 100, 100 and 1000, header
        // "name", String class.
        th.bindTableColumn(
                BeanProperty.create("name"),
                100, 100, 1000,
                "name",
                null,
                String.class);

        // Binds after both columns are added.
        th.bind();
    }

    /**
     * Creates every component, reads label and button text from the EditorMain resource bundle,
     * and places the components with IntelliJ GridLayoutManager and GridConstraints. The
     * GridConstraints arguments are row, column, row span, column span, anchor, fill, horizontal
     * and vertical size policy, then minimum, preferred and maximum size, and an optional indent.
     */
    private void setupUI() {
        this.mContentPane = new JPanel();
        final JLabel label1 = new JLabel();
        this.mQuestionFormatComboBox = new JComboBox();
        this.mAnswerFormatComboBox = new JComboBox();
        final JLabel label2 = new JLabel();
        final JPanel panel1 = new JPanel();
        final JScrollPane scrollPane1 = new JScrollPane();
        this.mCategoryTable = new JTable();
        final JScrollPane scrollPane2 = new JScrollPane();
        this.mTokenTable = new JTable();
        this.mAddCategoryButton = new JButton();
        this.mRemoveCategoryButton = new JButton();
        final JPanel panel2 = new JPanel();
        final JLabel label3 = new JLabel();
        this.mCategoryNameTextField = new JTextField();
        final JLabel label4 = new JLabel();
        this.mCategoryDescriptionTextField = new JTextField();
        this.mUseCategoryInClassificationCheckBox = new JCheckBox();
        this.mShowAnswerPopupMenuCheckBox = new JCheckBox();
        this.mUseCategoryForAnswersCheckBox = new JCheckBox();
        this.mUseCategoryForQuestionsCheckBox = new JCheckBox();
        this.mShowQuestionPopupMenuCheckBox = new JCheckBox();
        final JLabel label5 = new JLabel();
        this.mCategoryIDTextField = new JTextField();
        this.mShowChatPopupMenuCheckBox = new JCheckBox();
        final JLabel label6 = new JLabel();
        this.mTokenNameTextField = new JTextField();
        final JLabel label7 = new JLabel();
        this.mTokenColorButton = new JXColorSelectionButton();
        this.mAddTokenButton = new JButton();
        this.mRemoveTokenButton = new JButton();
        final Spacer spacer1 = new Spacer();
        final JLabel label8 = new JLabel();
        this.mTokenDescriptionTextField = new JTextField();
        final JPanel panel3 = new JPanel();
        final JSeparator separator1 = new JSeparator();
        final JLabel label9 = new JLabel();
        final JPanel panel4 = new JPanel();
        final JLabel label10 = new JLabel();
        final JSeparator separator2 = new JSeparator();
        final JLabel label11 = new JLabel();
        this.mTokenIDTextField = new JTextField();

        //======== mContentPane ========
        this.mContentPane.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // The 3-by-2 grid gives row 0 to the question format, row 1 to the answer format, and row
        // 2 to the table area spanning both columns; -1 gaps use the layout's default spacing.
        this.mContentPane.setOpaque(false);

        //---- label1 ----
        this.loadLabelText(label1, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_format_question"));
        // Labels sit in column 0 and are right-aligned so their text lines up against the controls
        // in column 1.
        label1.setHorizontalAlignment(SwingConstants.RIGHT);
        this.mContentPane.add(label1, new GridConstraints(0, 0, 1, 1,
            GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));

        //---- mQuestionFormatComboBox ----
        this.mContentPane.add(this.mQuestionFormatComboBox, new GridConstraints(0, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, new Dimension(200, -1), null));

        //---- mAnswerFormatComboBox ----
        this.mContentPane.add(this.mAnswerFormatComboBox, new GridConstraints(1, 1, 1, 1,
            GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, new Dimension(200, -1), null));

        //---- label2 ----
        this.loadLabelText(label2, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_format_answer"));
        label2.setHorizontalAlignment(SwingConstants.RIGHT);
        this.mContentPane.add(label2, new GridConstraints(1, 0, 1, 1,
            GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
            GridConstraints.SIZEPOLICY_FIXED,
            GridConstraints.SIZEPOLICY_FIXED,
            null, null, null));

        //======== panel1 ========
        {
            // The 9-by-6 grid holds the category header in row 0 across all columns and the
            // category table in rows 1 to 7 of columns 0 and 1. It holds the category details in
            // row 1 and the token header in row 2 across columns 2 to 5. Rows 3 to 7 hold the
            // token table in columns 2 and 3 and the token fields in columns 4 and 5, and row 8
            // holds the four buttons.
            panel1.setLayout(new GridLayoutManager(9, 6, new Insets(0, 0, 0, 0), 6, -1, false, false));
            panel1.setOpaque(false);

            //======== scrollPane1 ========
            {

                //---- mCategoryTable ----
                this.mCategoryTable.setFillsViewportHeight(true);
                // The preferred viewport is 450 by 200, while the scroll pane's preferred width in
                // the grid is 250.
                this.mCategoryTable.setPreferredScrollableViewportSize(new Dimension(450, 200));
                // This Swing client property ends any in-progress cell edit when the table loses
                // focus, so a half-typed cell value is not left pending.
                this.mCategoryTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                scrollPane1.setViewportView(this.mCategoryTable);
            }
            // Spans rows 1 to 7 and columns 0 and 1; only its vertical size policy lets it grow.
            panel1.add(scrollPane1, new GridConstraints(1, 0, 7, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, new Dimension(250, -1), null));

            //======== scrollPane2 ========
            {

                //---- mTokenTable ----
                this.mTokenTable.setFillsViewportHeight(true);
                // Same viewport size and settings as the category table.
                this.mTokenTable.setPreferredScrollableViewportSize(new Dimension(450, 200));
                this.mTokenTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                scrollPane2.setViewportView(this.mTokenTable);
            }
            // Spans rows 3 to 7 and columns 2 and 3, below the category details and the token
            // header.
            panel1.add(scrollPane2, new GridConstraints(3, 2, 5, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, new Dimension(250, -1), null));

            //---- mAddCategoryButton ----
            this.loadButtonText(this.mAddCategoryButton, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_add"));
            // The add and remove category buttons sit in row 8 under the category table, each with
            // a preferred width of 100.
            panel1.add(this.mAddCategoryButton, new GridConstraints(8, 0, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(100, -1), null));

            //---- mRemoveCategoryButton ----
            this.loadButtonText(this.mRemoveCategoryButton, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_remove"));
            panel1.add(this.mRemoveCategoryButton, new GridConstraints(8, 1, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(100, -1), null));

            //======== panel2 ========
            {
                // The 7-by-3 grid has a 10-pixel bottom inset. It holds name, description and ID
                // in rows 0 to 2, classification in row 3, the question and answer category
                // checkboxes in row 4, their popup-menu checkboxes in row 5, and the chat checkbox
                // in row 6.
                panel2.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 10, 0), 6, -1, false, false));
                panel2.setOpaque(false);

                //---- label3 ----
                this.loadLabelText(label3, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_name"));
                label3.setHorizontalAlignment(SwingConstants.RIGHT);
                panel2.add(label3, new GridConstraints(0, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_FIXED,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));
                // Text fields span columns 1 and 2 with a preferred width of 150.
                panel2.add(this.mCategoryNameTextField, new GridConstraints(0, 1, 1, 2,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, new Dimension(150, -1), null));

                //---- label4 ----
                this.loadLabelText(label4, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_desc"));
                label4.setHorizontalAlignment(SwingConstants.RIGHT);
                panel2.add(label4, new GridConstraints(1, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_FIXED,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, new Dimension(100, -1), null));
                panel2.add(this.mCategoryDescriptionTextField, new GridConstraints(1, 1, 1, 2,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, new Dimension(150, -1), null));

                //---- mUseCategoryInClassificationCheckBox ----
                this.loadButtonText(this.mUseCategoryInClassificationCheckBox, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_useInClassification"));
                // Spans columns 1 and 2 because it has no question or answer counterpart.
                panel2.add(this.mUseCategoryInClassificationCheckBox, new GridConstraints(3, 1, 1, 2,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

                //---- mShowAnswerPopupMenuCheckBox ----
                this.loadButtonText(this.mShowAnswerPopupMenuCheckBox, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_showAnswerMenu"));
                // The trailing 3 is an indent, which sets this checkbox in from the
                // answer-category checkbox above it in column 2.
                panel2.add(this.mShowAnswerPopupMenuCheckBox, new GridConstraints(5, 2, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null, 3));

                //---- mUseCategoryForAnswersCheckBox ----
                this.loadButtonText(this.mUseCategoryForAnswersCheckBox, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_answerCategory"));
                panel2.add(this.mUseCategoryForAnswersCheckBox, new GridConstraints(4, 2, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

                //---- mUseCategoryForQuestionsCheckBox ----
                this.loadButtonText(this.mUseCategoryForQuestionsCheckBox, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_questionCategory"));
                // Question settings use column 1 and answer settings use column 2.
                panel2.add(this.mUseCategoryForQuestionsCheckBox, new GridConstraints(4, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

                //---- mShowQuestionPopupMenuCheckBox ----
                this.loadButtonText(this.mShowQuestionPopupMenuCheckBox, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_showQuestionMenu"));
                // Indented by 3 under the question-category checkbox.
                panel2.add(this.mShowQuestionPopupMenuCheckBox, new GridConstraints(5, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null, 3));

                //---- label5 ----
                this.loadLabelText(label5, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_id"));
                label5.setHorizontalAlignment(SwingConstants.RIGHT);
                panel2.add(label5, new GridConstraints(2, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_FIXED,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, new Dimension(100, -1), null));
                panel2.add(this.mCategoryIDTextField, new GridConstraints(2, 1, 1, 2,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, new Dimension(150, -1), null));

                //---- mShowChatPopupMenuCheckBox ----
                this.loadButtonText(this.mShowChatPopupMenuCheckBox, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_showChatMenu"));
                // Row 6 of column 1, indented like the question popup-menu checkbox.
                panel2.add(this.mShowChatPopupMenuCheckBox, new GridConstraints(6, 1, 1, 1,
                    GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null, 3));
            }
            // Placed in row 1 over columns 2 to 5, to the right of the category table.
            panel1.add(panel2, new GridConstraints(1, 2, 1, 4,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                null, null, null));

            //---- label6 ----
            this.loadLabelText(label6, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_name"));
            label6.setHorizontalAlignment(SwingConstants.RIGHT);
            // Token labels go in column 4 and their fields in column 5, in rows 3 to 6: name,
            // description, ID and color.
            panel1.add(label6, new GridConstraints(3, 4, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
            panel1.add(this.mTokenNameTextField, new GridConstraints(3, 5, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(150, -1), null));

            //---- label7 ----
            this.loadLabelText(label7, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_color"));
            label7.setHorizontalAlignment(SwingConstants.RIGHT);
            panel1.add(label7, new GridConstraints(6, 4, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
            // The color button's maximum size is 60 by 30, so it does not stretch with the column.
            panel1.add(this.mTokenColorButton, new GridConstraints(6, 5, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, null, new Dimension(60, 30)));

            //---- mAddTokenButton ----
            this.loadButtonText(this.mAddTokenButton, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_add"));
            // The add and remove token buttons sit in row 8, columns 2 and 3, under the token
            // table.
            panel1.add(this.mAddTokenButton, new GridConstraints(8, 2, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(100, -1), null));

            //---- mRemoveTokenButton ----
            this.loadButtonText(this.mRemoveTokenButton, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_remove"));
            panel1.add(this.mRemoveTokenButton, new GridConstraints(8, 3, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(100, -1), null));
            // Row 7 in column 5 takes the spare vertical space, so the token fields stay packed at
            // the top next to the token table.
            panel1.add(spacer1, new GridConstraints(7, 5, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null));

            //---- label8 ----
            this.loadLabelText(label8, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_desc"));
            label8.setHorizontalAlignment(SwingConstants.RIGHT);
            panel1.add(label8, new GridConstraints(4, 4, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(100, -1), null));
            panel1.add(this.mTokenDescriptionTextField, new GridConstraints(4, 5, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(150, -1), null));

            //======== panel3 ========
            {
                // A 1-by-2 header strip with the category title in column 0 and a separator in
                // column 1, with no gaps.
                panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, 0, false, false));
                panel3.setOpaque(false);

                //---- separator1 ----
                separator1.setForeground(new Color(0, 0, 0));
                // The separator grows to fill the width, has a preferred height of 3, and is
                // anchored south so its line runs along the bottom of the header.
                panel3.add(separator1, new GridConstraints(0, 1, 1, 1,
                    GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    null, new Dimension(-1, 3), null));

                //---- label9 ----
                label9.setVerticalTextPosition(SwingConstants.CENTER);
                this.loadLabelText(label9, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_category_title"));
                label9.setVerticalAlignment(SwingConstants.CENTER);
                label9.setHorizontalTextPosition(SwingConstants.CENTER);
                label9.setInheritsPopupMenu(false);
                label9.setHorizontalAlignment(SwingConstants.LEFT);
                // The title is anchored southwest and keeps a fixed size, so the separator takes
                // all the remaining width.
                panel3.add(label9, new GridConstraints(0, 0, 1, 1,
                    GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));
            }
            // Spans all six columns in row 0, above both the category table and its details.
            panel1.add(panel3, new GridConstraints(0, 0, 1, 6,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                null, null, null));

            //======== panel4 ========
            {
                // Same two-cell header layout as the category header, for the token section.
                panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, 0, false, false));
                panel4.setOpaque(false);

                //---- label10 ----
                this.loadLabelText(label10, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_title"));
                panel4.add(label10, new GridConstraints(0, 0, 1, 1,
                    GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE,
                    GridConstraints.SIZEPOLICY_FIXED,
                    GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

                //---- separator2 ----
                separator2.setForeground(new Color(0, 0, 0));
                panel4.add(separator2, new GridConstraints(0, 1, 1, 1,
                    GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    null, new Dimension(-1, 3), null));
            }
            // Placed in row 2 over columns 2 to 5, between the category details and the token
            // table.
            panel1.add(panel4, new GridConstraints(2, 2, 1, 4,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                null, null, null));

            //---- label11 ----
            this.loadLabelText(label11, ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/EditorMain").getString("settings_token_id"));
            label11.setHorizontalAlignment(SwingConstants.RIGHT);
            panel1.add(label11, new GridConstraints(5, 4, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(100, -1), null));
            // The token ID field is gated through editingAllowed by the selected category's
            // writability.
            panel1.add(this.mTokenIDTextField, new GridConstraints(5, 5, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(150, -1), null));
        }
        // The table area fills row 2 of the content pane across both columns.
        this.mContentPane.add(panel1, new GridConstraints(2, 0, 1, 2,
            GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
            null, null, null));
    }

    /**
     * Returns the same root panel as getContentPane.
     */
    public JComponent $$$getRootComponent$$$() {
        return mContentPane;
    }

    // Sets the label text, using the first single '&' to mark the mnemonic character.
    private void loadLabelText(JLabel label, String text) {
        // Parses the text in one pass and keeps every character except the marker ampersands. For
        // example, "Save &As" gives "Save As" with mnemonic 'A' at index 5.
        StringBuffer strippedText = new StringBuffer();
        boolean mnemonicFound = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        // The loop index is advanced inside the body when an '&' is found, so the marker is
        // skipped and the following character is handled in the same iteration.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // A trailing '&' has no character after it, so the loop stops and the '&' is
                // dropped.
                if (i == text.length()) break;
                // A doubled "&&" gives one literal '&'. For example, "A&&B" shows "A&B" with no
                // mnemonic. After the first mnemonic, a later single '&' is dropped and its
                // character is kept as plain text.
                if (!mnemonicFound && text.charAt(i) != '&') {
                    mnemonicFound = true;
                    mnemonic = text.charAt(i);
                    // The index is the length of the stripped text so far, so it points at the
                    // mnemonic character in the displayed text, not in the raw string.
                    mnemonicIndex = strippedText.length();
                }
            }
            // Appends both ordinary characters and the character that followed an '&'.
            strippedText.append(text.charAt(i));
        }

        label.setText(strippedText.toString());
        // Text with no single '&' is set as is, and the label's mnemonic settings are not touched.
        if (mnemonicFound) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    // Sets the button text, using the first single '&' to mark the mnemonic character.
    private void loadButtonText(AbstractButton button, String text) {
        // Uses the same '&' parsing as loadLabelText, but applies the result to any
        // AbstractButton, including the checkboxes.
        StringBuffer strippedText = new StringBuffer();
        boolean mnemonicFound = false;
        char mnemonic = 0;
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // A trailing '&' ends the loop and is dropped, as in loadLabelText.
                if (i == text.length()) break;
                // Only the first single '&' sets the mnemonic; "&&" gives a literal ampersand.
                if (!mnemonicFound && text.charAt(i) != '&') {
                    mnemonicFound = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = strippedText.length();
                }
            }
            strippedText.append(text.charAt(i));
        }

        button.setText(strippedText.toString());
        if (mnemonicFound) {
            // The button's own mnemonic setter is used here, where labels use
            // setDisplayedMnemonic; the index again points into the stripped text.
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
