/*
 * Builds a small window for recording labelled training data for a libsvm voice classifier, and
 * produces the feature vectors used both to train and to predict. The button toggles storing:
 * starting truncates the target file and creates a fresh SvmFeatures that writes to it, and
 * stopping closes the file. Holding the mouse down on the text field marks incoming frames as
 * voice. While storing is on, each addTrainingLine call writes one labelled line in libsvm text
 * format.
 */
package edu.bellalia.ict.nl.audio.vad;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

public class Trainer extends JPanel implements ActionListener, MouseListener {
	protected JButton startStopButton;
	protected JTextField field;
	/**
	 * Read by SvmFeatures.addTrainingLine; when false, that call writes nothing even if a
	 * generator exists.
	 */
	boolean isStoring = false;
	BufferedWriter out;
	String fileName;
	

	public Trainer(String fileName) {
		this.fileName = fileName;
		startStopButton = new JButton("Start");
		startStopButton.setVerticalTextPosition(AbstractButton.CENTER);
		startStopButton.setHorizontalTextPosition(AbstractButton.LEADING); // aka LEFT, for
																			// left-to-right
																			// locales
		startStopButton.setActionCommand("toggle");

		field = new JTextField("is voice");
		field.setEditable(false);

		startStopButton.addActionListener(this);

		add(startStopButton);
		add(field);
		
		field.addMouseListener(this);
	}

	//-- handles button press by starting or stopping the storing of training data
	public synchronized void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// actionPerformed and addTrainingLine both lock this panel, so a frame is never written
		// while the writer is being replaced or closed.
		if ("toggle".equals(cmd)) {
			isStoring = !isStoring;
			startStopButton.setText(isStoring?"Stop":"Start");
			if (!isStoring) {
			
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			} else {
				
				try {
					// FileWriter without append truncates the file, so each Start begins a new
					// training set, and the new SvmFeatures starts with its history at class 0.
					out = new BufferedWriter(new FileWriter(fileName));
					svmFeaturesGenerator = new SvmFeatures(out);
				} catch (IOException e1) {
					e1.printStackTrace();
					// If the file cannot be opened, the toggle is undone so the button does not
					// show Stop.
					isStoring = false;
					startStopButton.setText("Start");
				}
				

			}
		}

	}

	//-- Create a JFrame window.
	public static Trainer createAndShowGUI(String fileName) {
	

		JFrame frame = new JFrame("ButtonDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		//--create and set up the content pane.
		Trainer newContentPane = new Trainer(fileName);
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);

		//--display the window.
		frame.pack();
		frame.setVisible(true);
		return newContentPane;
	}

	public static void main(String[] args) {

		//--Schedule a job for the event dispatch thread:
		//--  creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI("svm-training");
			}
		});
	}
	
	/**
	 * Turns band energies into a libsvm feature vector and adds the last outputClasses.length
	 * classes (one here) as extra features, so each vector also carries the previous frame's
	 * class.
	 */
	public class SvmFeatures {
		private final int[] outputClasses = {0};
		private final int historySize = outputClasses.length;
		private int pos = 0;
		/**
		 * Wraps pos + d into 0..historySize-1 and adds historySize back when the Java remainder is
		 * negative: -1 with size 3 gives 2.
		 */
		public int incPos(int d) {
			int r = (pos+ d)%historySize;
			if(r<0) return r+historySize;
			else
				return r;
		}
		
		BufferedWriter out = null;
		public SvmFeatures(BufferedWriter out) {
			this.out = out;
		}
		
		public void updateHistoryWith(int outputClass) {
			outputClasses[pos] = outputClass;
			pos= incPos(1);
		}
		
		public String computeFeatures(svm_node[] features) {
			String s= "";
			for(int i = 0; i < features.length;i ++) {
				svm_node n = features[i];
				// Builds the libsvm sparse text form, one " index:value" pair per node.
				s+=" "+n.index+":"+n.value;
			}
			return s;
		}
		
	
		private int index = 0;
		public svm_node createSVMLIBNode(double value) {
			svm_node node= new svm_node();
			// Indices count up from the reset in getFeaturesInSVMLIBFormat, so they follow the
			// order in which nodes are added.
			node.index = index ++;
			node.value = value;
			return node;
		}
		public svm_node[] getFeaturesInSVMLIBFormat(float[] data) {
			index = 0;
			ArrayList<svm_node> result = new ArrayList<svm_node>();
			
			// data needs at least three entries and no more than twelve, or an index goes out of
			// bounds.
			int bands = data.length;
			float avg = 0;
			for (int i = 0; i < bands; i++) {
				avg += data[i];
			}
			avg /= 3;

			int[] energyFeatures = new int[12];
			float th = avg * 1.2f;
			for (int j = 0; j < bands; j++) {
				energyFeatures[j] = data[j] >= th ? 1 : 0;
			}

			// Slots from 3 on are overwritten with pairwise band ratio tests. With data {10, 1,
			// 4}, the 5x tests give 1, 0, 0 and the 2x tests give 1, 1, 0.
			int i =3;

			energyFeatures[i++] = data[0] >= 5.0f * data[1] ? 1 : 0;
			energyFeatures[i++] = data[0] >= 5.0f * data[2] ? 1 : 0;
			energyFeatures[i++] = data[1] >= 5.0f * data[2] ? 1 : 0;

			energyFeatures[i++] = data[0] >= 2.0f * data[1] ? 1 : 0;
			energyFeatures[i++] = data[0] >= 2.0f * data[2] ? 1 : 0;
			energyFeatures[i++] = data[1] >= 2.0f * data[2] ? 1 : 0;

			energyFeatures[i++] = data[0] >= (data[1]) ? 1 : 0;
			energyFeatures[i++] = data[0] >= (data[2]) ? 1 : 0;
			energyFeatures[i++] = data[1] >= (data[2]) ? 1 : 0;

			// Only slots 3 to 8, the 5x and 2x tests, become nodes 0 to 5, and the history class
			// follows as node 6.
			for(i=3;i<9;i++) {
				result.add(createSVMLIBNode(energyFeatures[i]));
			}
		
			for(int j=0;j < historySize;j++) {
				result.add(createSVMLIBNode(outputClasses[incPos(j)]));
			}

			return result.toArray(new svm_node[result.size()]);
		}
		
		
		public void addTrainingLine(float[] data,BufferedWriter out, int outputClass) throws IOException {
			if(isStoring) {
				String features = computeFeatures(getFeaturesInSVMLIBFormat(data));
				// The label is 1 for voice and -1 otherwise, e.g. "1 0:1.0 1:0.0 2:0.0 3:1.0 4:1.0
				// 5:0.0 6:0.0". The line is flushed every frame, and only afterwards is the true
				// class pushed into the history.
				out.append((outputClass <= 0 ?"-1":"1")+features+"\n");
				out.flush();
				updateHistoryWith(outputClass);
			}
		}
		public int predict(float[] data, svm_model model) {
			svm_node[] fs = getFeaturesInSVMLIBFormat(data);
			double v = svm.svm_predict(model, fs);
			// Feeds the predicted class (label 1 -> 1, -1 -> 0, as in training) back into the
			// history, so the next vector depends on this result.
			updateHistoryWith(v > 0 ? 1 : 0);
			// Returns the predicted label as an int, so a model trained on these files gives 1 or
			// -1.
			return (int)v;
		}
	}

	private SvmFeatures svmFeaturesGenerator;


	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	
	/**
	 * Set on the event thread by mouse presses and read by the capture thread, hence volatile.
	 */
	private volatile boolean voice = false;
	@Override
	public void mousePressed(MouseEvent e) {
		voice = true;
		field.setBackground(Color.GREEN);
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
		voice = false;
		field.setBackground(Color.WHITE);
	}


	public synchronized void addTrainingLine(float[] data) throws IOException {
		// Labels the frame with the mouse state at the moment the frame arrives. Nothing is
		// written before the first Start because the generator is still null.
		int result = voice? 1:0;
		if(svmFeaturesGenerator!=null)
		svmFeaturesGenerator.addTrainingLine(data,out,result);

				
	}
}
