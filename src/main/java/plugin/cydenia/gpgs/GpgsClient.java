/*
 * Wraps Google Play Games services for a Corona Lua plugin, covering sign-in, achievements,
 * leaderboards and saved-game snapshots. A single shared instance holds the Corona activity, two
 * sign-in clients and the per-account Games clients. init must run first: it stores the activity
 * and builds both sign-in clients. After that, sign_in, silent_sign_in or an account found during
 * init fill in the achievement, leaderboard and snapshot clients through on_connected. Each public
 * operation checks the activity, the sign-in state and its own client in that order, then reports
 * through GpgsEvent.dispatch as a category, "success" or "error", a phase and a detail, often
 * later from a task listener. Interactive sign-in results come back through
 * onHandleActivityResult, matched by the request code that sign_in registers.
 */
package plugin.cydenia.gpgs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.cydenia.utils.lua_utils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Hashtable;

/**
 * Implements the Corona activity-result handler so the sign-in screen's result is routed back
 * here; it is registered only for one sign-in attempt at a time.
 */
public class GpgsClient implements CoronaActivity.OnActivityResultHandler
{
	/**
	 * Prefix for every print_debug line, so plugin output can be told apart in the console.
	 */
	private static final String TAG = "plugin.gpgs.client 1.04";
	/**
	 * Created eagerly when the class loads; every field below is state shared by all calls that
	 * reach the plugin through getInstance.
	 */
	private static final GpgsClient instance = new GpgsClient();
	/**
	 * Not private, so other code in this package can switch it on; while false, print_debug prints
	 * nothing.
	 */
	boolean debug_mode = false;

	// activity request codes
	private static final int RC_ERROR_DIALOG = 9000;
	private static final int RC_SIGN_IN = 9001;
	/**
	 * The achievement, leaderboard and saved-games request codes are only passed to
	 * startActivityForResult; onHandleActivityResult acts solely on sign_in_request_code, so the
	 * results of these screens are not read.
	 */
	private static final int RC_ACHIEVEMENT_UI = 9003;
	private static final int RC_LEADERBOARD_UI = 9004;
	private static final int RC_SAVED_GAMES = 9009;

	/**
	 * Set by init; while null, almost every public method stops at once with a "no_activity"
	 * error, and get_context returns null.
	 */
	private CoronaActivity coronaActivity = null;
	/**
	 * Issued by registerActivityResultHandler in sign_in and compared in onHandleActivityResult;
	 * it stays 0 until the first interactive sign-in.
	 */
	private int sign_in_request_code;

	/**
	 * Legacy client, built and connected in init; only reconnect_api_client uses it, for a full
	 * sign-out.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Built in init_signInClient; sign_in, silent_sign_in and sign_out all refuse to proceed while
	 * it is null.
	 */
	private GoogleSignInClient mSignInClient;

	/**
	 * The Games clients below are bound to the signed-in account and the activity by on_connected;
	 * on_disconnected nulls all of them except mGamesClient.
	 */
	private AchievementsClient mAchievementsClient;
	private GamesClient mGamesClient;
	private LeaderboardsClient mLeaderboardsClient;
	private SnapshotsClient mSnapshotsClient;

	static GpgsClient getInstance()
	{
		// Package-private, so only plugin code in this package reaches the shared instance.
		return instance;
	}

	/**
	 * Returns the application context rather than the activity itself, or null before init;
	 * callers treat null as "not signed in" or as an error.
	 */
	private Context get_context()
	{
		Context context = null;
		if(coronaActivity == null)
			print_debug("get_context: no activity");
		else
			context = coronaActivity.getApplicationContext();

		return context;
	}

	/**
	 * Copies the snapshot's metadata into the given map for the Lua event; the put helper skips
	 * null fields, so keys such as description are absent rather than empty when missing.
	 */
	private void get_metadata(Hashtable<Object, Object> map, SnapshotMetadata meta)
	{
		if(map != null)
		{
			if(meta != null)
			{
				put(map, "snapshot_id", meta.getSnapshotId());
				put(map, "description", meta.getDescription());
				// The timestamp is stored as a boxed long here, while load_achievements turns its
				// timestamps into strings.
				put(map, "timestamp", meta.getLastModifiedTimestamp());
				put(map, "game", meta.getGame());
				put(map, "title", meta.getTitle());
				put(map, "name", meta.getUniqueName());
				put(map, "device", meta.getDeviceName());
				// Boolean flag reported as is, so a Lua listener can tell whether the saved game
				// still has unsynced changes.
				put(map, "hasChangePending", meta.hasChangePending());
			}
			else
				print_debug("missing metadata");
		}
		else
			print_debug("missing hashtable");
	}

	private GoogleSignInAccount get_sign_in_account()
	{
		// Returns null when there is no context or when no account is cached, which is how
		// is_signed_in decides the sign-in state.
		GoogleSignInAccount account = null;
		
		Context context = get_context();
		if(context != null)
		{
			account = GoogleSignIn.getLastSignedInAccount(context);
		}
		
		return account;
	}

	private GoogleSignInOptions get_sign_in_options()
	{
		// Starts from the default games sign-in and adds the Drive app-folder scope needed for
		// snapshots plus the lite Games scope; both sign-in clients use these same options.
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

		builder.requestScopes(Drive.SCOPE_APPFOLDER)
			.requestScopes(Games.SCOPE_GAMES_LITE);

		GoogleSignInOptions options = builder.build();

		return options;
	}

	// older API client
	// used for the full sign out (clearing the default account)
	private void init_googleApiClient()
	{
		// Builds the legacy client and calls connect, which finishes asynchronously;
		// reconnect_api_client checks isConnected before relying on it.
		print_debug("init_googleApiClient");

		Context context = get_context();

		if(context == null)
			print_debug("no context");
		else
		{
			// Uses the same options as the newer client, so clearing its default account affects
			// the account that client signs in with.
			GoogleSignInOptions options = get_sign_in_options();
			mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addApi(Auth.GOOGLE_SIGN_IN_API, options)
				.build();

			mGoogleApiClient.connect();
		}
	}

	// newer sign in client
	// used for initial sign in
	private void init_signInClient()
	{
		// Dispatches "init" success as soon as the client exists, before the existing-account
		// check below, so a listener may then get a second event, "sign_in" with phase "init".
		print_debug("init_signInClient");

		Context context = get_context();

		if(context == null)
		{
			print_debug("no context");
			// Only reachable when init got a non-null activity, because get_context returns null
			// only when coronaActivity is null.
			GpgsEvent.dispatch("init", "error", null, "no_context");
		}
		else
		{
			GoogleSignInOptions options = get_sign_in_options();
			mSignInClient = GoogleSignIn.getClient(context, options);
			GpgsEvent.dispatch("init", "success");

			// if already signed in, then this client can take over
			boolean isSignedIn = this.is_signed_in();
			// A cached account from an earlier session lets on_connected build the Games clients
			// without any sign-in screen.
			if(isSignedIn)
			{
				on_connected(get_sign_in_account());
				GpgsEvent.dispatch("sign_in", "success", "init", "already_signed_in");
			}
		}
	}

	private void on_connected(GoogleSignInAccount account)
	{
		// Needs both an activity and an account; if either is missing, the clients are cleared
		// instead, and only the missing-account case dispatches an error.
		print_debug("on_connected");

		if(coronaActivity == null)
		{
			print_debug("no activity");
			on_disconnected();

		}
		else if(account == null)
		{
			print_debug("no account");
			on_disconnected();
			GpgsEvent.dispatch("sign_in", "error", "on_connected", "no_account");

		}
		else
		{
			// Each client is bound to both the activity and the account, so a change of account
			// needs on_connected to run again.
			mGamesClient = Games.getGamesClient(coronaActivity, account);
			mAchievementsClient = Games.getAchievementsClient(coronaActivity, account);
			mLeaderboardsClient = Games.getLeaderboardsClient(coronaActivity, account);
			mSnapshotsClient = Games.getSnapshotsClient(coronaActivity, account);

			// Must come after mGamesClient is assigned, because setup_popups reads it.
			setup_popups();
		}
	}

	private void on_disconnected()
	{
		// After this, achievement, leaderboard and snapshot calls fail with "no_client" even if
		// is_signed_in still reports true, until on_connected runs again.
		print_debug("on_disconnected");

		// explicitly not mGamesClient here
		mAchievementsClient = null;
		mLeaderboardsClient = null;
		mSnapshotsClient = null;
	}

	private void print_debug(String message)
	{
		// Goes to System.out rather than the Android log, prefixed with TAG.
		if(debug_mode)
			System.out.println(TAG + ": " + message);
	}

	// puts only non-null values, replacing an existing key
	private void put(Hashtable<Object, Object> map, String key, Object value)
	{
		// Hashtable throws a NullPointerException for a null value, so nulls are dropped here
		// instead of stored.
		if(value != null)
			map.put(key, value);
	}

	// clears the default account so another user can sign in, then disconnects
	private void reconnect_api_client()
	{
		// Full sign-out step: asks the legacy client to clear its default account and reconnect,
		// then disconnects it once that request completes.
		if(mGoogleApiClient != null)
		{
			print_debug("reconnect_api_client");
			// If init ran only moments earlier, connect may not have finished yet; in that case
			// nothing is cleared and only a debug line is printed.
			if(mGoogleApiClient.isConnected())
			{
				mGoogleApiClient
					.clearDefaultAccountAndReconnect()
					.setResultCallback(new ResultCallback<Status>()
					{
						@Override
						public void onResult(Status status)
						{
							// Runs whatever Status comes back, so the client ends up disconnected
							// whether or not the clear succeeded.
							mGoogleApiClient.disconnect();
							print_debug("api client disconnected");
						}
					});
			}
			else
				print_debug("api client not connected");
		}
		else
			print_debug("no api client");
	}

	private void setup_popups()
	{
		// Called only from on_connected after its activity check, so coronaActivity is non-null
		// here.
		print_debug("setup popups");
		// show popups at the top center of the overlay view
		if(mGamesClient != null)
		{
			// Achievement and sign-in popups are attached to Corona's overlay view so they draw
			// above the game's rendering.
			FrameLayout popupLocation = coronaActivity.getOverlayView();
			if(popupLocation != null)
			{
				mGamesClient.setViewForPopups(popupLocation);
				// Combined gravity flags pin popups to the top edge, centered horizontally.
				mGamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			}
			else
				print_debug("no view");
		}
		else
			print_debug("no games client");
	}

	// ----------------------------------------------------------------------------
	// Public interface
	// ----------------------------------------------------------------------------

	// immediate waits for the server result before dispatching
	void increment_achievement(final String achievement_id, final Integer steps, boolean immediate, final lua_utils.lua_listener listener)
	{
		// Checks run in a fixed order: activity, signed in, client, id, then steps; each failing
		// check dispatches its own error string and stops.
		print_debug("increment_achievement");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("achievements", "error", "increment", "no_activity", listener);
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("achievements", "error", "increment", "not_signed_in", listener);
		}
		else
		{
			if(mAchievementsClient != null)
			{
				if(achievement_id != null)
				{
					// A null, zero or negative step count is rejected, e.g. steps = -2 gives
					// "bad_steps"; only steps of 1 or more reach the service.
					if(steps != null && steps > 0)
					{
						print_debug("increment_achievement for: " + achievement_id + ": " + steps);
						if(immediate)
						{
							// In immediate mode the success event waits for the server task, e.g.
							// id "abc" with 5 steps dispatches ("abc", "5") only when the task
							// succeeds.
							Task<Boolean> task = mAchievementsClient.incrementImmediate(achievement_id, steps);
							task.addOnCompleteListener(new OnCompleteListener<Boolean>()
							{
								@Override
								public void onComplete(Task<Boolean> task)
								{
									if(task.isSuccessful())
									{
										print_debug("incrementImmediate success");
										GpgsEvent.dispatch("achievements", "success", "increment", achievement_id, steps.toString(), listener);
									}
									else
									{
										// Shared fallback pattern: "exception" when the task
										// carries no exception at all, and "unknown_exception"
										// when the exception has a null or empty message.
										String message = "exception";
										Exception e = task.getException();
										if(e != null)
										{
											message = e.getMessage();
											if(message == null || message.isEmpty())
												message = "unknown_exception";
										}

										print_debug("incrementImmediate failure " + message);
										// On error, the message takes the slot that the
										// achievement id holds on success, and "immediate" marks
										// which mode failed.
										GpgsEvent.dispatch("achievements", "error", "increment", message, "immediate", listener);
									}
								}
							});
						}
						else
						{
							// queued increment; success is dispatched right away
							mAchievementsClient.increment(achievement_id, steps);
							// Queued mode reports success before the service has accepted the
							// increment, so a later server failure is never reported.
							GpgsEvent.dispatch("achievements", "success", "increment", achievement_id, steps.toString(), listener);
						}
					}
					else
					{
						// Reached for null as well as non-positive steps, although the debug text
						// names only the negative case.
						GpgsEvent.dispatch("achievements", "error", "increment", "bad_steps", listener);
						print_debug("no steps or steps < 0");
					}
				}
				else
				{
					print_debug("no achievement");
					GpgsEvent.dispatch("achievements", "error", "increment", "no_achievement", listener);
				}
			}
			else
			{
				print_debug("no achievements client");
				GpgsEvent.dispatch("achievements", "error", "increment", "no_client", listener);
			}
		}
	}

	void init(CoronaActivity activity)
	{
		// The activity is stored even when null, so calling init(null) later wipes the stored
		// activity and blocks later calls.
		print_debug("init()");

		coronaActivity = activity;
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("init", "error", null, "no_activity");
		}
		else
		{
			// several clients to be used in various circumstances
			init_googleApiClient();
			// The legacy client is built first, and then the sign-in client, which may at once
			// adopt an existing account.
			init_signInClient();
		}
	}

	// returns false if Google Play services are not available;
	// optionally shows the error dialog when the error is user resolvable
	boolean isGooglePlayServicesAvailable(final CoronaActivity activity, boolean showDialog)
	{
		// Uses the activity passed in, not coronaActivity, so it works before init; the result is
		// both returned and dispatched as an "availability" event.
		print_debug("isGooglePlayServicesAvailable?");

		boolean available = false;
		// A null activity returns false without dispatching any event.
		if(activity == null)
			print_debug("no activity");
		else
		{
			final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
			final int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
			if(status != ConnectionResult.SUCCESS)
			{
				// show dialog
				if(showDialog && googleApiAvailability.isUserResolvableError(status))
				{
					activity.runOnUiThread( new Runnable() {

						@Override
						public void run()
						{
							try
							{
								// Any exception while building or showing the dialog is caught and
								// printed, so it cannot escape the UI-thread runnable.
								Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, RC_ERROR_DIALOG);
								if(dialog != null)
									dialog.show();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					} );
				}

				// The error event and the false return value happen right away, without waiting
				// for the user to act on the dialog.
				final String errorString = googleApiAvailability.getErrorString(status);
				print_debug("GPGS not available: " + errorString);
				GpgsEvent.dispatch("availability", "error", null, errorString);
			}
			else
			{
				available = true;
				GpgsEvent.dispatch("availability", "success", null, "available");
				print_debug("GPGS available");
			}
		}

		return available;
	}

	boolean is_signed_in()
	{
		// True whenever a last-signed-in account is cached, without checking that the Games
		// clients exist, which is why each operation also checks its own client.
		boolean is_signed_in = false;

		Context context = this.get_context();
		if(context != null)
		{
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
			if(account != null)
				is_signed_in = true;
		}

		return is_signed_in;
	}

	void load_achievements(boolean force_reload, final lua_utils.lua_listener listener)
	{
		// force_reload is passed straight to the load call, asking the service to fetch fresh data
		// instead of cached data.
		print_debug("load_achievements");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("achievements", "error", "load", "no_activity", listener);
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("achievements", "error", "load", "not_signed_in", listener);
		}
		else
		{
			if(mAchievementsClient != null)
			{
				mAchievementsClient.load(force_reload)
					.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
					{
						@Override
						public void onComplete(Task<AnnotatedData<AchievementBuffer>> task)
						{
							if(task.isSuccessful())
							{
								AnnotatedData<AchievementBuffer> ad = task.getResult();
								if(ad != null)
								{
									// The outer map is keyed by the Integer index, so three
									// achievements produce keys 0, 1 and 2, each holding one
									// achievement's own map.
									Hashtable<Object, Object> achievementMap = new Hashtable<Object, Object>();
									AchievementBuffer buffer = ad.get();
									if(buffer != null)
									{
										int num_loaded = buffer.getCount();
										for(int i = 0; i < num_loaded; ++i)
										{
											Hashtable<Object, Object> dataMap = new Hashtable<Object, Object>();
											// Achievement entries are read from the buffer and
											// copied into plain maps before the buffer is released
											// below.
											Achievement data = buffer.get(i);

											dataMap.put("id", data.getAchievementId());
											dataMap.put("description", data.getDescription());
											// Converted to a string, e.g. a timestamp of 1700 is
											// stored as "1700" rather than as a number.
											dataMap.put("lastUpdatedTimestamp", String.valueOf(data.getLastUpdatedTimestamp()));
											dataMap.put("name", data.getName());
											dataMap.put("revealedImageUri", data.getRevealedImageUri());
											dataMap.put("unlockedImageUri", data.getUnlockedImageUri());
											dataMap.put("xp", data.getXpValue());

											// states
											String state = "";
											switch(data.getState())
											{
												case Achievement.STATE_UNLOCKED:
													state = "unlocked";
													break;
												case Achievement.STATE_REVEALED:
													state = "revealed";
													break;
												case Achievement.STATE_HIDDEN:
													state = "hidden";
													break;
											}
											dataMap.put("state", state);

											// Step fields exist only for incremental achievements;
											// a standard achievement carries just isIncremental =
											// false.
											boolean isIncremental = (data.getType() == Achievement.TYPE_INCREMENTAL);
											if(isIncremental)
											{
												dataMap.put("currentSteps", data.getCurrentSteps());
												dataMap.put("totalSteps", data.getTotalSteps());
												dataMap.put("formattedCurrentSteps", data.getFormattedCurrentSteps());
												dataMap.put("formattedTotalSteps", data.getFormattedTotalSteps());
											}

											dataMap.put("isIncremental", isIncremental);

											achievementMap.put(i, dataMap);
										}

										// Need to "release" this AchievementBuffer once we are
										// done.
										buffer.release();
										// The result map is dispatched only after every entry has
										// been copied and the buffer released.
										GpgsEvent.dispatch("achievements", "success", "load", null, achievementMap, listener);
									}
									else
									{
										// A present result whose buffer is null is reported as
										// "no_data".
										GpgsEvent.dispatch("achievements", "error", "load", "no_data", listener);
									}
								}
								else
								{
									// A null result from a successful task is reported as
									// "no_buffer".
									GpgsEvent.dispatch("achievements", "error", "load", "no_buffer", listener);
								}
							}
							else
							{
								String message = "exception";
								Exception e = task.getException();
								if(e != null)
								{
									message = e.getMessage();
									if(message == null || message.isEmpty())
										message = "unknown_exception";
								}

								print_debug("load_achievements failure " + message);
								// The error detail is only the message; unlike the increment
								// errors, no mode flag is added.
								GpgsEvent.dispatch("achievements", "error", "load", message, listener);
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e)
                        {
                            // The completion listener above has already reported the error.
                            print_debug("load_achievements failed: " + e.getMessage());
                        }
                    });
			}
			else
			{
				print_debug("no achievements client");
				GpgsEvent.dispatch("achievements", "error", "load", "no_client", listener);
			}
		}
	}

	@Override
	public void onHandleActivityResult(CoronaActivity activity, int request_code, int result_code, Intent data)
	{
		// The activity parameter comes from Corona, not from coronaActivity, so a null one is
		// handled as a sign-in failure.
		print_debug("onHandleActivityResult request code:" + request_code + " result code: " + result_code);
		try
		{
			if(activity != null)
			{
				// Unregisters before looking at the request code, so one registration serves
				// exactly one result; the next sign_in registers again.
				activity.unregisterActivityResultHandler(this);

				if(request_code == sign_in_request_code)
				{
					// Result codes are ignored; success or failure is read from the intent's
					// sign-in result alone.
					GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
					if(result != null)
					{
						if(result.isSuccess())
						{
							print_debug("Sign in success");
							on_connected(result.getSignInAccount());
							GpgsEvent.dispatch("sign_in", "success", "user");
						}
						else
						{
							// A failed result without a status message is reported as
							// "unknown_error".
							String message = result.getStatus().getStatusMessage();
							if(message == null || message.isEmpty())
								message = "unknown_error";

							print_debug("Sign in failed: " + message);
							// Clearing the clients on failure keeps a previous session's clients
							// from outliving a failed sign-in.
							on_disconnected();
							GpgsEvent.dispatch("sign_in", "error", "user", message);
						}
					}
					else
					{
						print_debug("Sign in failed: no result");
						on_disconnected();
						GpgsEvent.dispatch("sign_in", "error", "user", "no result");
					}
				}
			}
			else
			{
				// Reports the sign-in as failed even though the request code was never checked in
				// this branch.
				print_debug("Sign in failed: no activity");
				on_disconnected();
				GpgsEvent.dispatch("sign_in", "error", "user", "no activity");
			}
		}
		catch(Exception ex)
	  {
	  	// Any exception while reading the result or in on_connected becomes a "sign_in" error with
	  	// an "exception: " prefix, and the clients are cleared.
	  	ex.printStackTrace();
	  	final String exception_message = ex.getLocalizedMessage();
	  	print_debug("Sign in failed: exception - " + exception_message);
	  	on_disconnected();
	  	GpgsEvent.dispatch("sign_in", "error", "user", "exception: " + exception_message);
	  }
	}

	// conflict_policy defaults to 3 when not given
	void open_snapshot(final String filename, boolean create_if_not_found, Integer conflict_policy, final lua_utils.lua_listener listener)
	{
		// Opens a saved game, reads all its bytes into the event, then discards the handle without
		// writing; the same validation order as the other methods runs first.
		print_debug("open_snapshot: " + filename);

		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("snapshots", "error", "open", "no_activity", listener);
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("snapshots", "error", "open", "not_signed_in", listener);
		}
		else
		{
			if(mSnapshotsClient != null)
			{
				if(filename != null)
				{
					// default
					if(conflict_policy == null)
						conflict_policy = 3;

					// A null conflict_policy becomes 3 and is passed as a plain int;
					// create_if_not_found lets the open create the named snapshot.
					mSnapshotsClient.open(filename, create_if_not_found, conflict_policy.intValue())
						.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
						{
                            @Override
                            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                            {
                                if(task.isSuccessful())
                                {
                                    print_debug("snapshot open success");
                                    try
                                    {
                                        Snapshot snapshot = null;
                                        Hashtable<Object, Object> snapshotData = new Hashtable<Object, Object>();

                                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                        if(result != null)
                                        {
                                            // getData is null when the open came back as a
                                            // conflict rather than data, which is reported here as
                                            // "no_data".
                                            snapshot = result.getData();
                                            if(snapshot != null)
                                            {
                                                SnapshotMetadata meta = snapshot.getMetadata();
                                                get_metadata(snapshotData, meta);
												// The contents are read in full before dispatch, so
												// the event carries the raw byte array under
												// "contents".
												byte[] bytes = snapshot.getSnapshotContents().readFully();
												put(snapshotData, "contents", bytes);

                                                // Dispatched before discardAndClose starts, so a
                                                // failure while closing is only printed as a debug
                                                // line, never sent to the listener.
                                                GpgsEvent.dispatch("snapshots", "success", "open", null, snapshotData, listener);

                                                // clean up
                                                mSnapshotsClient.discardAndClose(snapshot)
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e)
                                                        {
                                                            print_debug("There was a problem closing the snapshot! " + e.getMessage());
                                                        }
                                                    })
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid)
                                                        {
                                                            print_debug("Snapshot successfully closed!");
                                                        }
                                                    });
                                            }
                                            else
                                            {
                                                print_debug("no_snapshot");
                                                GpgsEvent.dispatch("snapshots", "error", "open", "no_data", listener);
                                            }
                                        }
                                        else
                                        {
                                            print_debug("no_result");
                                            GpgsEvent.dispatch("snapshots", "error", "open", "no_result", listener);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        // The exception message is passed on as is here, so it may
                                        // be null, unlike the failed-task branch below.
                                        String message = ex.getMessage();
										print_debug(message);
										ex.printStackTrace();
                                        GpgsEvent.dispatch("snapshots", "error", "open",  message, listener);
                                    }
                                }
                                else
                                {
                                    String message = "exception";
                                    Exception e = task.getException();
                                    if(e != null)
									{
										// Stays 0 for exceptions that are not ApiException, so
										// only ApiException status codes can select the not-found
										// string.
										int code = 0;
										if(e instanceof ApiException)
										{
											ApiException ae = (ApiException)e;
											code = ae.getStatusCode();
										}

										// These three status codes are folded into one
										// "SNAPSHOT_NOT_FOUND" string that Lua can test for; any
										// other code keeps the exception's own message.
										if(code == 26570 || code == 26572 || code == 26575) // not found
											message = "SNAPSHOT_NOT_FOUND";
										else
											message = e.getMessage();
									}

                                    // The fallback here also covers a null message from the branch
                                    // above.
                                    if(message == null || message.isEmpty())
                                        message = "unknown_exception";

                                    print_debug(message);
                                    GpgsEvent.dispatch("snapshots", "error", "open", message, listener);
                                }
                            }
						});
				}
				else
				{
					print_debug("no filename");
					GpgsEvent.dispatch("snapshots", "error", "open", "no_filename", listener);
				}
			}
			else
			{
				print_debug("no snapshots client");
				GpgsEvent.dispatch("snapshots", "error", "open", "no_client", listener);
			}
		}
	}

	// conflict_policy defaults to 3 when not given
	void save_snapshot(final String filename, boolean create_if_not_found, final String contents, final String description, Integer conflict_policy, final lua_utils.lua_listener listener)
	{
		// Save is open, write, then commitAndClose, all chained in task listeners; contents is
		// required, while description is optional.
		print_debug("save_snapshot: " + filename);
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("snapshots", "error", "save", "no_activity", listener);
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("snapshots", "error", "save", "not_signed_in", listener);
		}
		else
		{
			if(mSnapshotsClient != null)
			{
				if(filename != null)
				{
					// Only null is rejected; an empty string still opens the snapshot and writes
					// zero bytes.
					if(contents != null)
					{
						// default
						if(conflict_policy == null)
							conflict_policy = 3;
						
						mSnapshotsClient.open(filename, create_if_not_found, conflict_policy.intValue())
							.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
								@Override
								public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
								{
									if(task.isSuccessful())
									{
										print_debug("snapshot open success");
										try
										{
											Snapshot snapshot = null;

											SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
											if(result != null)
											{										
												// A conflict result yields null data and ends as
												// "no_data", with nothing written.
												snapshot = result.getData();
												if(snapshot != null)
												{
													// description is the textual description displayed to users on the Saved Games UI
													SnapshotMetadataChange change;
													// Without a description, EMPTY_CHANGE leaves the
													// snapshot's existing metadata as it is.
													if(description != null)
														change = new SnapshotMetadataChange.Builder().setDescription(description).build();
													else
														change = SnapshotMetadataChange.EMPTY_CHANGE;

													// save with metadata change
													SnapshotContents snapshot_contents = snapshot.getSnapshotContents();
													// getBytes uses the platform default charset, which
													// on Android is UTF-8, so a Lua string comes back
													// from open_snapshot as those bytes.
													snapshot_contents.writeBytes(contents.getBytes());

													// commitAndClose both writes and releases the
													// handle; the snapshot must not be used again after
													// this call.
													mSnapshotsClient.commitAndClose(snapshot, change)
														.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
															@Override
															public void onComplete(Task<SnapshotMetadata> task)
															{
																if(task.isSuccessful())
																{
																	print_debug("save success");

																	Hashtable<Object, Object> snapshotData = new Hashtable<Object, Object>();
																	SnapshotMetadata meta = task.getResult();

																	// The metadata comes from the committed result, so
																	// the timestamp reflects this save; contents are not
																	// echoed back.
																	get_metadata(snapshotData, meta);

																	// no contents in return data
																	GpgsEvent.dispatch("snapshots", "success", "save", null, snapshotData, listener);
																}
																else
																{
																	String message = "exception";
																	Exception e = task.getException();
																	if(e != null)
																	{
																		message = e.getMessage();
																		if(message == null || message.isEmpty())
																			message = "unknown_exception";
																	}

																	print_debug(message);
																	GpgsEvent.dispatch("snapshots", "error", "save", message, listener);
																}
															}
														});
												}
												else
												{
													print_debug("no_snapshot");
													GpgsEvent.dispatch("snapshots", "error", "save", "no_data", listener);
												}
											}
											else
											{
												print_debug("no_result");
												GpgsEvent.dispatch("snapshots", "error", "save", "no_result", listener);
											}
										}
										catch(Exception ex)
										{
											// Covers exceptions from writing the bytes or starting
											// the commit; the message may be null here.
											String message = ex.getMessage();
											print_debug(message);
											ex.printStackTrace();
											GpgsEvent.dispatch("snapshots", "error", "save", message, listener);
										}
									}
									else
									{
										String message = "exception";
										Exception e = task.getException();
										if(e != null)
										{
											message = e.getMessage();
											if(message == null || message.isEmpty())
												message = "unknown_exception";
										}

										print_debug(message);
										GpgsEvent.dispatch("snapshots", "error", "save", message, listener);
									}
								}
							});
					}
					else
					{
						print_debug("no contents");
						GpgsEvent.dispatch("snapshots", "error", "save", "no_contents", listener);
					}
				}
				else
				{
					print_debug("no filename");
					GpgsEvent.dispatch("snapshots", "error", "save", "no_filename", listener);
				}
			}
			else
			{
				print_debug("no snapshots client");
				GpgsEvent.dispatch("snapshots", "error", "save", "no_client", listener);
			}
		}
	}

	void show_achievements()
	{
		// No listener parameter, so every outcome goes out only as a global "achievements" event
		// with phase "show".
		print_debug("show_achievements");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("achievements", "error", "show", "no_activity");
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("achievements", "error", "show", "not_signed_in");
		}
		else
		{
			if(mAchievementsClient != null)
			{
				mAchievementsClient.getAchievementsIntent()
					.addOnSuccessListener(new OnSuccessListener<Intent>()
					{
						@Override
						public void onSuccess(Intent intent)
						{
							if(coronaActivity != null)
							{
								// Success means the intent was obtained and is dispatched before
								// the screen opens; what the user does on that screen is not
								// reported.
								GpgsEvent.dispatch("achievements", "success", "show");
								coronaActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
							}
							else
							{
								// Guards against the activity being cleared by a later init(null)
								// while the intent task was pending.
								GpgsEvent.dispatch("achievements", "error", "show", "show_exception", "no activity");
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e)
						{
							print_debug("show_achievements failed: " + e.getMessage());
							GpgsEvent.dispatch("achievements", "error", "show", "show_exception", e.getMessage());
						}
					});
			}
			else
			{
					print_debug("no achievements client");
					GpgsEvent.dispatch("achievements", "error", "show", "no_client");
			}
		}
	}

	void show_leaderboards(final String leaderboard_id)
	{
		// A null leaderboard_id opens the list of all leaderboards rather than failing.
		print_debug("show_leaderboards");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("leaderboards", "error", "show", "no_activity");
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("leaderboards", "error", "show", "not_signed_in");
		}
		else
		{
			if(mLeaderboardsClient != null)
			{
				if(leaderboard_id != null)
				{
					print_debug("show_leaderboard for: " + leaderboard_id);
					mLeaderboardsClient.getLeaderboardIntent(leaderboard_id)
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent)
							{
								if(coronaActivity != null)
								{
									// Only the single-leaderboard path includes the id in its
									// success event.
									GpgsEvent.dispatch("leaderboards", "success", "show", leaderboard_id);
									coronaActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
								}
								else
								{
									GpgsEvent.dispatch("leaderboards", "error", "show", "show_exception", "no activity");
								}
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e)
							{
								print_debug("show_leaderboard failed: " + e.getMessage());
								GpgsEvent.dispatch("leaderboards", "error", "show", "show_exception", e.getMessage());
							}
						});
				}
				else
				{
					// Same flow as above, but for the screen that lists every leaderboard.
					mLeaderboardsClient.getAllLeaderboardsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent)
							{
								if(coronaActivity != null)
								{
									GpgsEvent.dispatch("leaderboards", "success", "show");
									coronaActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
								}
								else
								{
									GpgsEvent.dispatch("leaderboards", "error", "show", "show_exception", "no activity");
								}
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e)
							{
								print_debug("show_leaderboards failed: " + e.getMessage());
								GpgsEvent.dispatch("leaderboards", "error", "show", "show_exception", e.getMessage());
							}
						});
				}
			}
			else
			{
				print_debug("no leaderboards client");
				GpgsEvent.dispatch("leaderboards", "error", "show", "no_client");
			}
		}
	}

	void show_snapshots_ui(String title, boolean allow_create, boolean allow_delete, Integer max_snapshots)
	{
		// Opens the saved-games picker; a null title becomes "Saved games" and a null
		// max_snapshots becomes 5.
		print_debug("show_snapshots_ui");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("snapshots", "error", "show", "no_activity");
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("snapshots", "error", "show", "not_signed_in");
		}
		else
		{
			if(mSnapshotsClient != null)
			{
				if(title == null)
					title = "Saved games";

				int max = 5;
				if(max_snapshots != null)
					max = max_snapshots.intValue();

				// allow_create and allow_delete are passed through to the picker as given.
				mSnapshotsClient.getSelectSnapshotIntent(title, allow_create, allow_delete, max)
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent)
						{
							// Which snapshot the user picks is not read here, since only
							// sign_in_request_code results are handled.
							GpgsEvent.dispatch("snapshots", "success", "show");
							coronaActivity.startActivityForResult(intent, RC_SAVED_GAMES);
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e)
						{
							print_debug("show_snapshots_ui failed: " + e.getMessage());
							GpgsEvent.dispatch("snapshots", "error", "show", "show_exception", e.getMessage());
						}
					});
			}
			else
			{
				print_debug("no snapshots client");
				GpgsEvent.dispatch("snapshots", "error", "show", "no_client");
			}
		}
	}

	// the result arrives in onHandleActivityResult()
	void sign_in()
	{
		// An existing account short-circuits before any handler is registered, so no sign-in
		// screen opens and onHandleActivityResult is not involved.
		print_debug("sign_in()");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("sign_in", "error", "user", "no_activity");
		}
		else if(mSignInClient == null)
		{
			print_debug("no sign in client");
			GpgsEvent.dispatch("sign_in", "error", "user", "no_client");
		}
		else if(is_signed_in())
		{
			print_debug("already signed in");
			GpgsEvent.dispatch("sign_in", "success", "user", "already_signed_in");
		}
		else
		{
			// Must register before starting the activity, so Corona has a request code that routes
			// the result back to this instance.
			sign_in_request_code = coronaActivity.registerActivityResultHandler(this);
			print_debug("sign_in_request_code: " + sign_in_request_code);

			Intent intent = mSignInClient.getSignInIntent();
			coronaActivity.startActivityForResult(intent, sign_in_request_code);
		}
	}

	void sign_out(final boolean full_signout)
	{
		// When already signed out, it still clears the clients and reports success with
		// "already_signed_out".
		print_debug("sign_out()");
		
		if(is_signed_in())
		{
			if(mSignInClient == null)
			{
				print_debug("no sign in client");
				GpgsEvent.dispatch("sign_out", "error", "user", "no_client");
			}
			else
			{
				// The listener is tied to coronaActivity, so it runs on the main thread.
				mSignInClient.signOut()
					.addOnCompleteListener(coronaActivity, new OnCompleteListener<Void>()
					{
						@Override
						public void onComplete(Task<Void> task)
						{
							// Runs on completion whether the sign-out task succeeded or failed, so
							// "success" is dispatched either way.
							print_debug("signed out");
							on_disconnected();
							GpgsEvent.dispatch("sign_out", "success", "user");
							
							// full sign out also clears the default account of the api client
							if(full_signout)
								reconnect_api_client();
							
						}
					});
			}
		}
		else
		{
			print_debug("already signed out");
			// Clearing here as well drops clients left over from an account that is no longer
			// cached.
			on_disconnected();
			GpgsEvent.dispatch("sign_out", "success", "user", "already_signed_out");
		}
	}

	void silent_sign_in()
	{
		// Tries to sign in without any UI, using an account the user has already granted; the
		// checks match sign_in but are reported with phase "silent".
		print_debug("silent_sign_in()");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("sign_in", "error", "silent", "no_activity");
		}
		else if(mSignInClient == null)
		{
			print_debug("no sign in client");
			GpgsEvent.dispatch("sign_in", "error", "silent", "no_client");
		}
		else if(is_signed_in())
		{
			print_debug("already signed in");
			GpgsEvent.dispatch("sign_in", "success", "silent", "already_signed_in");
		}
		else
		{
			mSignInClient.silentSignIn()
				.addOnCompleteListener(coronaActivity, new OnCompleteListener<GoogleSignInAccount>()
				{
					@Override
					public void onComplete(Task<GoogleSignInAccount> task)
					{
						if(task.isSuccessful())
						{
							print_debug("silent_sign_in success");
							GoogleSignInAccount account = task.getResult();
							// The clients are built before the success event is dispatched, so a
							// Lua listener can call achievement or snapshot functions right away.
							on_connected(account);
							GpgsEvent.dispatch("sign_in", "success", "silent");
						}
						else
						{
							String message = "exception";
							Exception e = task.getException();
							if(e != null)
							{
								message = e.getMessage();
								if(message == null || message.isEmpty())
									message = "unknown_exception";
							}

							print_debug("silent_sign_in failure " + message);

							// A failed silent attempt clears the clients; the caller can follow up
							// with the interactive sign_in.
							on_disconnected();
							GpgsEvent.dispatch("sign_in", "error", "silent", message);
						}
					}
				});
		}
	}

	void submit_leaderboard_score(final String leaderboard_id, final Long score, final lua_utils.lua_listener listener)
	{
		// Fire-and-forget submit: success is dispatched right after the call, e.g. score 1500 is
		// sent back as the string "1500", without waiting for the server.
		print_debug("submit_leaderboard_score");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("leaderboards", "error", "submit", "no_activity", listener);
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("leaderboards", "error", "submit", "not_signed_in", listener);
		}
		else
		{
			if(mLeaderboardsClient != null)
			{
				if(leaderboard_id != null)
				{
					// Any non-null score, including zero or a negative value, is passed to the
					// service unchanged.
					if(score != null)
					{
						print_debug("submit_leaderboard_score for: " + leaderboard_id + ": " + score);
						mLeaderboardsClient.submitScore(leaderboard_id, score.longValue());
						GpgsEvent.dispatch("leaderboards", "success", "submit", leaderboard_id, score.toString(), listener);
					}
					else
					{
						print_debug("no score");
						GpgsEvent.dispatch("leaderboards", "error", "submit", "no_score", listener);
					}
				}
				else
				{
					print_debug("no leaderboard id");
					GpgsEvent.dispatch("leaderboards", "error", "submit", "no_leaderboard", listener);
				}
			}
			else
			{
				print_debug("no leaderboards client");
				GpgsEvent.dispatch("leaderboards", "error", "submit", "no_client", listener);
			}
		}
	}

	// immediate waits for the server result before dispatching
	void unlock_achievement(final String achievement_id, boolean immediate, final lua_utils.lua_listener listener)
	{
		// Same checks and immediate/queued split as increment_achievement, without a step count.
		print_debug("unlock_achievement");
		if(coronaActivity == null)
		{
			print_debug("no activity");
			GpgsEvent.dispatch("achievements", "error", "unlock", "no_activity", listener);
		}
		else if(!is_signed_in())
		{
			print_debug("not signed in");
			GpgsEvent.dispatch("achievements", "error", "unlock", "not_signed_in", listener);
		}
		else
		{
			if(mAchievementsClient != null)
			{
				if(achievement_id != null)
				{
					print_debug("unlock_achievement: " + achievement_id);
					if(immediate)
					{
						// In immediate mode, success waits for the server to confirm the unlock.
						Task<Void> task = mAchievementsClient.unlockImmediate(achievement_id);
						task.addOnCompleteListener(new OnCompleteListener<Void>()
						{
							@Override
							public void onComplete(Task<Void> task)
							{
								if(task.isSuccessful())
								{
									print_debug("unlockImmediate success");
									// Immediate success adds "immediate" after the id, while the
									// queued success below sends only the id.
									GpgsEvent.dispatch("achievements", "success", "unlock", achievement_id, "immediate", listener);
								}
								else
								{
									String message = "exception";
									Exception e = task.getException();
									if(e != null)
									{
										message = e.getMessage();
										if(message == null || message.isEmpty())
											message = "unknown_exception";
									}

									print_debug("unlockImmediate failure " + message);
									// As in increment, the error message takes the id's slot,
									// followed by "immediate".
									GpgsEvent.dispatch("achievements", "error", "unlock", message, "immediate", listener);
								}
							}
						});
					}
					else
					{
						// queued unlock; success is dispatched right away
						mAchievementsClient.unlock(achievement_id);
						// Dispatched before the service has accepted the unlock, so a later
						// failure never reaches the listener.
						GpgsEvent.dispatch("achievements", "success", "unlock", achievement_id, listener);
					}
				}
				else
				{
					print_debug("no achievement");
					GpgsEvent.dispatch("achievements", "error", "unlock", "no_achievement", listener);
				}
			}
			else
			{
				print_debug("no achievements client");
				GpgsEvent.dispatch("achievements", "error", "unlock", "no_client", listener);
			}
		}
	}
}
