// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.dialogs;

import be.fedict.commons.eid.client.CancelledException;
import be.fedict.commons.eid.client.spi.BeIDCardsUI;
import be.fedict.commons.eid.client.spi.UserCancelledException;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the card holder through Swing dialogs with OK and Cancel.
 */
public class DefaultBeIDCardsUI implements BeIDCardsUI {

	private final Component parentComponent;

	private final Messages messages;

	public DefaultBeIDCardsUI(Component parentComponent, Messages messages) {
		this.parentComponent = parentComponent;
		this.messages = messages;
	}

	@Override
	public void adviseBeIDCardRequired() throws CancelledException {
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this.parentComponent,
				this.messages.getMessage("insertCard"), this.messages.getMessage("title"),
				JOptionPane.OK_CANCEL_OPTION)) {
			throw new CancelledException();
		}
	}

	@Override
	public char[] obtainPIN(boolean retry, String applicationName) throws UserCancelledException {
		String message = null == applicationName ? this.messages.getMessage("pin")
				: this.messages.getMessage("pinApplication", applicationName);
		if (retry) {
			message = this.messages.getMessage("wrongPin") + " " + message;
		}
		JPasswordField passwordField = new JPasswordField(8);
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this.parentComponent,
				new Object[] { message, passwordField }, this.messages.getMessage("title"),
				JOptionPane.OK_CANCEL_OPTION)) {
			throw new UserCancelledException();
		}
		return passwordField.getPassword();
	}
}
