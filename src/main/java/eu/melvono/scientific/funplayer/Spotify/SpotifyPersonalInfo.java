package eu.melvono.scientific.funplayer.Spotify;

/**
 *
 * Holds the user id and license type of a Spotify account
 *
 */

public class SpotifyPersonalInfo {
    /**
     * Fixed after construction. getPersonalInfo passes empty strings, not null, when input or keys
     * are missing.
     */
    private String userID;
    private String license_type; // Premium or free version

    public SpotifyPersonalInfo(String userID, String license_type ){
        this.userID = userID;
        this.license_type = license_type;
    }

    public String getLicenseType()
    {
        return license_type;
    }

    public String userID()
    {
        return userID;
    }

    @Override
    public String toString(){
        String s = "nick name: "+ userID+ ", license type: " + license_type;
        return s;

    }

}
