package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * <b>Private API</b>
 * 
 * Timer task used to request an app session end to the Pribelix API
 * Calculates the duration and average session length for then sending to the API
 */
public class SessionEndTimerTask extends TimerTask
{
	private JSONObject device;
    private String phash;
    private Date startSessionDate;
    private Date endSessionDate;
    
	private Settings settings;
    private SessionService sessionService;
    
    /**
     * Both dates are dereferenced in run, so neither may be null.
     */
    public SessionEndTimerTask(Settings settings, JSONObject device, String phash, Date startSessionDate, Date endSessionDate, SessionService sessionService)
    {
		this.settings = settings;
    	this.device = device;
    	this.phash = phash;
        this.startSessionDate = startSessionDate;
        this.endSessionDate = endSessionDate;
        this.sessionService = sessionService;
    }
    
	/**
	 * Runs on the Timer's thread, sends one session-end request and reports the length in whole
	 * seconds together with the average.
	 */
	@Override
	public void run()
	{
		// Get session length
		int sessionLength = getSessionLength(startSessionDate, endSessionDate);
		
		// Get session average
		int average = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
		
		// Send request
		sessionService.sessionEnd(device, phash, sessionLength, average);
	}
	
	private int getSessionLength(Date startSessionDate, Date endSessionDate)
	{
	    // Negative if the end date is before the start date; the task does not reorder them.
	    long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
	    // Truncates toward zero, so 1999 ms gives 1 second; the long-to-int cast wraps only past
	    // about 68 years of seconds.
	    return (int)TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);
	}
}
