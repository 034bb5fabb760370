/*
 * Bridges a Lua function named "Chartboost" to the Chartboost interstitial SDK, using the first
 * Lua argument as the action name and the second and third as the app id and signature. The
 * "back_button" and "isLoaded" actions run on the calling thread and return one boolean to Lua.
 * Every other action is posted to the activity's UI thread and returns nothing. All actions except
 * "init" do nothing until "init" has run once. The delegate reports ad results back to Lua as
 * "ChartboostEvent" runtime events carrying a provider and a status.
 */
package com.cydenia.bubbu;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.cydenia.utils.BL_Events;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class ChartboostLuaFunction implements NamedJavaFunction 
{

	/**
	 * Set only by "init" on the UI thread and read by every action. It is never set back to false,
	 * so after "destroy" a later "init" is skipped.
	 */
	private boolean cb_initialized = false;
	
    @Override
	public String getName() 
    {
		return "Chartboost";
	}

	private void print_debug(String dbg_string) 		
    {
	}

	/**
	 * These fields hold the arguments of the most recent call and are overwritten on each invoke.
	 */
	private String chartboost_action;
	private String chartboost_appid;
	private String chartboost_appsignature;
	private String preload_only;

	@Override
	public int invoke(LuaState L) 
    {
		try 
        {
			// Only the action is required; the id and signature default to "" when absent. If any
			// argument fails to read, the stack trace is printed and no value is returned to Lua.
			chartboost_action = L.checkString(1);
			chartboost_appid = L.checkString(2,"");
			chartboost_appsignature = L.checkString(3,"");
		} 
        catch (Exception ex) 
		{
							ex.printStackTrace();
							return 0;		
		}

        // The number of values pushed for Lua: 1 for the synchronous actions, otherwise 0.
        int my_return = 0;
		
		// If Chartboost is not initialized, nothing is pushed and Lua gets no return value.
		// Otherwise Lua gets whether Chartboost handled the back press.
		if (chartboost_action.equals("back_button"))
        {
			if (cb_initialized)
            {
				print_debug("on_back_button");
				
				if(Chartboost.onBackPressed())
                {
					L.pushBoolean(true);
				}
                else
                {
					L.pushBoolean(false);
				}
                my_return = 1;
          	}
		}
        else if (chartboost_action.equals("isLoaded"))
        {
            print_debug("isLoaded");
            boolean pushIsLoaded = false;
			// Before "init", this reports false instead of asking the SDK.
			if (cb_initialized)
            {
                pushIsLoaded = Chartboost.hasInterstitial("Default");
            }
            L.pushBoolean(pushIsLoaded);
            my_return = 1;
        }
        else
		{
			// Final copies let the runnable read this call's arguments after a later call has
			// overwritten the fields.
			final String chartboost_action = this.chartboost_action, chartboost_appid = this.chartboost_appid, chartboost_appsignature = this.chartboost_appsignature;
			// Queued actions make invoke return 0 at once, so their results reach Lua only through
			// delegate events. An action name that matches no branch does nothing.
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() 
            {
	     		public void run() 
                {
					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

					if( activity == null ) 
                    {
						return;
					}
					
					if (chartboost_action.equals("init")) 
                    {
						if (!cb_initialized) 
                        {
							print_debug("Init ChartBoost");
			        		// Activity callbacks are turned off, so lifecycle calls reach the SDK
			        		// only through the "on_pause", "on_resume" and "destroy" actions. With
			        		// auto-caching off, an interstitial is fetched only by the "load"
			        		// action.
			        		Chartboost.startWithAppId(activity, chartboost_appid, chartboost_appsignature);
			        		Chartboost.setActivityCallbacks(false);
			        		Chartboost.setDelegate(chartBoostDelegate);
			        		Chartboost.onCreate(activity);
			        		cb_initialized = true;
			        		Chartboost.onStart(activity);
							Chartboost.setAutoCacheAds(false);
						}
					}
                    else if (chartboost_action.equals("destroy"))
                    {
						if (cb_initialized) 
                        {
							print_debug("destroy");
			        		Chartboost.onDestroy(activity);
						}
					} 
                    else if (chartboost_action.equals("on_pause")) 
                    {
						if (cb_initialized) 
                        {
							print_debug("on_pause");
							Chartboost.onPause(activity);
						}
					}
                    else if (chartboost_action.equals("on_resume")) 
                    {
						if (cb_initialized)
                        {
							print_debug("on_resume");
							Chartboost.onResume(activity);
						}
					} 
                    else if (chartboost_action.equals("show")) 
                    {
						if (cb_initialized) 
                        {
							 // With no cached interstitial, "show" does nothing and sends no
							 // event.
							 if(Chartboost.hasInterstitial("Default")){
								 print_debug("show");
                                 Chartboost.showInterstitial("Default");
							 }

						} 
					} 
                    else if (chartboost_action.equals("load")) 
                    {
						if (cb_initialized)
                        {
							print_debug("cache");
							// The outcome arrives later through didCacheInterstitial or
							// didFailToLoadInterstitial.
							Chartboost.cacheInterstitial("Default");
						}
					}
				} // end run
			});
		}
        
		return my_return;
	} 

 	/**
 	 * Allows every display and request, and turns SDK callbacks into "ChartboostEvent" events with
 	 * provider "chartboost". The location argument is ignored.
 	 */
 	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
    {

 		public  boolean shouldDisplayInterstitial(String location) 
        {  
			return true; 
		} 
   
		public  boolean shouldRequestInterstitial(String location) 
        {  
			return true; 
		} 
   
		public  void didCacheInterstitial(String location) 
        { 
            Map<String, String> params = new HashMap<>();
            params.put("provider", "chartboost");
            params.put("status", "loaded");
            
            BL_Events.sendRuntimeEvent("ChartboostEvent", params);
		} 
   
		public  void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) 
        {
            Map<String, String> params = new HashMap<>();
            params.put("provider", "chartboost");
            params.put("status", "noads");
            
            BL_Events.sendRuntimeEvent("ChartboostEvent", params);
		}
   
		// Sends no event; Lua learns of the close through didCloseInterstitial.
		public  void didDismissInterstitial(String location) 
        {
		} 
   
		public  void didCloseInterstitial(String location) 
        {
            Map<String, String> params = new HashMap<>();
            params.put("provider", "chartboost");
            params.put("status", "closed");
            
            BL_Events.sendRuntimeEvent("ChartboostEvent", params);
		}
   
		// A click sends two events in order, "clicked" then "closed", so Lua treats a click as the
		// end of the ad.
		public  void didClickInterstitial(String location) 
        {
            Map<String, String> params = new HashMap<>();
            params.put("provider", "chartboost");
            params.put("status", "clicked");
            
            BL_Events.sendRuntimeEvent("ChartboostEvent", params);

            Map<String, String> params1 = new HashMap<>();
            params1.put("provider", "chartboost");
            params1.put("status", "closed");
            
            BL_Events.sendRuntimeEvent("ChartboostEvent", params1);
        } 
	    public  void didDisplayInterstitial(String location) 
        {
            Map<String, String> params = new HashMap<>();
            params.put("provider", "chartboost");
            params.put("status", "opened");
            
            BL_Events.sendRuntimeEvent("ChartboostEvent", params);
	    }

 	};
}
