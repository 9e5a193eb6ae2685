/*
 * Reads and writes the sender's settings in the app's default SharedPreferences, and turns stored
 * codes into labels, screen sizes and locale changes. Stored ints use -1 and strings use an empty
 * string to mean unset; the quality, audio, sleep and sender-name getters replace that with a
 * default. Sleep mode, sender name and last manual IP are also cached in static fields. The
 * getters fill these on first use and the put methods refresh them, so writing those keys by other
 * means leaves the cache stale. The theme and language refresh flags live only in memory.
 */
package biz.welvatra.connectivity.sender.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;

import biz.welvatra.connectivity.sender.R;

import java.util.Locale;

public class SettingsUtil {
    public static final String KEY_QUALITY = "quality";
    public static final String KEY_AUDIO_OUTPUT = "audio_output";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_SLEEP_MODE = "sleep";

	public static final String KEY_SENDER_NAME = "sender_name";
	public static final String KEY_VERSION_CODE	= "version_code";
	private static final String KEY_LAST_USED_MANUAL_IP = "last_used_manual_ip";

    // Settings
    public static final int HD_HEIGHT = 720;
    public static final int HD_WIDTH = 1280;
    public static final int FHD_HEIGHT = 1080;
    public static final int FHD_WIDTH = 1920;
    /**
     * Quality codes 0-3 each pick a resolution and a high or low level. Code 4, smart dynamic, has
     * no label or size case of its own.
     */
    public static final int QUALITY_FHD_HIGH = 0, QUALITY_FHD_LOW = 1, QUALITY_HD_HIGH = 2, QUALITY_HD_LOW = 3;
    public static final int QUALITY_SMART_DYNAMIC = 4;
    public static final int QUALITY_DEFAULT = QUALITY_FHD_HIGH;


    /**
     * getSavedIntValue returns this for a missing key, so storing -1 itself reads back as unset.
     */
    public static final int INT_NEG_VAL = -1;
    public static final int SLEEP_MODE_STAY = 0, SLEEP_MODE_DISCONNECT = 1, SLEEP_MODE_DISCONNECT_AFTER_1MIN = 2;
    public static final int SLEEP_MODE_DEFAULT = SLEEP_MODE_STAY;
    public static final int AUDIO_OUTPUT_DISABLE = 0, AUDIO_OUTPUT_MIC = 1;

    /**
     * Starts at -1 so that getSleepMode knows to read preferences. After that, the cached value is
     * returned without reading them again.
     */
    private static int mSleepMode = INT_NEG_VAL;
    private static String mSenderName;
    private static boolean mNeedRefreshTheme;
    private static boolean mNeedRefreshLanguage;

    private static String mLastUsedManualIp;
	
	/**
	 * With a null context, only the device-derived name can be used; otherwise the saved name is
	 * tried first. Either way the result is cached but not written back, so a fallback name is
	 * computed again after a process restart.
	 */
	public static String 	getSenderName(Context context)	{
        if(context == null)	{
        	if(mSenderName == null || mSenderName.isEmpty())
				mSenderName = getPhoneName();
        }
		else if(mSenderName == null || mSenderName.isEmpty())	{
			mSenderName = getSavedStringValue(context, KEY_SENDER_NAME);
			if(mSenderName.isEmpty())
				mSenderName = getPhoneName();
		}
		
		return mSenderName;
	}
	public static void		putSenderName(Context context, String name)	{
		mSenderName = name;
		putStringValue(context, KEY_SENDER_NAME, name);
	}

    /**
     * Values with no case, including QUALITY_SMART_DYNAMIC, keep the FHD high label that was set
     * as the initial resource.
     */
    public static String getQualityString(Context context, final int value)    {
        int resource = R.string.label_quality_fhd_high;

        
        switch (value) {
            case QUALITY_FHD_HIGH :
                resource = R.string.label_quality_fhd_high;
                break;
            case QUALITY_FHD_LOW :
                resource = R.string.label_quality_fhd_low;
                break;
            case QUALITY_HD_HIGH :
                resource = R.string.label_quality_hd_high;
                break;
            case QUALITY_HD_LOW :
                resource = R.string.label_quality_hd_low;
                break;
        }
        return context.getResources().getString(resource);
    }
    
    /**
     * Unknown values fall back to the disabled label.
     */
    public static String getAudioOutputString(Context context,int value)    {
			int resource = R.string.label_audio_disable;
	        switch (value) {
	            case AUDIO_OUTPUT_DISABLE :
	               resource = R.string.label_audio_disable;
	                break;
	            case AUDIO_OUTPUT_MIC :
	                resource = R.string.label_audio_mic;
	                break;
	        }
	        return context.getResources().getString(resource);
    }

    /**
     * Both FHD codes and every other value, smart dynamic included, give 1920x1080. Only the two
     * HD codes give 1280x720.
     */
    public static Point getQualityScreenSize(final Context context, int quality)    {
        Point screenSize = new Point();

		switch (quality) {
			case QUALITY_FHD_HIGH:
			case QUALITY_FHD_LOW:
				screenSize.x = FHD_WIDTH;
				screenSize.y = FHD_HEIGHT;
				break;
			case QUALITY_HD_HIGH:
			case QUALITY_HD_LOW:
				screenSize.x = HD_WIDTH;
				screenSize.y = HD_HEIGHT;
				break;
			default:
				screenSize.x = FHD_WIDTH;
				screenSize.y = FHD_HEIGHT;
				break;
		}
        return screenSize;
    }

    /**
     * A missing key yields -1, which becomes QUALITY_DEFAULT (FHD high).
     */
    public static int 		getQuality(Context context){
        int value = getSavedIntValue(context, KEY_QUALITY);
        if(value == INT_NEG_VAL) {
            value = QUALITY_DEFAULT;
        }
        return value;
    }
    
    public static int 		getAudioOutput(Context context){
        int value = getSavedIntValue(context, KEY_AUDIO_OUTPUT);
        if(value == INT_NEG_VAL) {
            value = AUDIO_OUTPUT_DISABLE;
        }

        return value;
    }
    
    public static void 		putQuality(Context context, int value){
        putIntValue(context, KEY_QUALITY, value);
    }
    
    public static void 		putAudioOutput(Context context, int value){
        putIntValue(context, KEY_AUDIO_OUTPUT, value);
    }

    public static String 	getLanguage(Context context){
        return getSavedStringValue(context, KEY_LANGUAGE);
    }
    
    public static void 		putLanguage(Context context, String value){
        putStringValue(context, KEY_LANGUAGE, value);
    }

    /**
     * SLEEP_MODE_DEFAULT is cached but not saved, so the preference stays unset until putSleepMode
     * is called.
     */
    public static int 		getSleepMode(Context context){
        if(mSleepMode == INT_NEG_VAL) {
            mSleepMode = getSavedIntValue(context, KEY_SLEEP_MODE);
            if(mSleepMode == INT_NEG_VAL) {

                mSleepMode = SLEEP_MODE_DEFAULT;
            }
        }

        return mSleepMode;
    }
    public static String getSleepModeString(final Context context, final int value)    {
        int resource = R.string.item_settings_sleep_stay;
        
        switch (value) {
            case SLEEP_MODE_STAY :
                resource = R.string.item_settings_sleep_stay;
                break;
            case SLEEP_MODE_DISCONNECT :
                resource = R.string.item_settings_sleep_disconnected_immediately;
                break;
            case SLEEP_MODE_DISCONNECT_AFTER_1MIN :
                resource = R.string.item_settings_sleep_disconnected_after_1min;
                break;
        }
        
        return context.getResources().getString(resource);
    }
    
    /**
     * Updates the cache along with the stored value so that getSleepMode stays in step.
     */
    public static void 		putSleepMode(Context context, int value){
        putIntValue(context, KEY_SLEEP_MODE, value);
        mSleepMode =value;
    }

	/**
	 * Returns -1 when no version code was ever stored.
	 */
	public static int 		getVersionCode(Context context)	{
		return getSavedIntValue(context, KEY_VERSION_CODE);
	}
	
	public static void 		putVersionCode(Context context, int value)	{
		putIntValue(context, KEY_VERSION_CODE, value);
	}

    private static String getSavedStringValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    private static int getSavedIntValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, INT_NEG_VAL);
    }

	/**
	 * commit() writes synchronously, and its success result is not checked.
	 */
	private static void	putStringValue(Context context, String key, String value)	{
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString(key, value).commit();
	}
	
	private static void	putIntValue(Context context, String key, int value)	{
		PreferenceManager.getDefaultSharedPreferences(context)
			.edit().putInt(key, value).commit();
	}

    /**
     * With a Bluetooth adapter, the name is the adapter's name plus the model; for example,
     * adapter 'Tab' and model 'X1' give 'Tab (X1)'.
     */
    private static String getPhoneName()    {
        String retVal = "";
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		if(myDevice == null)	{
			// Used when there is no Bluetooth adapter. Builds the name from the device name, the
			// release string, and the name of the VERSION_CODES field whose value is SDK_INT.
			String codeName = "";
			for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
				try {
					// If several fields hold the same value, the last one returned by getFields
					// wins. If none matches, codeName stays empty.
					if (field.getInt(null) == Build.VERSION.SDK_INT) codeName = field.getName();
				} catch (IllegalAccessException e) {
					// every VERSION_CODES field is a public int
				}
			}
			retVal = getDeviceName() + " " + Build.VERSION.RELEASE + " " + codeName;
		}
		else	{
			retVal = myDevice.getName() + " (" + Build.MODEL + ")";
		}
		return retVal;
    }
    
	private static String	getDeviceName() {

	    String manufacturer = Build.MANUFACTURER;

	    String model = Build.MODEL;

	    // Avoids repeating the maker when the model already starts with it, and the check is
	    // case-sensitive. Maker 'acme' with model 'acme x1' gives 'Acme X1', while model 'X1'
	    // gives 'acme X1'.
	    if (model.startsWith(manufacturer)) {

	        return capitalize(model);

	    } else {

	        return manufacturer + " " + model;

	    }

	}
	
	// upper-cases the first letter of each whitespace-separated word
	private static String	capitalize(String s) {

	    if (s.isEmpty()) {

	        return s;

	    }

	    StringBuilder builder = new StringBuilder();

	    boolean capitalizeNext = true;

	    for (char c : s.toCharArray()) {

	        // capitalizeNext stays set across non-letters, so '1abc' becomes '1Abc'. Only
	        // whitespace sets it again.
	        if (capitalizeNext && Character.isLetter(c)) {

	            builder.append(Character.toUpperCase(c));

	            capitalizeNext = false;

	        } else {

	            if (Character.isWhitespace(c)) {

	                capitalizeNext = true;

	            }

	            builder.append(c);

	        }

	    }

	    return builder.toString();

	}

	/**
	 * The refresh flags are plain static fields that are never persisted, so they start as false
	 * in each new process.
	 */
	public static void 		setNeedRefreshTheme(boolean needRefreshTheme)	{
	    mNeedRefreshTheme = needRefreshTheme;
    }

	public static boolean 	isNeedRefreshTheme()	{
	    return mNeedRefreshTheme;
    }
    
	public static void 		setNeedRefreshLanguage(boolean needRefreshLanguage)	{
	    mNeedRefreshLanguage = needRefreshLanguage;
    }

	public static boolean 	isNeedRefreshLanguage()	{
	    return mNeedRefreshLanguage;
    }



	public static String getChoiceText(Context context, String key) {

		String retVal = "";

		// 'en' and 'ko' show their own native names. Any other key, including an empty one meaning
		// system language, gives the system-language label. A null key throws, as a switch on a
		// null String does.
		switch (key) {
			case "en":
				retVal = "English";
				break;
			case "ko":
				retVal = "한국어";
				break;
			default:
				retVal = context.getResources().getString(R.string.label_language_system);
				break;
		}
		return retVal;
	}

	public static void updateLocaleResources(final Context context, final String language)	{
		// Sets the JVM default locale. It then applies a copy of the current configuration, with
		// only the locale changed, to this context's Resources.
		Locale locale = new Locale(language);
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static String getSystemLocaleLanguage()	{
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}

	public static void updateLanguageResources(final Context context)	{
		String	language = getLanguage(context);

		// An empty saved language means follow the system, so the device language is applied
		// instead.
		if(language.isEmpty()) {
			language = getSystemLocaleLanguage();
		}

		updateLocaleResources(context, language);
	}

	/**
	 * Uses the same fallback as updateLanguageResources but only returns the code; for example,
	 * nothing saved on a Korean-language device gives 'ko'.
	 */
	public static String getCurrentLanguage(final Context context)	{
		String language = getLanguage(context);

		if(language.isEmpty()) {
			language = getSystemLocaleLanguage();
		}

		return language;

	}

	public static String getLastUsedManualIp(final Context context)	{
		// Reloads from preferences while the cache is null or empty, so an empty saved value is
		// read again on every call.
		if(mLastUsedManualIp == null || mLastUsedManualIp.isEmpty())	{
			mLastUsedManualIp = getSavedStringValue(context, KEY_LAST_USED_MANUAL_IP);
		}
		return mLastUsedManualIp;
	}

	public static void putLastUsedManualIp(final Context context, final String ip)	{
		mLastUsedManualIp = ip;
		putStringValue(context, KEY_LAST_USED_MANUAL_IP, mLastUsedManualIp);
	}

	/**
	 * The high codes and QUALITY_SMART_DYNAMIC return true. The low codes and any unknown value
	 * return false.
	 */
	public static boolean isHighQuality(Context context, int quality)    {
		boolean retVal = false;
		switch (quality)        {
			case QUALITY_FHD_HIGH :
				retVal = true;
				break;
			case QUALITY_FHD_LOW :
				retVal = false;
				break;
			case QUALITY_HD_HIGH :
				retVal = true;
				break;
			case QUALITY_HD_LOW :
				retVal = false;;
				break;
			case QUALITY_SMART_DYNAMIC :
				retVal = true;
				break;
		}
		return retVal;
	}

}
