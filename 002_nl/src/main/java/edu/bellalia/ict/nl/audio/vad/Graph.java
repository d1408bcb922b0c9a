/*
 * A Swing panel in its own 400x400 window that plots a float series as a connected line. Callers
 * either pass a whole array to displayData or push single points with addNextDataPoint, which
 * fills a circular buffer. Both repaint, and paintComponent scales the series to the panel using a
 * smoothed minimum and maximum.
 */
package edu.bellalia.ict.nl.audio.vad;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Graph extends JPanel {
	
	float[] data = null;

	
	public void displayData(float[] data, int numValidData) {
		if(numValidData <=0)
			this.data = null;
		else {
			this.data = Arrays.copyOf(data, numValidData);
			repaint();
		}
	}
	
	private int currentAddPoint = 0;
	/**
	 * A change in maxPoints discards the buffer and starts a zeroed one. The write index wraps, so
	 * with 4 points the fifth value overwrites slot 0.
	 */
	public void addNextDataPoint(float x, int maxPoints) {
		if(data ==null || maxPoints != data.length) {
			data = new float[maxPoints];
			Arrays.fill(data, 0.0f);
		}
		data[currentAddPoint] = x;
		currentAddPoint = (currentAddPoint+1) %data.length;
		repaint();
	}
	
	final int PAD = 20;
	float maxmax = 0;
	float minmin = 0;
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(data!=null) {
			Graphics2D g2 = (Graphics2D) g;
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			int w = getWidth();
			int h = getHeight();
			double xInc = (double) (w - 2 * PAD) / (data.length - 1);
			// Each paint moves the stored extremes halfway toward the current ones. A stored max
			// of 0 and a current max of 10 give 5, so the scale settles over several repaints.
			minmin = (minmin+getMin())/2;
			maxmax = (maxmax+getMax())/2;
			double scale = (double) (h - 2 * PAD) / (maxmax - minmin);
			g2.setPaint(Color.black);

			// create x and y coordinates
			double prevx = PAD + 0 * xInc;
			double prevy = h - PAD - scale * (data[0]-minmin);
			for (int i = 1; i < data.length; i++) {
				double x = PAD + i * xInc;
				double y = h - PAD - scale * (data[i]-minmin);
				g2.draw(new Line2D.Double(prevx, prevy, x, y));
				prevx = x;
				prevy = y;
			}
		}
	}
	
	private float getMax() {
		// Starts from the int minimum converted to float, so any real sample replaces it.
		float max = Integer.MIN_VALUE;
		for (int i = 0; i < data.length; i++) {
			if (data[i] > max)
				max = data[i];
		}
		return max;
	} 

	private float getMin() {
		float min = Integer.MAX_VALUE;
		for (int i = 0; i < data.length; i++) {
			if (data[i] < min)
				min = data[i];
		}
		return min;
	}
	

	public Graph() {
		JFrame f = new JFrame();
		// Closing this window ends the whole JVM.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(this);
		f.setSize(400, 400);
		f.setLocation(200, 200);
		f.setVisible(true);
	}
	
}
