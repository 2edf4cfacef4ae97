/*
 * Streams audio from a URL into a MediaPlayer and mirrors its state on a SeekBar: buffering
 * percent goes to secondary progress and playback position to primary progress. play resets the
 * player, sets the source and prepares asynchronously; onPrepared then starts playback. A Timer
 * ticking each second posts to progressHandler, which updates the bar on the handler's thread. The
 * timer task, the handler and stop all lock the MusicPlayer instance, and stop releases and clears
 * the player, after which play builds a new one.
 */
package cn.solviza.inn.custom;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener {
	public MediaPlayer player = null;
	private Timer timer = null;
	private Context context;
	private SeekBar seekBar;
	
	TimerTask timerTask = null;
	
	public MusicPlayer(Context context, SeekBar seekBar) {
		this.context = context;
		this.seekBar = seekBar;
		try{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnBufferingUpdateListener (this);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
		}catch(Exception e) { e.printStackTrace(); }
		
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
	}
	
	public void play(String url){
		Log.d("MusicPlayer", "playing: " + url);
		
		try {
			if(player == null) {
				try{
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setOnBufferingUpdateListener (this);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
				}catch(Exception e) {e.printStackTrace();}
			}
			if(player != null){
				// reset returns a used player to the idle state, which setDataSource requires
				// before a new URL.
				player.reset();
				player.setDataSource(url);
				player.prepareAsync();
			}
			seekBar.setProgress(0);
			// The previous timer is cancelled so only one ticker runs per play call.
			if (timer != null) timer.cancel();
			timer = new Timer();
			timerTask = new TimerTask() {
	            public void run() {
	                synchronized (MusicPlayer.this) {
	                // Ticks are skipped while the user holds the seek bar, so dragging is not
	                // overwritten.
	                if (player != null && player.isPlaying() && !seekBar.isPressed()){
	                	progressHandler.sendEmptyMessage(0);
	                }
	                }
	            }
	        };
	        timer.schedule(timerTask, 0, 1000);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void stop(){
		if(timer != null){
			timer.cancel();
		}
		if(timerTask != null){
			timerTask.cancel();
		}
		if(player != null){
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		Log.e("mediaPlayer", "onPrepared");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("mediaPlayer", "onCompletion");
		timer.cancel();
		timerTask.cancel();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent is used unscaled, so it lines up with the primary progress only when the bar's
		// max is 100.
		seekBar.setSecondaryProgress(percent);
	}
	
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (MusicPlayer.this) {
			if (player != null && player.isPlaying()) {
				int position = player.getCurrentPosition();
				int total = player.getDuration();
				if (total > 0) {
					// Example: max 100 and position 30000 ms of 120000 ms gives 100 * 30000 /
					// 120000 = 25.
					long pos = seekBar.getMax() * position / total;  
					seekBar.setProgress((int) pos);
				}
			}
			}
		}	
	};
}
