/*
 * Plays an internet radio stream through a MediaPlayer and shows the current track. On resume the
 * stream description is fetched from the server only if GlobalVariables holds none yet, and it is
 * stored there for later resumes. The play button toggles between play(), which builds a player
 * that prepares asynchronously and starts a self-rescheduling track poll, and stopAllOnLogOut(),
 * which stops the poll and releases the player. Whether mMediaPlayer is null is the single
 * playing/stopped state that updateViews, the button label and the track text all read. HTTP
 * replies arrive on Handler subclasses, which store parsed data in GlobalVariables and then
 * redraw.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.RadioStream;
import com.belvinor.parse.TrackInfo;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

/** Radio tab: plays v2/radio.php's stream and fetches its current track every 30 seconds. */
@SuppressLint("HandlerLeak")
public class RadioStreamFragment extends Fragment {

	private static String LOGID = RadioStreamFragment.class.getSimpleName();
	private static final long TRACK_POLL_DELAY = 30000;

	private View mMainLayout;
	private ImageView mRadioImage;
	private TextView mRadioTitle;
	private TextView mTrackTitle;
	private Button mPlayButton;
	private View mLoadingView;
	/**
	 * Non-null from the moment play() builds it, including while it is still preparing, until
	 * stopAllOnLogOut releases it; null means stopped.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Shared connection used only for stream requests and created lazily. Track polls each build
	 * their own connection, so a poll never replaces the handler of a pending stream request.
	 */
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	/**
	 * Bound to the looper of the thread that creates the fragment; it runs and reschedules
	 * mTrackPoll.
	 */
	private final Handler mTrackPollHandler = new Handler();

	/**
	 * Each run requests the track and then posts itself again 30 seconds later. Polling therefore
	 * continues until removeCallbacks in stopAllOnLogOut. play() posts the first run with no
	 * delay.
	 */
	private final Runnable mTrackPoll = new Runnable() {
		@Override
		public void run() {
			requestToGetTrackInfo();
			mTrackPollHandler.postDelayed(this, TRACK_POLL_DELAY);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_radio"), container, false);
		mMainLayout = view.findViewById(ALCUtils.getResourceId("id", "main_layout"));
		mRadioImage = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "radio_image"));
		mRadioTitle = (TextView) view.findViewById(ALCUtils.getResourceId("id", "radio_title"));
		mTrackTitle = (TextView) view.findViewById(ALCUtils.getResourceId("id", "track_title"));
		mPlayButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_play"));
		mLoadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button both starts and stops, based on whether a player exists.
				if (mMediaPlayer == null) {
					play();
				} else {
					stopAllOnLogOut();
				}
			}
		});
		return view;
	}

	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
		reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload fetches the stream description again even when one is already stored; a
				// successful reply replaces it.
				requestToGetRadioStream();
				GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
			}
		});
	}

	/** Shows the stream kept in GlobalVariables and the play/stop state. */
	private void updateViews() {
		mMainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
		mRadioTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		mTrackTitle.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		// The label follows the player state: "radio_play" when stopped, "radio_stop" while a
		// player exists.
		mPlayButton.setText(ALCUtils.getResourceId("string", mMediaPlayer == null ? "radio_play" : "radio_stop"));
		RadioStream radioStream = GlobalVariables.getInstance().getRadioStream();
		// Play stays disabled until a stream is stored with a non-empty URL, which is what lets
		// play() read getRadioStream() without a null check.
		mPlayButton.setEnabled(radioStream != null && radioStream.getStreamUrl().length() > 0);
		if (radioStream != null) {
			mRadioTitle.setText(radioStream.getTitle());
			if (radioStream.getImageUrl().length() > 0) {
				// The cached file name is "radio_" plus FileCache's name for the image URL. The
				// same name is set as the view's tag and passed to the loader.
				String imageName = "radio_" + FileCache.createFileName(radioStream.getImageUrl());
				mRadioImage.setTag(imageName);
				ImageLoader.getInstance().setDefualtStub(ALCUtils.getResourceId("drawable", "ic_blank_img"));
				ImageLoader.getInstance().DisplayImage(radioStream.getImageUrl(), getActivity(), mRadioImage,
						imageName, new SimpleImageLoadingListener());
			}
		}
		TrackInfo trackInfo = GlobalVariables.getInstance().getTrackInfo();
		// Track text is blank whenever stopped, even if a track is still stored, so a stale track
		// is not shown after stopping.
		mTrackTitle.setText(trackInfo == null || mMediaPlayer == null ? ""
				: trackInfo.getArtist() + " - " + trackInfo.getTitle());
	}

	private void play() {
		ALCUtils.debugLog(LOGID, "play()");
		GAUtils.trackEvent(getArguments().getString("tab_name"), "Play");
		// A new player is built on every play and released in stopAllOnLogOut, so none is reused
		// across plays.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// prepareAsync returns at once; playback starts only here, when preparation finishes, and
		// the loading view covers the wait.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mLoadingView.setVisibility(View.GONE);
				mp.start();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopAllOnLogOut();
				AlertUtils.showToast(getActivity(), getString(ALCUtils.getResourceId("string", "radio_error")));
				return true;
			}
		});
		try {
			// setDataSource or prepareAsync can throw, for example on a malformed URL. The catch
			// then undoes everything so that the state returns to stopped.
			mMediaPlayer.setDataSource(GlobalVariables.getInstance().getRadioStream().getStreamUrl());
			mMediaPlayer.prepareAsync();
			mLoadingView.setVisibility(View.VISIBLE);
			// Posted with no delay, so the first track request goes out on the next loop turn and
			// later ones every 30 seconds.
			mTrackPollHandler.post(mTrackPoll);
		} catch (Exception e) {
			ALCUtils.debugLog(LOGID, "Cannot play: " + e);
			stopAllOnLogOut();
			AlertUtils.showToast(getActivity(), getString(ALCUtils.getResourceId("string", "radio_error")));
		}
		// Runs on both paths. After success the label reads stop; after failure stopAllOnLogOut
		// has already nulled the player, so it reads play.
		updateViews();
	}

	/** Stops playback and the track polling; called on stop, logout and when the app closes. */
	public void stopAllOnLogOut() {
		ALCUtils.debugLog(LOGID, "stopAllOnLogOut()");
		// Removing the poll first means no further track request is scheduled once the player is
		// gone.
		mTrackPollHandler.removeCallbacks(mTrackPoll);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// The view can be gone, for example on logout while this tab is not shown. Playback and
		// polling are still stopped, but the widgets are not touched.
		if (getView() != null) {
			mLoadingView.setVisibility(View.GONE);
			updateViews();
		}
	}

	private void requestToGetRadioStream() {
		ALCUtils.debugLog(LOGID, "requestToGetRadioStream()");
		mLoadingView.setVisibility(View.VISIBLE);
		getHttpConnection().setHandler(new RadioStreamRequestHandler());
		// For an API URL ending in "/" and restaurant id 7, this requests
		// "<api>v2/radio.php?rid=7".
		getHttpConnection().get(String.format("%sv2/radio.php?rid=%s", ALCSettings.getApiURL(),
				GlobalVariables.getInstance().getRestaurantId()));
	}

	private void requestToGetTrackInfo() {
		HttpConnection httpConnection = new HttpConnection(getActivity());
		httpConnection.setHandler(new TrackInfoRequestHandler());
		// The track path is relative to the API URL. This is only reached through the poll, which
		// play() starts after a stream is stored.
		httpConnection.get(ALCSettings.getApiURL() + GlobalVariables.getInstance().getRadioStream().getTrackUrl());
	}

	private class RadioStreamRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Radio---\n" + serverResponse + "\n---End---");
					RadioStream radioStream = getJSONResponseParseHandler().parseRadioStreamResponse(serverResponse);
					// A reply that does not parse keeps the previously stored stream; the loading
					// view is still hidden and the views redrawn.
					if (radioStream != null) {
						GlobalVariables.getInstance().setRadioStream(radioStream);
					}
					mLoadingView.setVisibility(View.GONE);
					updateViews();
					break;
				case HttpConnection.DID_ERROR:
					mLoadingView.setVisibility(View.GONE);
					AlertUtils.showToast(getActivity(), 3);
					break;
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					mLoadingView.setVisibility(View.GONE);
					AlertUtils.showToast(getActivity(), 2);
					break;
			}
		}
	}

	/**
	 * Only success is handled; failed polls are dropped silently and the next poll 30 seconds
	 * later retries.
	 */
	private class TrackInfoRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			if (message.what == HttpConnection.DID_SUCCEED) {
				TrackInfo trackInfo = getJSONResponseParseHandler().parseTrackInfoResponse((String) message.obj);
				if (trackInfo != null) {
					GlobalVariables.getInstance().setTrackInfo(trackInfo);
					// Polling can outlive the view, so the track is still stored but the redraw is
					// skipped when no view exists.
					if (getView() != null) {
						updateViews();
					}
				}
			}
		}
	}

	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(getActivity());
		}
		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
		}
		return mJsonResponseParseHandler;
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		setHeaderButtons();
		updateViews();
		// The stream is fetched once; playing keeps it.
		if (GlobalVariables.getInstance().getRadioStream() == null) {
			requestToGetRadioStream();
		}
	}
}
