package edu.bellalia.ict.npc.editor.dialog.script;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.leuski.af.Application;
import com.leuski.af.FileType;
import com.leuski.af.bb.BindingUtilities;
import com.leuski.util.ResourceBundle;
import com.leuski.util.ServiceFactory;

import edu.bellalia.ict.npc.editor.EditorPanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.swingbinding.SwingBindings;

public class ScriptableDialogManagerEditor extends EditorPanel {
    public static final String kPropertyDialogSession = "dialogSession";
    public static final String kPropertyShowingFilePanel = "showingFilePanel";
    private static final String kFilePanel = "filePanel";
    private static final String kTextPanel = "textPanel";
    private JPanel mContentPane;
    private JTextArea mTextPane;
    private JButton mCompileButton;
    private JComboBox mScriptComboBox;
    private JTextArea mStatusTextArea;
    private JSplitPane mSplitPane;
    private JRadioButton mTextRadioButton;
    private JPanel mCardContainer;
    private JRadioButton mFileRadioButton;
    private JPanel mTextCard;
    private JTextField mScriptFileNameTextField;
    private JButton mChooseButton;
    private JPanel mFileCard;
    private JComboBox mScriptFileNameRootComboBox;

    private ScriptableDialogManager mDialogManager;
    private ResourceBundle mResourceBundle;

    private ScriptableDialogSession mDialogSession;

    private static final String kDividerLocationPreference = "ScriptableDialogManagerEditor.divider";

    private boolean mShowingFilePanel;

    public ScriptableDialogManagerEditor(ScriptableDialogManager inDialogManager) {
        mDialogManager = inDialogManager;
        $$$setupUI$$$();
        mSplitPane.setBorder(null);
        ((CardLayout) mCardContainer.getLayout()).
                addLayoutComponent(mFileCard, kFilePanel);
        ((CardLayout) mCardContainer.getLayout()).
                addLayoutComponent(mTextCard, kTextPanel);

        BindingGroup group = new BindingGroup();

        group.addBinding(
                Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, mDialogManager, BeanProperty
                                .create("scriptText"),
                        mTextPane,
                        BeanProperty.create
                                ("text")));

        Binding b;
        group.addBinding(b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, mDialogManager,
                BeanProperty.create("scriptException"), mStatusTextArea, BeanProperty.create("text")));
        b.setConverter(new Converter<Exception, String>() {
            @Override
            public String convertForward(Exception value) {
                return value.getMessage();
            }

            @Override
            public Exception convertReverse(String value) {
                return null;
            }
        });
        b.setSourceNullValue(getResourceBundle().getString("status_noerrors"));

        final List<ScriptEngineFactory> factories = new ArrayList<ScriptEngineFactory>
                (ScriptableDialogManager.getScriptEngineManager().getEngineFactories());

        Collections.sort(factories, new Comparator<ScriptEngineFactory>() {
            @Override
            public int compare(ScriptEngineFactory o1, ScriptEngineFactory o2) {
                return scriptEngineFactoryName(o1).compareTo(scriptEngineFactoryName(o2));
            }
        });

        group.addBinding(SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ, factories,
                mScriptComboBox));

        mScriptComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value != null && (value instanceof ScriptEngineFactory))
                    value = scriptEngineFactoryName((ScriptEngineFactory) value);
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });


        group.addBinding(
                Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, mDialogManager, BeanProperty
                                .create("scriptEngineFactory"),
                        mScriptComboBox,
                        BeanProperty.create
                                ("selectedItem")));


        group.addBinding(
                Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, mDialogManager, BeanProperty
                                .create("chatDialogSession"),
                        this,
                        BeanProperty.create
                                (kPropertyDialogSession)));

        group.addBinding(b = Bindings.createAutoBinding
                (AutoBinding.UpdateStrategy.READ, this,
                        BeanProperty.create(kPropertyDialogSession),
                        mCompileButton,
                        BeanProperty.create
                                ("enabled")));
        b.setConverter(BindingUtilities.kIsNotNull);
        b.setSourceNullValue(false);

        group.addBinding(b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, mDialogManager,
                BeanProperty.create("scriptFileLocation"), mScriptFileNameTextField, BeanProperty.create
                ("text")));
        b.setConverter(BindingUtilities.kFileURI2String);

        group.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, mDialogManager,
                BeanProperty.create("useScriptFile"), mFileRadioButton, BeanProperty.create
                ("selected")));

        group.addBinding(b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, mDialogManager,
                BeanProperty.create("useScriptFile"), mTextRadioButton, BeanProperty.create
                ("selected")));
        b.setConverter(BindingUtilities.kBooleanNot);

        group.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, mDialogManager,
                BeanProperty.create("useScriptFile"), ScriptableDialogManagerEditor.this,
                BeanProperty.create(kPropertyShowingFilePanel)));

        group.addBinding(b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, mDialogManager,
                BeanProperty.create("scriptFileNameRoot"), mScriptFileNameRootComboBox, BeanProperty.create
                ("selectedItem")));

        final String[] scriptFileNameRoots = {
                getResourceBundle().getString("location_absolute"),
                getResourceBundle().getString("location_relative_to_exec"),
                getResourceBundle().getString("location_relative_to_plist")
        };
        mScriptFileNameRootComboBox.setModel(new DefaultComboBoxModel<String>(scriptFileNameRoots));
        b.setConverter(new Converter<Integer, String>() {
            @Override
            public String convertForward(Integer value) {
                if (value < 0 || value >= scriptFileNameRoots.length) value = 0;
                return scriptFileNameRoots[value];
            }

            @Override
            public Integer convertReverse(String value) {
                int idx = Arrays.asList(scriptFileNameRoots).indexOf(value);
                return idx < 0 ? 0 : idx;
            }
        });


        group.bind();

        loadSplitPaneDividerLocation(mSplitPane, Application.sharedInstance().getPreferences());

        mCompileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ScriptableDialogSession session = getDialogSession();
                if (session != null) {
                    session.compile();

                    // so it updates the text area
                    getDialogManager().setScriptException(session.getScriptException());
                    getDialogManager().setLastCompilationTime(session.getLastCompilationTime());
                }
            }
        });

        mChooseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = Application.sharedInstance().makeOpenFileDialog(new FileType[0]);
                if (getDialogManager().getScriptFileLocation() != null) {
                    File file = new File(getDialogManager().getScriptFileLocation());
                    if (file.getParentFile() != null && file.getParentFile().exists())
                        chooser.setCurrentDirectory(file.getParentFile());
                    if (file.exists()) chooser.setSelectedFile(file);
                }
                int result = chooser.showOpenDialog(getDialogManager().getWindow());
                if (result == JFileChooser.APPROVE_OPTION) {
                    getDialogManager().setScriptFileLocation(chooser.getSelectedFile().toURI());
                }
            }
        });
    }

    @Override
    public void windowDidClose() {
        saveSplitPaneDividerLocation(getContentPane(), Application.sharedInstance().getPreferences());
    }

    public boolean isShowingFilePanel() {
        return mShowingFilePanel;
    }

    public void setShowingFilePanel(boolean inShowingFilePanel) {
        mShowingFilePanel = inShowingFilePanel;
        ((CardLayout) mCardContainer.getLayout()).show(mCardContainer, mShowingFilePanel ? kFilePanel : kTextPanel);
    }

    public ScriptableDialogSession getDialogSession() {
        return mDialogSession;
    }

    public void setDialogSession(ScriptableDialogSession inDialogSession) {
        if (inDialogSession == mDialogSession) return;
        ScriptableDialogSession oldValue = mDialogSession;
        mDialogSession = inDialogSession;
        firePropertyChange(kPropertyDialogSession, oldValue, mDialogSession);
    }

    static String scriptEngineFactoryName(ScriptEngineFactory sef) {
        return sef.getLanguageName() + " " +
                sef.getLanguageVersion() + " (" + sef.getEngineName() + ")";
    }

    public ScriptableDialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public JComponent getContentPane() {
        return mContentPane;
    }

    public ResourceBundle getResourceBundle() {
        if (mResourceBundle == null) {
            mResourceBundle = ServiceFactory.findBundleForClass(getClass());
        }
        return mResourceBundle;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mContentPane = new JPanel();
        mContentPane.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mContentPane.setOpaque(false);
        mCompileButton = new JButton();
        this.$$$loadButtonText$$$(mCompileButton, java.util.ResourceBundle.getBundle("edu/bellalia/ict/npc/editor/dialog/script/ScriptableDialogManagerEditor").getString("button_Compile"));
        mContentPane.add(mCompileButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.setOpaque(false);
        mContentPane.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Scripting Language:");
        label1.setHorizontalAlignment(SwingConstants.RIGHT);
        label1.setHorizontalTextPosition(SwingConstants.RIGHT);
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(200, -1), null, null));
        mScriptComboBox = new JComboBox();
        panel1.add(mScriptComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(200, -1), null, null));
        mSplitPane = new JSplitPane();
        mSplitPane.setOpaque(false);
        mSplitPane.setResizeWeight(1.0);
        mSplitPane.setName("window_scriptableDM_divider");
        mSplitPane.setDividerLocation(748);
        mSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mContentPane.add(mSplitPane, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, -1), null));
        final JScrollPane scrollPane1 = new JScrollPane();
        mSplitPane.setRightComponent(scrollPane1);
        mStatusTextArea = new JTextArea();
        mStatusTextArea.setEnabled(false);
        mStatusTextArea.setEditable(false);
        scrollPane1.setViewportView(mStatusTextArea);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.setOpaque(false);
        mSplitPane.setLeftComponent(panel2);
        mTextRadioButton = new JRadioButton();
        mTextRadioButton.setText("Text");
        panel2.add(mTextRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mCardContainer = new JPanel();
        mCardContainer.setLayout(new CardLayout(0, 0));
        mCardContainer.setOpaque(false);
        panel2.add(mCardContainer, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        mTextCard = new JPanel();
        mTextCard.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mTextCard.setOpaque(false);
        mCardContainer.add(mTextCard, "Card1");
        final JScrollPane scrollPane2 = new JScrollPane();
        mTextCard.add(scrollPane2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        mTextPane = new JTextArea();
        mTextPane.setTabSize(4);
        Font mTextPaneFont = mTextPane.getFont();
        mTextPane.setFont(new Font("Courier", mTextPaneFont.getStyle(), mTextPaneFont.getSize()));
        scrollPane2.setViewportView(mTextPane);
        mFileCard = new JPanel();
        mFileCard.setLayout(new GridLayoutManager(3, 3, new Insets(10, 10, 0, 10), -1, -1, false, false));
        mFileCard.setOpaque(false);
        mCardContainer.add(mFileCard, "Card2");
        final JLabel label2 = new JLabel();
        label2.setText("Script File:");
        mFileCard.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        mFileCard.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        mScriptFileNameTextField = new JTextField();
        mFileCard.add(mScriptFileNameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        mChooseButton = new JButton();
        mChooseButton.setText("Choose");
        mFileCard.add(mChooseButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Location:");
        mFileCard.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mScriptFileNameRootComboBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("Absolute");
        defaultComboBoxModel1.addElement("Relative to executable");
        defaultComboBoxModel1.addElement("Relative to plist");
        mScriptFileNameRootComboBox.setModel(defaultComboBoxModel1);
        mFileCard.add(mScriptFileNameRootComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mFileRadioButton = new JRadioButton();
        mFileRadioButton.setText("File");
        panel2.add(mFileRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mContentPane;
    }

    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
