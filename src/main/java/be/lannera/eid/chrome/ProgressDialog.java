package be.lannera.eid.chrome;

import be.fedict.commons.eid.client.BeIDCardListener;
import be.fedict.commons.eid.client.FileType;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows how far the card's files have been read, in a small dialog that does not block the user.
 */
public class ProgressDialog implements BeIDCardListener {

	private final JDialog dialog;

	private final JProgressBar progressBar;

	public ProgressDialog() {
		this.dialog = new JDialog((Frame) null, "eID Chrome Middleware", false);
		this.progressBar = new JProgressBar();
		this.progressBar.setStringPainted(true);
		this.progressBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		this.dialog.getContentPane().add(this.progressBar);
		this.dialog.pack();
		this.dialog.setLocationRelativeTo(null);
	}

	@Override
	public void notifyReadProgress(FileType fileType, int offset, int size) {
		SwingUtilities.invokeLater(() -> {
			this.progressBar.setString("Reading " + fileType);
			this.progressBar.setMaximum(size);
			this.progressBar.setValue(offset);
			this.dialog.setVisible(true);
		});
	}

	/**
	 * Disposes of the dialog, so that it keeps the program alive no longer; it shows again on the
	 * next read.
	 */
	public void hide() {
		SwingUtilities.invokeLater(this.dialog::dispose);
	}
}
