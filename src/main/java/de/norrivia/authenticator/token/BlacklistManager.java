/*
 * Holds two independent BlackList instances, one for PIN values and one for PUK values, and clears
 * both in one call.
 */
package de.norrivia.authenticator.token;

public class BlacklistManager {

    private final BlackList pinBlackList = new BlackList();
    private final BlackList pukBlackList = new BlackList();

    public BlackList getPinBlacklist() {
        return pinBlackList;
    }

    public BlackList getPukBlacklist() {
        return pukBlackList;
    }

    public void clear() {
        pinBlackList.clear();
        pukBlackList.clear();
    }

}
