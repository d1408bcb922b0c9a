package edu.bellalia.ict.npc.editor;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dummy Script Editor Panel
 */
public class ScriptEditor {
  private JPanel mContentPane;

  public ScriptEditor() {
    $$$setupUI$$$();
  }

  /**
   *
   * @return top level panel
   */
  public JPanel getContentPane() {
    return mContentPane;
  }

  /**
   * build the UI
   */
  private void $$$setupUI$$$() {
    // Empty transparent panel with GridBagLayout.
    JPanel panel = new JPanel();
    mContentPane = panel;
    panel.setLayout(new GridBagLayout());
    panel.setOpaque(false);
  }
  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getContentPane.
    return mContentPane;
  }
}
