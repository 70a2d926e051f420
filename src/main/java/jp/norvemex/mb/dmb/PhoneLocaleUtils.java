/*
 * Gives the locale used to lowercase search text and reads the device's own phone number, choosing
 * an API by the running SDK level in each case.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class PhoneLocaleUtils
{
	public static final Locale getDeviceLocale()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			return Locale.getDefault(Locale.Category.DISPLAY);
		}
		return Locale.getDefault();
	}

	public static String getPhoneNumber2(Context context)
	{
		String str;
		if (Build.VERSION.SDK_INT >= 33)
		{
			str = context.getSystemService(SubscriptionManager.class).getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
			// Example: "+819012345678" becomes "09012345678"; any other number starting with "+"
			// yields just "+".
			if (str.startsWith("+81"))
			{
				str = str.replace("+81", "0");
			}
			else if (str.startsWith("+"))
			{
				return "+";
			}
			return str;
		}
		str = ((TelephonyManager) context.getSystemService("phone")).getLine1Number();
		return str;
	}
}
