/*
 * Turns an avatar image into a 64 by 64 icon for read-only display.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.bb.BindingUtilities;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class AvatarIconConverter extends BindingUtilities.ReadOnlyConverter<BufferedImage, Icon> {
	final PersonEditor editor;
	AvatarIconConverter(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public Icon convertForward(BufferedImage value) {
		// A missing avatar gives no icon.
		if (value == null) return null;
		int size = 64;
		// The image is scaled to a square regardless of its shape, so a 128 by 64 image is
		// stretched to 64 by 64.
		return new ImageIcon(value.getScaledInstance(size, size,
				Image.SCALE_SMOOTH));
	}
}
