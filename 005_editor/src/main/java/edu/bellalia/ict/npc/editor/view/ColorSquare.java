/*
 * Paints a fixed-size icon: a rectangle filled with the given colour, or gray when the colour is
 * null, outlined in dark gray.
 */
package edu.bellalia.ict.npc.editor.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A filled swatch of a colour with a thin border.
 */
public class ColorSquare implements Icon {
    private final int mWidth;
    private final int mHeight;
    private final Color mColor;

    public ColorSquare(int inWidth, int inHeight, Color inColor) {
        mWidth = inWidth;
        mHeight = inHeight;
        mColor = inColor;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(mColor == null ? Color.gray : mColor);
        g.fillRect(x, y, mWidth, mHeight);
        g.setColor(Color.darkGray);
        // The outline uses width minus one and height minus one because drawRect covers one pixel
        // more than its size, so a 10 by 10 square is outlined on pixels 0 through 9.
        g.drawRect(x, y, mWidth - 1, mHeight - 1);
    }

    @Override
    public int getIconWidth() {
        return mWidth;
    }

    @Override
    public int getIconHeight() {
        return mHeight;
    }
}
