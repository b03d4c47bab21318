package selveria.cfmu.chmi.model;

/**
 * What the user entered in a credentials dialog. For the new PIN dialog the two fields are the two
 * entries of the new PIN.
 */
public final class Credentials {

    private final String userName;
    private final String password;

    public Credentials(final String userName, final String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

}
