package app.sales;

/**
 * The user and password of the login, with which the program opens the other databases of the user.
 */
public class AccountCredentials {

    private final String user;
    private String password;

    public AccountCredentials(String user, String password) {
	this.user = user;
	this.password = password;
    }

    public String getUser() {
	return user;
    }

    public String getPassword() {
	return password;
    }

    /** The user's new password, with which the program opens the databases from now on. */
    public void setPassword(String password) {
	this.password = password;
    }
}
