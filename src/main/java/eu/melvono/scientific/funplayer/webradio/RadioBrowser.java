package eu.melvono.scientific.funplayer.webradio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the request URLs for the radio-browser.info station directory. A request answers with a
 * JSON array of stations, each an object with (among others) "name", "url" and "favicon".
 */
public class RadioBrowser {

    /** Number of stations requested per page; callers advance the offset by this amount. */
    public static final int STATIONS_PER_PAGE = 30;

    /** Default search endpoint of the station directory. */
    public static final String DEFAULT_STATIONS_SEARCH_URL = "https://de1.api.radio-browser.info/json/stations/search";

    /**
     * Search endpoint used by getStationsEndpoint. Defaults to the system property
     * "funplayer.radiobrowser.url" when set, otherwise to DEFAULT_STATIONS_SEARCH_URL; tests can
     * point it at a local server by assigning it or calling setBaseUrl.
     */
    public static volatile String baseUrl = System.getProperty("funplayer.radiobrowser.url", DEFAULT_STATIONS_SEARCH_URL);

    private RadioBrowser() {}

    public static void setBaseUrl(String url) {
        // null restores the default endpoint
        baseUrl = (url == null) ? DEFAULT_STATIONS_SEARCH_URL : url;
    }

    /**
     * Returns the URL of one page of stations whose name contains the query, for example
     * getStationsEndpoint("jazz fm", 30) gives
     * ".../json/stations/search?name=jazz+fm&offset=30&limit=30". A null query is treated as empty,
     * which lists all stations; a negative offset is treated as 0.
     */
    public static String getStationsEndpoint(String query, int offset) {
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query == null ? "" : query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
        String base = baseUrl;
        String separator = base.contains("?") ? "&" : "?";
        return base + separator + "name=" + encodedQuery
                + "&offset=" + Math.max(0, offset)
                + "&limit=" + STATIONS_PER_PAGE;
    }
}
