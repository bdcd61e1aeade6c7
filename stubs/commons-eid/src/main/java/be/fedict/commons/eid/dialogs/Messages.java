// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.dialogs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of the eID dialogs, in English, Dutch, French or German.
 */
public class Messages {

	private final ResourceBundle resourceBundle;

	private Messages(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public static Messages getInstance(Locale locale) {
		// No fall back on the platform's locale: a language without texts gets the English ones.
		return new Messages(ResourceBundle.getBundle(Messages.class.getName(), locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
	}

	public String getMessage(String key, Object... arguments) {
		return MessageFormat.format(this.resourceBundle.getString(key), arguments);
	}
}
