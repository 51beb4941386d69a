/*
 * Rotates the ad source for one tab through the enum's declared order, keeping the position in the
 * activity's private preferences under the key "adSource_" plus the tab. The stored value is the
 * source to use next. changeAdSource reads it, stores its successor, caches the value it read and
 * returns it. getCurrentAdSource returns that cached value, or else works it out as the
 * predecessor of the stored value. The external flag is only stored and read back; nothing here
 * uses it.
 */
package cl.pelbeto.micro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AdSourceManager
{
	private Activity activity;
	private String tab;
	private boolean useExternal = false;
	private Micro.AdSourceEnum currentAd;

	AdSourceManager(String tabArg, Activity activityArg)
	{
		this.tab=tabArg;
		this.activity=activityArg;
	}

	public Micro.AdSourceEnum changeAdSource()
	{
		SharedPreferences sharedPreferences=activity.getPreferences(Context.MODE_PRIVATE);
		String prefString="adSource_"+tab;

		String sourceName=sharedPreferences.getString(prefString, Micro.AdSourceEnum.PELBETO.toString());
		// A stored "GOOGLE_ADS" is read as PELBETO; valueOf throws on any other name it doesn't
		// know.
		if(sourceName.equals("GOOGLE_ADS"))
			sourceName=Micro.AdSourceEnum.PELBETO.toString();

		Micro.AdSourceEnum newAdSource=Micro.AdSourceEnum.valueOf(sourceName);
		Micro.AdSourceEnum[] allValues=Micro.AdSourceEnum.values();
		int newOrdinal=newAdSource.ordinal()+1;
		Micro.AdSourceEnum nextAdSource;
		// The index wraps past the last constant. For example, with three constants a stored
		// ordinal of 2 gives 3, which is at least 3, so index 0 is chosen.
		if(newOrdinal>=allValues.length)
			nextAdSource=allValues[0];
		else
			nextAdSource=allValues[newOrdinal];

		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString(prefString, nextAdSource.name());
		// commit writes synchronously and returns a boolean that is ignored here; after it,
		// getNextAdSource reads the successor.
		editor.commit();

		// The cached value is what getCurrentAdSource returns from now on, without reading
		// preferences again.
		currentAd=newAdSource;
		return newAdSource;
	}

	public Micro.AdSourceEnum getCurrentAdSource()
	{
		if(currentAd!=null)
			return currentAd;
		else
		{
			// The stored value is the next source, so the current one is its predecessor, and
			// ordinal 0 wraps to the last constant.
			int currentOrdinal=getNextAdSource().ordinal()-1;
			Micro.AdSourceEnum[] allValues=Micro.AdSourceEnum.values();
			// This local shadows the field, so the cache stays null and every call before
			// changeAdSource reads preferences again.
			Micro.AdSourceEnum currentAd;

			if(currentOrdinal<0)
				currentAd=allValues[allValues.length-1];
			else
				currentAd=allValues[currentOrdinal];
			return currentAd;
		}
	}

	public Micro.AdSourceEnum getNextAdSource()
	{
		SharedPreferences sharedPreferences=activity.getPreferences(Context.MODE_PRIVATE);
		String prefString="adSource_"+tab;
		String sourceName=sharedPreferences.getString(prefString, Micro.AdSourceEnum.PELBETO.toString());
		if(sourceName.equals("GOOGLE_ADS"))
			sourceName=Micro.AdSourceEnum.PELBETO.toString();
		return Micro.AdSourceEnum.valueOf(sourceName);
	}

	public void setUseExternal(boolean _useExternal)
	{
		useExternal=_useExternal;
	}

	public boolean useExternal()
	{
		return useExternal;
	}
}
