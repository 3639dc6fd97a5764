package app.sales;

import bd4.jdbc.Procedure;

/**
 * Works out the account of a contact under a configured group account, as remittances and unpaid
 * bills post them: the configured account takes the place of the leading digits of the contact's
 * account, which keeps its own last digits (client 43000123 under 4315 posts to 43150123). A
 * configured account as long as the contact's is used as it is, and without one the contact's
 * account stays.
 */
public class AccountResolver extends Procedure {

    public String resolve(String contactAccount, String configuredAccount) {
	if (configuredAccount == null || configuredAccount.isBlank())
	    return contactAccount;
	String group = configuredAccount.trim();
	if (contactAccount == null || group.length() >= contactAccount.trim().length())
	    return group;
	return group + contactAccount.trim().substring(group.length());
    }
}
