/*
 * Maps any string key to one of ten fixed palette colors, so the same key always gets the same
 * color. The key's UTF-8 byte values are summed, and the sum is taken modulo the palette size.
 */
package biz.welvatra.connectivity.sender.util;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class SenderColor	{
	private static String TAG = "SenderColor";
	private static String hexColorsList[]
		= {"#922aa5","#dc2228","#f0ae10","#1277de"
			,"#21b7cd","#5c6bc0","#389337","#00897b"
			, "#9e9d24","#6d4c41" };

	/**
	 * prime stays 1, so the result is the plain sum of unsigned byte values. A null or empty key
	 * gives 0, which picks the first color.
	 */
	private static int GetHashCode(String str) {      // dat = byte array, hash = accumulate
	    int		hash = 0, prime = 1;
	    byte[] dat = null;
	    
	    if(str == null || str.isEmpty())	return 0;
	    
	    try {
			dat = str.getBytes("UTF-8");
		    for (byte b : dat) {
			      hash += (b & 0xFF) * prime;
		    }
		    return Math.abs(hash);
		    
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	    
	    return 0;
	}
	
	public static int	GetColorsIndex(String key)	{
		int		hashCode = GetHashCode(key);

		// Example: key 'ab' sums to 97+98=195, and 195 % 10 = 5, which picks '#5c6bc0'.
		return hashCode % hexColorsList.length;
	}
	
	public static String	GetHexColor(String key) {
		int		index = GetColorsIndex(key);

		return hexColorsList[index];
	}

	public static int	GetColor(String key)	{
		return Color.parseColor(GetHexColor(key));
	}

	/**
	 * Logs each palette color after blending it 20% toward half-transparent black.
	 */
	public static void	BlendColorTest()	{

		int		transparent = Color.argb(127, 0x0, 0x0, 0x0);
		String[]  hexs = hexColorsList;

		for(String x : hexs)	{
			int	c = Color.parseColor(x);
			int blended = ColorUtils.blendARGB(c, transparent, 0.2f) & 0xffffffff;
			Log.e(TAG, "blended:" + String.format("#%06X", blended));

		}

	}

}
