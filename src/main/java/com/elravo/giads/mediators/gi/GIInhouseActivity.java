/*
 * Plays a full-screen video ad, then shows a web page, and hands a reward result back to the
 * activity that started it. onCreate sets the orientation, reads the ad extras, hides the system
 * bars and wires the close button and WebView, then calls playVideo. playVideo ties a MediaPlayer
 * to the SurfaceView's lifetime: surfaceCreated builds and prepares it, onPrepared sizes the
 * surface, starts playback and a countdown timer, completion leads to showFinalPage, and
 * surfaceDestroyed saves the position and releases the player. The rewardGranted flag, set only by
 * showFinalPage, decides whether close and back return a reward; PREROLL mode instead ends with
 * RESULT_OK and no extras.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elravo.giads.R;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.utils.AdType;
import com.elravo.giads.utils.AdsOrientation;
import com.elravo.giads.utils.FailureInjector;
import com.elravo.giads.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class GIInhouseActivity extends AppCompatActivity {
	
	/**
	 * The URLs and ids come from the start intent; appId and adId are also appended to tracking
	 * links in the WebView.
	 */
	private String videoUrl = "";
	private String finalUrl = "";
	private String adId = "";
	private String appId = "";
	/**
	 * Stays null if there is no intent, in which case every PREROLL check fails and the
	 * non-preroll paths apply.
	 */
	private AdType displayMode;
	private Timer countdownTimer = null;
	/**
	 * Set only by showFinalPage; until then the close button does nothing and back asks for
	 * confirmation.
	 */
	private boolean rewardGranted = false;
	private boolean ctaClicked = false;
	/**
	 * Shared by the surface callbacks and releasePlayerAndFinish, so whichever runs later must
	 * cope with it being null.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Saved when the surface is destroyed so a new player can seek back to it.
	 */
	private int resumePosition = 0;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and orientation are requested before super.onCreate and setContentView,
        // because Android rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if ( AdsConfig.orientation == AdsOrientation.All || AdsConfig.orientation == AdsOrientation.Rotate) {
        	// All and Rotate lock to the sensor variant of the current shape, for example a
        	// 1920x1080 display becomes landscape.
        	if ( getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels )
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
        	else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        }
        
        if ( AdsConfig.orientation == AdsOrientation.Landscape )
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
        if ( AdsConfig.orientation == AdsOrientation.Portrait )
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT  );

        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        if ( startIntent != null ) {
        	videoUrl = startIntent.getStringExtra("gi_video_url");
        	Logger.debug( "Starting video activity with url: " + videoUrl );
        	finalUrl = startIntent.getStringExtra("gi_final_url");
        	Logger.debug( "Container will be: " + finalUrl );
        	adId = startIntent.getStringExtra("gi_ad_id");
        	Logger.debug( "Ad ID will be: " + adId );
        	appId = startIntent.getStringExtra("gi_app_id");
        	Logger.debug( "App ID will be: " + appId );
        	// The int is an ordinal into AdType.values(); a missing extra gives 0, the first
        	// constant.
        	displayMode = AdType.values()[startIntent.getIntExtra("gi_ad_mode", 0)];
        	Logger.debug( "Display mode: " + displayMode );
        } else {
        	Logger.error( "Video Activity started without intent" );
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	        	     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
	        	     View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	        	     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
	        	     View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
	        	     View.SYSTEM_UI_FLAG_IMMERSIVE );
        }
        
        setContentView(R.layout.activity_giinhouse);
        
        Button closeButton = (Button)findViewById(R.id.ButtonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the final page is shown a tap is ignored, so the user cannot skip the
				// video this way.
				if ( rewardGranted ) {
					Intent resultIntent = new Intent(); 
					resultIntent.putExtra("give_reward", 1 );
					// give_clicked is 1 only if an appsflyer link was opened in the WebView.
					resultIntent.putExtra("give_clicked", ctaClicked ? 1 : 0 );
					setResult( Activity.RESULT_OK, resultIntent ); 
					 
					releasePlayerAndFinish();
				} 
			}
        });
        
        if ( this.displayMode == AdType.PREROLL ) {
        	closeButton.setVisibility( View.GONE );
        } else {
        	closeButton.setVisibility( View.VISIBLE );
        }
        
        WebView smartads = (WebView)findViewById(R.id.webview);
        smartads.setWebViewClient( new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Logger.debug( "Overriding url: " + url );
        		if ( url.startsWith("market://") ) {
        			Logger.debug( "it starts with market, false" );
        			try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url) );
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						Logger.warning("Failed to open market intent" );
					}
        		} else {
        			if ( url.startsWith("https://app.appsflyer.com/") ) {
        				url = url + "&c=" + appId + "_" + adId;
        				Logger.debug( "Enlarged url: " + url );
        				ctaClicked = true;
        			}
        			Logger.debug( "simple url"  );
					view.loadUrl(url);
        		}
        	  return true;
        	}  
        });
        // The WebView stays hidden until showFinalPage swaps it in for the video surface.
        smartads.setVisibility(View.GONE);
        rewardGranted = false;
        playVideo();
    }
	
	/**
	 * Can be called repeatedly; it runs from completion, surface destruction and release.
	 */
	private void stopCountdown() {
		if ( countdownTimer != null ) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	/**
	 * The countdown is cancelled, the player is nulled even if stop or release throws, and finish
	 * always runs.
	 */
	public void releasePlayerAndFinish() {
		stopCountdown();
		try {
			if ( mediaPlayer != null ) {
				if ( mediaPlayer.isPlaying() )
					mediaPlayer.stop();
				mediaPlayer.release();
			}
			mediaPlayer = null;
		} catch ( Exception e ) {
			mediaPlayer = null;
		}
		finish();
	}
    
    @Override
	public void onBackPressed() {

    	// In preroll mode back ends at once with RESULT_OK and no extras, so the caller sees no
    	// give_reward.
    	if ( this.displayMode == AdType.PREROLL ) {
			Intent resultIntent = new Intent(); 
			setResult( Activity.RESULT_OK, resultIntent );   	
			releasePlayerAndFinish();
    	} else {
    		// After the final page back returns the same reward result as the close button.
    		if ( rewardGranted ) {
				Intent resultIntent = new Intent(); 
				resultIntent.putExtra("give_reward", 1 );
				resultIntent.putExtra("give_clicked", ctaClicked ? 1 : 0 );
				setResult( Activity.RESULT_OK, resultIntent ); 
				 
				releasePlayerAndFinish();
    		} else {
    			// Before the reward, back asks for confirmation; "yes" finishes without calling
    			// setResult, so the caller gets Android's default RESULT_CANCELED.
    			new AlertDialog.Builder(this)
    		    .setTitle(R.string.gi_cancel_header)
    		    .setMessage(R.string.gi_cancel_body)
    		    .setCancelable(true)
    		    .setNegativeButton(R.string.gi_cancel_no, new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) { }
    		    })
    		    .setPositiveButton( R.string.gi_cancel_yes, new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) {
    		        	releasePlayerAndFinish();  
    		        }
    		    })
    		    .show();        			
    		}
    	}
    }
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
	
	/**
	 * Runs on the UI thread, from video completion or a preroll surface tap, and marks the reward
	 * granted in either mode.
	 */
	public void showFinalPage() {
		if ( this.displayMode == AdType.PREROLL ) {
			Intent resultIntent = new Intent(); 
			setResult( Activity.RESULT_OK, resultIntent );   	
			releasePlayerAndFinish();
		} else {
			// The " X " text replaces the countdown digits, signalling that the close button now
			// works.
			Button closeButton = (Button)findViewById(R.id.ButtonClose);
			closeButton.setText( " X " );
			SurfaceView smartads = (SurfaceView)findViewById(R.id.SurfaceView);
			smartads.setVisibility(View.GONE); 
			WebView webview = (WebView)findViewById(R.id.webview);
			webview.setVisibility(View.VISIBLE);
			
			webview.loadUrl( finalUrl );
			Logger.debug( "Loaded: " + finalUrl );
		}
		
		rewardGranted = true;
	}
	
	public void playVideo() {
    	try {
    		final SurfaceView surface = (SurfaceView) findViewById( R.id.SurfaceView );
    		// A tap only has an effect in preroll mode, where it skips straight to the end.
    		surface.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( displayMode == AdType.PREROLL ) {
						showFinalPage();
					}
				} 
    		});
    		surface.getHolder().addCallback( new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) { 
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try { 
						// Stored in the field before preparing so that error paths and
						// surfaceDestroyed can release it.
						final MediaPlayer player = new MediaPlayer();
						mediaPlayer = player;
						player.setDisplay( holder );
						player.setDataSource( videoUrl );
						player.setOnPreparedListener( new OnPreparedListener() {
							@Override
							public void onPrepared(final MediaPlayer smartAdsPlayer) {
								try {
									Logger.debug( "onPrepared" );
									// Example: a 1280x720 video (1.78) on a 1080x1920 screen
									// (0.56) is wider, so it gets width 1080, height 607 and top
									// margin (1920-607)/2 = 656; a 720x1280 video on 1920x1080
									// gets width 607, height 1080 and left margin 656.
									int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
									int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

									float videoProportion = (float) smartAdsPlayer.getVideoWidth() / (float) smartAdsPlayer.getVideoHeight();
									float screenProportion = (float) screenWidth / (float) screenHeight;

									FrameLayout frame = (FrameLayout)findViewById( R.id.FrameLayout01 );
									android.view.ViewGroup.LayoutParams lp = surface.getLayoutParams();

									// Fit the video into the screen keeping its aspect ratio and center it
									if ( videoProportion > screenProportion ) {
										lp.width = screenWidth;
										lp.height = (int) ( (float) screenWidth / videoProportion );
										FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) frame.getLayoutParams();
										lp2.setMargins( 0, ( screenHeight - lp.height ) / 2, 0, 0 );
										frame.setLayoutParams(lp2);
									} else {
										lp.width = (int) ( videoProportion * (float) screenHeight );
										lp.height =  screenHeight ;
										FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) frame.getLayoutParams();
										lp2.setMargins( ( screenWidth - lp.width ) /2, 0, 0, 0 );
										frame.setLayoutParams(lp2);
									} 
									
									surface.setLayoutParams( lp );
									// A player made again for a new surface goes on where the last one stopped.
									if ( resumePosition > 0 )
										smartAdsPlayer.seekTo( resumePosition );
									smartAdsPlayer.start();

									// Any exception from here through the timer setup falls into
									// the catch below, which releases the player and finishes.
									FailureInjector.check( FailureInjector.FailureType.FAIL_VIDEO_PLAY );

									// Show the remaining seconds on the close button while playing
			                    	countdownTimer = new Timer();
			                    	// Ticks every 500 ms from now; the playing check is repeated
			                    	// on the UI thread because the player may be released in
			                    	// between. Example: duration 30000 and position 12400 give
			                    	// 17.6, shown as " 17 ".
			                    	countdownTimer.schedule(new TimerTask() {
			                    	  @Override
			                    	  public void run() {
			                    		  try {
			                    			  if ( player != null && player.isPlaying() ) {
										          runOnUiThread(new Runnable() {
										        	  public void run() {
										        		  try {
										        			  if ( player != null && player.isPlaying() ) {
											        			  int total = player.getDuration();
											        			  int curr = player.getCurrentPosition();
											        			  Button closeButton = (Button)findViewById(R.id.ButtonClose);
											        			  closeButton.setText( " " + String.valueOf( (int) ( (float) ( total - curr )/1000.0f ) ) + " " );
										        			  }
										        		  } catch ( Exception e ) { }
										        	  }
										          });
				                    		  }
			                    		  } catch ( Exception e ) { }
			                          }
			                    	}, 0, 500 );
								} catch ( Exception e ) { 
									Logger.debug( "onException: " + e.getMessage() );
									releasePlayerAndFinish(); 		
								}
							}
						});
						player.setOnCompletionListener( new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer smartAdsPlayer) {
								// The timer is stopped before the final page is shown, so no
								// further countdown text is produced.
								stopCountdown();
								
								runOnUiThread( new Runnable() {
									@Override
									public void run() {
										showFinalPage();										
									}
								});
							}
						});
						player.setOnErrorListener( new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer errorPlayer, int what, int extra) {
								// A playback error ends the activity without setting a result.
								Logger.debug( "onError: " + what + " / " + extra );
								releasePlayerAndFinish();
								return false;
							}
						});
						// Preparation happens in the background; onPrepared or onError is called
						// later.
						player.prepareAsync();
					} catch ( Exception e ) { 
						Logger.debug( "onException: " + e.getMessage() );
						releasePlayerAndFinish(); 		
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) { 
					// The player and the countdown go with the surface (the app goes to the
					// background); surfaceCreated makes them again.
					stopCountdown();
					if ( mediaPlayer != null ) {
						// A position of 0 is not sought to in onPrepared, so a new player then
						// starts from the beginning.
						resumePosition = mediaPlayer.getCurrentPosition();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
    		});

    	} catch ( Exception e ) { 
			Logger.debug( "onException: " + e.getMessage() );
			releasePlayerAndFinish();
    	}
    }
}
