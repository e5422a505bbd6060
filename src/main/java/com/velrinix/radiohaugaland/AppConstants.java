/*
 * Fixed settings shared across the app: service and feed endpoints, the YouTube app package and
 * watch-link prefix, a default count, and the timing and size limits used by BottomFragment's
 * background news loading.
 */
package com.velrinix.radiohaugaland;

public class AppConstants 
{
	//DEBUG
	public static final boolean DEBUG = true;
	
	//HARD CODED!!!
	public static final String URL_GET_AIR = "https://api.theradiohub.com/1/GET/nowplaying.json?api_key=YOUR_API_KEY&station_id=53";
	/**
	 * Ends with an empty user_id parameter, so a user id has to be appended to this string to form
	 * a complete request.
	 */
	public static final String URL_GET_LIKES = "https://api.theradiohub.com/1/GET/userlikes.json?api_key=YOUR_API_KEY&station_id=53&user_id=";
	public static final String FAVORITE_LINK = "https://api.theradiohub.com/1/POST/like.json?api_key=YOUR_API_KEY&station_id=53";
	public static final String URL_OPEN_LINK = "https://station-hub.example";
    public static final String WIKI_EN_LANGUAGE = "en";
  
    //news sites
    public static final String[] URL_GET_NEWS = {"http://news.station.example/feed/", "http://station-alt.example/feed/", "http://station.example/feed/"};
    public static final String URL_GET_FACEBOOK_RADIO = "https://www.facebook.com/feeds/page.php?id=304220193731&format=rss20";
    public static final String URL_GET_FACEBOOK_AKTUELT = "https://www.facebook.com/feeds/page.php?id=366991090037988&format=rss20";
  
    //youtube consts
    public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
    public final static String YOUTUBE_OPEN_URL = "http://www.youtube.com/watch?v=";
    
    public static final int DEFAULT_COUNT = 8;
    
    //loading data consts
    public static final int DOWNLOAD_DATA_PERIOD_MS = 5*1000*60; //5 min
    /**
     * Initial capacity of the merged news list, and the limit that is checked before each merge
     * round in BottomFragment.
     */
    public static final int MAX_NEWS = 30;
}
