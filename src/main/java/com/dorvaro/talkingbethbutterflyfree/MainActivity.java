/*
 * Plays a talking-character video that reacts to touches, buttons and the user's voice, once a
 * downloaded and ffmpeg-compressed copy of the video exists on external storage. onCreate() checks
 * the original file's MD5, downloading and then compressing it when needed, and the compressed
 * file's MD5 is kept in DatabaseManager under "compressedVideoMD5". When both hashes match,
 * onResume() calls initApp(), which starts the player, the audio manager and a polling thread that
 * restarts microphone recording whenever nothing is playing. Audio callbacks, touches and buttons
 * all go through seekToAction(), which plays a clip and then returns to the idle clip. The
 * "purchased" flag hides three layouts and skips ad calls.
 */
package com.dorvaro.talkingbethbutterflyfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.appbrain.AdService;
import com.appbrain.AppBrain;
import com.dorvaro.utils.AudioRepeatManager;
import com.dorvaro.utils.DatabaseManager;
import com.dorvaro.utils.FFmpegUtils;
import com.dorvaro.utils.FileDownloader;
import com.dorvaro.utils.Interfaces;
import com.dorvaro.utils.MD5;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class MainActivity extends Activity {
	/**
	 * Shared between the UI thread and the polling thread started in initApp(). onPause() sets it
	 * to true, which ends that thread's loop and makes every seekToAction() call and audio
	 * callback do nothing; onResume() sets it back to false.
	 */
	private volatile boolean stop = false;
	/** Counts initApp() calls; a polling thread ends once a later call has started another. */
	private volatile int pollingSession = 0;
	/**
	 * Set once in onCreate() and read by onCreate(), onResume() and the compression callback, so
	 * onCreate() must run before any hash check.
	 */
	private String videoFolderPath, originalVideoFilePath, compressedVideoFilePath;
	/**
	 * Screen size in pixels, read again on every touch event so scaledX() and scaledY() always use
	 * the current display.
	 */
	private int lcd_width, lcd_height;
	/**
	 * The click offsets hold the ACTION_DOWN position that later MOVE and UP events measure
	 * against; they are set to 0 after a touch action fires.
	 */
	private int xTouch, yTouch, xClickOffset, yClickOffset;

	/**
	 * Runs from onResume() when both video files pass the hash check, and once compression
	 * finishes while the activity is resumed. Each call starts a new polling thread, which ends
	 * the previous one.
	 */
	private void initApp() {
		// The increment happens before the thread starts, so any older thread sees a different
		// session on its next check and leaves its loop within about 100 ms.
		final int session = ++pollingSession;
		stop = false;
		// The player is set up paused, so nothing plays until the delayed idle clip below.
		ExoPlayerVideoView_.initialize(this, compressedVideoFilePath);
		AudioRepeatManager.initialize(this);
		ExoPlayerVideoView_.pause();
		// A non-cancelable dialog covers the three seconds before the first clip is started.
		final ProgressDialog progress = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		progress.setMessage("Loading...");
		progress.setCancelable(false);
		progress.show();
		// The Handler is created on the UI thread, so the Runnable also runs there; after 3000 ms
		// it starts the idle clip at 100 ms for 4000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (progress != null) {
					progress.dismiss();
				}
				seekToAction(100, 4000, false);
			}
		}, 3000);
		Interfaces.OnRecordAudio onRecordAudio = new Interfaces.OnRecordAudio() {
			@Override
			public void isListening() {
				// The first-sound flag is cleared before the clip starts, so one detected sound
				// plays the listening clip once, and only while no reply is playing.
				if (AudioRepeatManager.isFirstSoundListening() && !AudioRepeatManager.isPlaying() && !stop) {
					AudioRepeatManager.setFirstSoundListening(false);
					seekToAction(67226, 30331, false);
				}
			}
		};
		Interfaces.OnPlayAudio onPlayAudio = new Interfaces.OnPlayAudio() {
			@Override
			public void isSpeaking() {
				// Clearing the speaking flag first keeps the speaking clip from being started
				// again for the same reply.
				if (AudioRepeatManager.isSpeaking() && !AudioRepeatManager.isPlaying() && !stop) {
					AudioRepeatManager.setSpeaking(false);
					seekToAction(5748, 34401, false);
				}
			}

			@Override
			public void onSpeakingCompleted() {
				if (!stop) {
					// The idle clip is started with length 4400 here, while the other idle calls
					// use 4000; the playing flag is then cleared so the polling thread may record
					// again.
					seekToAction(100, 4400, false);
					AudioRepeatManager.setPlaying(false);
					AudioRepeatManager.stopPlaying();
				}
			}
		};
		// Every 100 ms the thread starts recording when the manager is neither recording nor
		// playing and the player is not seeking to an action, so recording resumes after each clip
		// ends.
		new Thread() {
			public void run() {
				try {
					while (!stop && session == pollingSession) {
						sleep(100);
						if (!AudioRepeatManager.isRecording() && !AudioRepeatManager.isPlaying() && !ExoPlayerVideoView_.isSeekingToAction()) {
							AudioRepeatManager.startRecording(onRecordAudio, onPlayAudio);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		videoFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files";
		originalVideoFilePath = videoFolderPath + "/" + getString(R.string.originalVideoFileName);
		compressedVideoFilePath = videoFolderPath + "/" + getString(R.string.compressedVideoFileName);
		// DatabaseManager must be initialized before the getData() calls below.
		DatabaseManager.initialize(this);
		GoogleAnalyticsManager.initialize(this);
		FFmpegUtils.initialize(this);
		AdManager.initialize(this);
		// The default false means a fresh install counts as not purchased, so ads are set up and
		// shown.
		if (!DatabaseManager.getData("purchased", false)) {
			AppBrain.init(this);
			AppBrain.getAds().setPopupBorder(Color.parseColor("#afd334"), AdService.BorderSize.MEDIUM);
			AdManager.showBanner();
			AdManager.showInterstitial();
		} else {
			// With the flag set, the same three layouts that incentivizedUpgrade() hides are
			// hidden here at startup.
			findViewById(R.id.freeAppsLayout).setVisibility(LinearLayout.GONE);
			findViewById(R.id.mainLayout).setVisibility(LinearLayout.GONE);
			findViewById(R.id.noAdsLayout).setVisibility(LinearLayout.GONE);
		}
		if (Utils.isVideoFileReady(getString(R.string.video_MD5), originalVideoFilePath)) { // Checking if original video is already downloaded.
			// When the compressed copy already passes, nothing happens here and onResume() starts
			// the app.
			if (!Utils.isVideoFileReady(DatabaseManager.getData("compressedVideoMD5", ""), compressedVideoFilePath)) { // Checking if original video is already compressed.
				videoCompressing();
			}
		} else { // Original video is not found, so it's time to download it.
			// Clearing the stored compressed hash drops the record of any earlier compressed file,
			// so a new one must be made and hashed after this download.
			DatabaseManager.setData("compressedVideoMD5", "");
			if (Utils.isInternetConnectionActive(this)) { // Checking if internet connection is active.
				if (Utils.isExternalStoragePresent(this)) { // Checking for missing external storage.
					// FileDownloader gets a base location and the file name as its two parameters.
					String[] taskParams = { "http://resources.video-host.example/", getString(R.string.originalVideoFileName) };
					new FileDownloader(MainActivity.this, new Interfaces.OnTaskCompleted() {
						@Override
						public void onTaskCompleted() {
							GoogleAnalyticsManager.sendEvent("System", "VideoDownloaded", "true");
							// Only a download that matches the video's hash goes on to ffmpeg.
							if (Utils.isVideoFileReady(getString(R.string.video_MD5), originalVideoFilePath)) {
								videoCompressing();
							} else {
								// Nothing is stored on a mismatch, so the next launch finds the
								// original check failing and downloads again.
								Utils.showAlertDialog(MainActivity.this, "Downloading...", "Failed!");
							}
						}
					}).execute(taskParams);
				} else { // If external (SD) storage is missing.
					// Without storage or a connection (below) no video is fetched, and onResume()
					// will not start the app until a later launch succeeds.
					Utils.showAlertDialog(this, getString(R.string.external_storage_problem_title), getString(R.string.external_storage_problem_message));
				}
			} else { // If internet connection is currently not active.
				Utils.showAlertDialog(this, getString(R.string.internet_connection_problem_title), getString(R.string.internet_connection_problem_message));
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!DatabaseManager.getData("purchased", false)) {
			// The interstitial is shown only for non-purchased users, but the activity finishes in
			// both cases.
			AppBrain.getAds().showInterstitial(this);
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared early so the seekToAction() calls made by initApp() below are not skipped.
		stop = false;
		// Setting notification loop.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, NotificationService.class);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		// An equal PendingIntent from an earlier resume matches this one, so the cancel removes
		// that alarm and only one repeating schedule exists at a time.
		am.cancel(pi);
		// Completely disable, first.
		int time = 24 * 60;
		if (time > 0) {
			// The first reminder comes a day after the latest resume and then repeats roughly
			// daily.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
		}
		// On a first run the download or compression may still be running, so nothing starts here
		// and the compression callback calls initApp() instead.
		if (Utils.isVideoFileReady(getString(R.string.video_MD5), originalVideoFilePath) && Utils.isVideoFileReady(DatabaseManager.getData("compressedVideoMD5", ""), compressedVideoFilePath)) {
			initApp();
			if (!DatabaseManager.getData("purchased", false)) {
				// The install check runs on every resume until "purchased" becomes true.
				incentivizedUpgrade();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ExoPlayerVideoView_.release();
		// Setting stop ends the polling thread within one 100 ms sleep and makes later audio
		// callbacks and seekToAction() calls do nothing.
		stop = true;
		AudioRepeatManager.release();
	}

	/**
	 * Dispatches on the clicked view's id: the share, review and like buttons also send an
	 * analytics event, four buttons play action clips, and the free-apps and no-ads buttons act
	 * only while not purchased.
	 */
	public void UIButtons(View v) {
		switch (v.getId()) {
			case R.id.facebookShareButton:
				Utils.openFacebookShareIntent(this);
				GoogleAnalyticsManager.sendEvent("UX", "Click", "facebookShareButton");
				break;
			case R.id.reviewButton:
				Utils.showReviewAlertDialog(this);
				GoogleAnalyticsManager.sendEvent("UX", "Click", "reviewButton");
				break;
			case R.id.facebookLikeButton:
				Utils.openFacebookLikeIntent(this);
				GoogleAnalyticsManager.sendEvent("UX", "Click", "facebookLikeButton");
				break;
			case R.id.button01Button:
				// Each action button passes its own fixed start and length with isAction true.
				seekToAction(47530, 3712, true);
				break;
			case R.id.button02Button:
				seekToAction(41530, 3300, true);
				break;
			case R.id.button03Button:
				seekToAction(51242, 2984, true);
				break;
			case R.id.buyAppButton:
				seekToAction(57226, 3504, true);
				break;
			case R.id.freeAppsButton:
				if (!DatabaseManager.getData("purchased", false)) {
					AppBrain.getAds().showOfferWall(this);
				}
				break;
			case R.id.noAdsButton:
				if (!DatabaseManager.getData("purchased", false)) {
					Utils.showNoAdsAlert(this);
				}
				break;
		}
	}

	/**
	 * start and length are passed unchanged to the player. When isAction is true, the playing
	 * flag is set and recording is cleared first, so the polling thread cannot start the
	 * microphone during the clip. Every completion goes back to the idle clip at 100 ms, so the
	 * idle clip repeats until stop is set.
	 */
	private void seekToAction(long start, int length, boolean isAction) {
		// While stopped, neither the audio flags nor the player are touched.
		if (!stop) {
			if (isAction) {
				// Playing is set before recording is cleared, so the polling thread never sees
				// both flags false in between and restarts the microphone during the clip.
				AudioRepeatManager.setPlaying(true);
				AudioRepeatManager.setRecording(false);
				AudioRepeatManager.stopPlaying();
			}
			// The player receives start, length and isAction, and calls the listener when the clip
			// is done.
			ExoPlayerVideoView_.seekTo(start, length, isAction, new Interfaces.OnActionCompleted() {
				@Override
				public void onActionCompleted() {
					System.out.println("Action done.");
					seekToAction(100, 4000, false);
					// The playing flag is cleared only after the idle clip is requested, which
					// lets the polling thread resume recording.
					AudioRepeatManager.setPlaying(false);
					AudioRepeatManager.stopPlaying();
				}
			});
		}
	}

	/**
	 * Screen regions are given in a 360 by 576 reference space and scaled to the display; a drag
	 * fires one clip, and a short tap fires one of two others by position.
	 */
	public boolean onTouchEvent(MotionEvent event) { // Touch events over video player.
		lcd_height = getWindowManager().getDefaultDisplay().getHeight();
		lcd_width = getWindowManager().getDefaultDisplay().getWidth();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			xTouch = (int) event.getX();
			yTouch = (int) event.getY();
			yClickOffset = yTouch;
			xClickOffset = xTouch;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			xTouch = (int) event.getX();
			yTouch = (int) event.getY();
			// The finger must move more than 30 px on both axes, so a purely vertical or
			// horizontal drag fires nothing.
			if (Math.abs(event.getY() - yClickOffset) > 30 && Math.abs(event.getX() - xClickOffset) > 30) {
				// On a 1080 by 1728 screen this region spans y 750 to 1440 and x 174 to 861
				// pixels.
				if (event.getY() > scaledY(250f) && event.getY() < scaledY(480f) && event.getX() > scaledX(58f) && event.getX() < scaledX(287f)) {
					seekToAction(60730, 2800, true);
					// After this, later checks in the same gesture measure distance from the
					// screen's top-left corner.
					yClickOffset = 0;
					xClickOffset = 0;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap counts when the finger stays within 60 px of the down position on each axis.
			if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60) {
				// The two tap regions do not overlap: this one ends at reference y 326 and the
				// next starts at 331.
				if (event.getY() > scaledY(49f) && event.getY() < scaledY(326f) && event.getX() > scaledX(19f) && event.getX() < scaledX(323f)) {
					seekToAction(44730, 2800, true);
					yClickOffset = 0;
					xClickOffset = 0;
				}
			}
			if (Math.abs(event.getY() - yClickOffset) < 60 && Math.abs(event.getX() - xClickOffset) < 60) {
				if (event.getY() > scaledY(331f) && event.getY() < scaledY(555f) && event.getX() > scaledX(17f) && event.getX() < scaledX(340f)) {
					seekToAction(63530, 2800, true);
					yClickOffset = 0;
					xClickOffset = 0;
				}
			}
		}
		// The event is always handed to the superclass, whose result is returned.
		return super.onTouchEvent(event);
	}

	private void incentivizedUpgrade() { // Checking if at least three other apps of the list are installed in order to unlock the full version of this app.
		// Each title becomes a package name through DataCharacter.getPackage(); the list holds 91
		// titles.
		ArrayList<DataCharacter> characters = new ArrayList<DataCharacter>();
		characters.add(new DataCharacter("Talking Allan Alligator"));
		characters.add(new DataCharacter("Talking Aryanna Skunk"));
		characters.add(new DataCharacter("Talking Baby Boy"));
		characters.add(new DataCharacter("Talking Baby Dinosaur"));
		characters.add(new DataCharacter("Talking Baby Dragon"));
		characters.add(new DataCharacter("Talking Baby Eagle"));
		characters.add(new DataCharacter("Talking Barney Puma"));
		characters.add(new DataCharacter("Talking Barry Bandage"));
		characters.add(new DataCharacter("Talking Beth Butterfly"));
		characters.add(new DataCharacter("Talking Bonnie Banana"));
		characters.add(new DataCharacter("Talking Brian Bread"));
		characters.add(new DataCharacter("Talking Cassie Cowfish"));
		characters.add(new DataCharacter("Talking Chad Chameleon"));
		characters.add(new DataCharacter("Talking Charlie Koala"));
		characters.add(new DataCharacter("Talking Chelsey Chicken"));
		characters.add(new DataCharacter("Talking Christopher Cat"));
		characters.add(new DataCharacter("Talking Crazy Frog"));
		characters.add(new DataCharacter("Talking Dan Snake"));
		characters.add(new DataCharacter("Talking Dancing Dario"));
		characters.add(new DataCharacter("Talking Danny Dragon"));
		characters.add(new DataCharacter("Talking Diddy Dog"));
		characters.add(new DataCharacter("Talking Don Donkey"));
		characters.add(new DataCharacter("Talking Draco the Bat"));
		characters.add(new DataCharacter("Talking Droid"));
		characters.add(new DataCharacter("Talking Eddie Eagle"));
		characters.add(new DataCharacter("Talking Edward Egg"));
		characters.add(new DataCharacter("Talking Emily Unicorn"));
		characters.add(new DataCharacter("Talking Fernando Farmer"));
		characters.add(new DataCharacter("Talking Fire Fly"));
		characters.add(new DataCharacter("Talking Flying Pig"));
		characters.add(new DataCharacter("Talking Frannie Fairy"));
		characters.add(new DataCharacter("Talking Gary Flamingo"));
		characters.add(new DataCharacter("Talking Gary Gorilla"));
		characters.add(new DataCharacter("Talking Gigi Giraffe"));
		characters.add(new DataCharacter("Talking Green Apple"));
		characters.add(new DataCharacter("Talking Harry Hen"));
		characters.add(new DataCharacter("Talking Johnny Corn"));
		characters.add(new DataCharacter("Talking June Pencil"));
		characters.add(new DataCharacter("Talking Katy Cow"));
		characters.add(new DataCharacter("Talking Ken Kangaroo"));
		characters.add(new DataCharacter("Talking Larry Lightbulb"));
		characters.add(new DataCharacter("Talking Lenny Leaf"));
		characters.add(new DataCharacter("Talking Leonard Tiger"));
		characters.add(new DataCharacter("Talking Lisa Ladybug"));
		characters.add(new DataCharacter("Talking Lolo Elephant"));
		characters.add(new DataCharacter("Talking Maddy Moon"));
		characters.add(new DataCharacter("Talking Manny Monkey"));
		characters.add(new DataCharacter("Talking Mark Horse"));
		characters.add(new DataCharacter("Talking Mary Bird"));
		characters.add(new DataCharacter("Talking Matt Mushroom"));
		characters.add(new DataCharacter("Talking Michael Fish"));
		characters.add(new DataCharacter("Talking Moms Boy"));
		characters.add(new DataCharacter("Talking Nikito Ninja"));
		characters.add(new DataCharacter("Talking Oceana Octopus"));
		characters.add(new DataCharacter("Talking Ollie Owl"));
		characters.add(new DataCharacter("Talking Omar Ostrich"));
		characters.add(new DataCharacter("Talking Orange Fruit"));
		characters.add(new DataCharacter("Talking Paul Panda"));
		characters.add(new DataCharacter("Talking Paulo Potato"));
		characters.add(new DataCharacter("Talking Pauly Pelican"));
		characters.add(new DataCharacter("Talking Pepe Penguin"));
		characters.add(new DataCharacter("Talking Planet Earth"));
		characters.add(new DataCharacter("Talking Pong Pig"));
		characters.add(new DataCharacter("Talking Popo Parrot"));
		characters.add(new DataCharacter("Talking Prancer Reindeer"));
		characters.add(new DataCharacter("Talking Red Riding Hood"));
		characters.add(new DataCharacter("Talking Rick Rabbit"));
		characters.add(new DataCharacter("Talking Robby Ruler"));
		characters.add(new DataCharacter("Talking Robert Rat"));
		characters.add(new DataCharacter("Talking Rocky Rocket"));
		characters.add(new DataCharacter("Talking Ronald Hippo"));
		characters.add(new DataCharacter("Talking Rumba Robot"));
		characters.add(new DataCharacter("Talking Sam Sheep"));
		characters.add(new DataCharacter("Talking Sammy Sting Ray"));
		characters.add(new DataCharacter("Talking Santa Claus"));
		characters.add(new DataCharacter("Talking Santa Friends"));
		characters.add(new DataCharacter("Talking Sara Snail"));
		characters.add(new DataCharacter("Talking Sheila Seahorse"));
		characters.add(new DataCharacter("Talking Shelly Shell"));
		characters.add(new DataCharacter("Talking Simon Squirrel"));
		characters.add(new DataCharacter("Talking Soccer Ball"));
		characters.add(new DataCharacter("Talking Solar Sun"));
		characters.add(new DataCharacter("Talking Sonny Sunflower"));
		characters.add(new DataCharacter("Talking Star Fish"));
		characters.add(new DataCharacter("Talking Taylor Turkey"));
		characters.add(new DataCharacter("Talking Tina Tooth"));
		characters.add(new DataCharacter("Talking Tito Turtle"));
		characters.add(new DataCharacter("Talking Tobby Tomato"));
		characters.add(new DataCharacter("Talking Tommy Thermometer"));
		characters.add(new DataCharacter("Talking Wally Woodpecker"));
		characters.add(new DataCharacter("Talking Wendy Worm"));
		int totalOfInstalledApps = 0;
		for (DataCharacter d : characters) {
			// Entries whose package equals this app's own are skipped, so the app never counts
			// itself.
			if (!d.getPackage().equals(getPackageName()) && isPackageInstalled(d.getPackage(), this)) {
				totalOfInstalledApps++;
				// Two events are sent per installed app, the second carrying the running total so
				// far.
				GoogleAnalyticsManager.sendEvent("IncentivizedUpgrade", "InstalledApp", d.getPackage());
				GoogleAnalyticsManager.sendEvent("IncentivizedUpgrade", "totalOfInstalledApps", String.valueOf(totalOfInstalledApps));
			}
		}
		// Three or more installed apps store "purchased" as true, so later launches skip ads, and
		// the layouts are hidden at once.
		if (totalOfInstalledApps >= 3) {
			GoogleAnalyticsManager.sendEvent("IncentivizedUpgrade", "OfferCompletion", "true");
			DatabaseManager.setData("purchased", true);
			findViewById(R.id.freeAppsLayout).setVisibility(LinearLayout.GONE);
			findViewById(R.id.mainLayout).setVisibility(LinearLayout.GONE);
			findViewById(R.id.noAdsLayout).setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * getPackageInfo() throws NameNotFoundException when no such package is installed; any other
	 * outcome counts as installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private float scaledX(float x) {
		// Maps a reference x from a 360-wide layout to pixels, e.g. x 180 on a 720-pixel-wide
		// screen gives 360.
		return lcd_width * (x / 360f);
	}

	private float scaledY(float y) {
		// Maps a reference y from a 576-high layout to pixels, e.g. y 288 on a 1152-pixel-high
		// screen gives 576.
		return lcd_height * (y / 576f);
	}

	private void videoCompressing() {
		// This is the same folder that onCreate() stores in videoFolderPath.
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files";
		// The bitrate ends up as the high-quality camcorder profile's bitrate capped at 1976000,
		// or 1976000 when no profile is returned; a profile of 1200000 stays 1200000.
		int targetVideoBitRate = 1976000;
		// Optimal video size setting.
		CamcorderProfile cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		if (cProfile != null)
			targetVideoBitRate = cProfile.videoBitRate;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		if (targetVideoBitRate > 1976000) {
			targetVideoBitRate = 1976000;
		}
		// Width comes first, e.g. "1080:1920" on a 1080 by 1920 display.
		String resolution = width + ":" + height;
		// The callback receives whether compression succeeded; the event is sent before the result
		// is acted on.
		FFmpegUtils.runCommand(path + "/" + getString(R.string.originalVideoFileName), path + "/" + getString(R.string.compressedVideoFileName), resolution, String.valueOf(targetVideoBitRate), new Interfaces.OnVideoCompressed() {
			@Override
			public void onVideoCompressed(boolean isCompressed) {
				GoogleAnalyticsManager.sendEvent("System", "VideoCompressing", String.valueOf(isCompressed));
				if (isCompressed) {
					// Storing the new file's MD5 lets later launches and resumes skip compression.
					// On failure nothing is stored, so the next launch compresses again. In the
					// background, the next resume starts the app.
					DatabaseManager.setData("compressedVideoMD5", MD5.calculateMD5(new File(compressedVideoFilePath)));
					// While paused the app is not started here; the next onResume() finds both
					// hashes valid and calls initApp().
					if (!stop) {
						initApp();
					}
				}
			}
		});
	}

	/**
	 * Holds only a title, from which the package name of a related app is derived.
	 */
	private class DataCharacter {
		private String title;

		public DataCharacter(String title) {
			this.title = title;
		}

		public String getPackage() {
			// The package is built by removing spaces from the title and lowercasing it, for
			// example "Ab Cd" becomes "com.dorvaro.abcdfree".
			return "com.dorvaro." + title.replace(" ", "").toLowerCase() + "free";
		}
	}
}
