/*
 * Lazily obtains one eID card through the commons-eid dialog UI, caches it for later calls and
 * attaches a progress dialog as its card listener. The message locale is fixed the first time it
 * is set or needed, so setLocale only takes effect before the first getBeIDCard.
 */
package be.lannera.eid.chrome;

import be.fedict.commons.eid.client.BeIDCard;
import be.fedict.commons.eid.client.BeIDCards;
import be.fedict.commons.eid.client.CancelledException;
import be.fedict.commons.eid.client.spi.BeIDCardsUI;
import be.fedict.commons.eid.client.spi.Logger;
import be.fedict.commons.eid.dialogs.DefaultBeIDCardsUI;
import be.fedict.commons.eid.dialogs.Messages;

import java.util.Locale;

public class BeIDCardCache {

    private BeIDCard beIDCard;

    private Locale locale;

    private ProgressDialog progressDialog;

    /**
     * Only the first call prompts for a card through the dialog UI and registers the progress
     * dialog; later calls return the cached card.
     */
    public BeIDCard getBeIDCard() throws CancelledException {
        if (null == this.beIDCard) {
            Logger logger = new BeIDLogger();
            if (null == this.locale) {
                this.locale = Locale.getDefault();
            }
            Messages messages = Messages.getInstance(this.locale);
            BeIDCardsUI ui = new DefaultBeIDCardsUI(null, messages);
            BeIDCards beIDCards = new BeIDCards(logger, ui);
            this.beIDCard = beIDCards.getOneBeIDCard();
            this.progressDialog = new ProgressDialog();
            this.beIDCard.addCardListener(this.progressDialog);
        }
        return this.beIDCard;
    }

    /**
     * Never prompts, so it returns null until getBeIDCard has succeeded.
     */
    public BeIDCard findBeIDCard() {
        return this.beIDCard;
    }

    public void hideProgress() {
        if (null == this.progressDialog) {
            return;
        }
        this.progressDialog.hide();
    }

    public void setLocale(Locale locale) {
        if (null != this.locale) {
            return;
        }
        this.locale = locale;
    }
}
