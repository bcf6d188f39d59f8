/*
 * Runs a metronome on one activity whose three screens are each built in code and swapped in with
 * setContentView: a keypad settings screen, a ready screen and a running screen. The keypad edits
 * two three-digit strings, the beats per minute and how many beats make one accent, and saves them
 * to SharedPreferences on every key press. Only confirming the settings copies them into hakusuu
 * and kanesuu, which the ready and running screens show and startTime reads. Each Timer tick is
 * posted to the main-thread Handler, which plays a sound, vibrates and flashes the background as
 * the checkboxes choose. Music-stream volume is set from a stored value while the activity is
 * visible and restored in onPause.
 */
package jp.eldeza.apli.metronome;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Index of the beats-per-minute entry in countText; also a value of selectText.
	 */
	private final int HAKU=0;
	/**
	 * Index of the accent-interval entry in countText; also a value of selectText.
	 */
	private final int KANE=1;

	
	private Window window = null; 

	private LinearLayout rootLayout = null;
	private TableLayout tblLayout = null;
    private TableRow row = null;
    private Timer timer = null;
    private TimerTask timertask = null;
    private Handler hndl = null;
    
    private AudioManager audioManager = null;
	/**
	 * Music-stream volume index kept as a float so that slider steps of volMax/100 are not rounded
	 * until setStreamVolume truncates it.
	 */
	private float vol = 0;
	private float volMax = 0;
	private SeekBar seekBar1 = null;
	private SeekBar seekBar2 = null;
	/**
	 * Stream volume read in onResume and written back in onPause.
	 */
	private int previousMusicVolume = 0;
	
	private MediaPlayer mpl = null;
	private MediaPlayer mph = null;
	
	private SharedPreferences pref = null;
	private Editor editor = null;
	
	private Vibrator vib = null;
	/**
	 * Confirmed beats per minute as a three-digit string, set only when the keypad's finish button
	 * passes validation; startTime divides 60000 by it.
	 */
	private String hakusuu = null;
	/**
	 * Confirmed accent interval as a three-digit string; "000" parses to 0, which turns accents
	 * off.
	 */
	private String kanesuu = null;
	/**
	 * Beats since the last accent; reset to 0 by startTime and on each accent.
	 */
	private int nowhakusuu = 0;
	
	private boolean useVibFlg = false;
	private boolean useSoundFlg = false;
	private boolean useBlinkerFlg = false;

	private TextView tvHaku = null;
	private TextView tvKane = null;
	private TextView tvBr = null;
    private final static int FP = LayoutParams.FILL_PARENT;
    private final static int WC = LayoutParams.WRAP_CONTENT;

    /**
     * Working copies edited by the keypad, always three characters long because every key either
     * drops one digit and adds one or writes "000".
     */
    private String[] countText = {"000","000"};
    /**
     * Which countText entry, HAKU or KANE, the keypad keys edit.
     */
    private int selectText = 0;
    /**
     * Running digit counter used while building the keypad so each of the nine digit buttons gets
     * its own digit.
     */
    private int num = 0;

    private CheckBox ckBlnk = null;
    private CheckBox ckSond = null;
    private CheckBox ckVib = null;
    

	
	
	/**
	 * Builds the ready screen: settings summary, a start button that switches to the running
	 * screen and starts the timer, a button back to the keypad, and a volume slider.
	 */
	private void dspScrnReady(){
		rootLayout = new LinearLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setGravity(Gravity.CENTER);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		tblLayout = new TableLayout(this);
		tblLayout.setBackgroundColor(Color.BLACK);
		tblLayout.setGravity(Gravity.CENTER);
		rootLayout.addView(tblLayout);
		
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		TextView tvR = new TextView(this);
		tvR.setText("1分間の拍数："+hakusuu+"回　鐘："+kanesuu+"回に一回");
		tvR.setTextColor(Color.WHITE);
		row.addView(tvR);
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		Button bt = new Button(this);
		bt.setText("スタート");
		bt.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				dspScrnExec();
				startTime();
			}			
		});
		row.addView(bt);		
		
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);
		
		tvR = new TextView(this);
		tvR.setText("");
		tvR.setTextColor(Color.BLACK);
		row.addView(tvR);
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		bt = new Button(this);
		bt.setText("設定");
		bt.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				dspScrnSet();
			}			
		});
		row.addView(bt);		
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);
		
		tvR = new TextView(this);
		tvR.setText("");
		tvR.setTextColor(Color.BLACK);
		row.addView(tvR);

		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// -1 marks that no volume has been stored yet.
		vol = pref.getFloat("vol" ,-1);
		
		seekBar1 = new SeekBar(this);
		seekBar1.setMax(100);
		if(vol == -1){
			// Default is half the maximum, e.g. volMax 15 gives 7.5, applied as index 7.
			vol = (volMax/100) * 50;
			seekBar1.setProgress(50);
			editor.putFloat("vol", vol);
			editor.commit();
		}else{
			// Converts the stored index back to a 0–100 position, e.g. vol 6 with volMax 15 gives
			// 40.
			seekBar1.setProgress((int) (vol*100/volMax));
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar s, int i, boolean b){
			}
			public void onStartTrackingTouch(SeekBar s){

			}
			// Volume changes only when the drag ends; progress 40 with volMax 15 gives vol 6.0,
			// applied at once and saved.
			public void onStopTrackingTouch(SeekBar s){
				int i = s.getProgress();
				vol = (volMax/100*i);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
				seekBar1.setProgress(i);
				editor.putFloat("vol", vol);
				editor.commit();
		    }
		});
		row.addView(seekBar1);

		setContentView(rootLayout);

	}

	/**
	 * Builds the running screen with the same summary, a stop button and a second volume slider;
	 * the timer is started by the start button's listener after this returns.
	 */
	private void dspScrnExec(){
		rootLayout = new LinearLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setGravity(Gravity.CENTER);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		tblLayout = new TableLayout(this);
		tblLayout.setBackgroundColor(Color.BLACK);
		tblLayout.setGravity(Gravity.CENTER);
		rootLayout.addView(tblLayout);
		
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		TextView tvR = new TextView(this);
		tvR.setText("1分間の拍数："+hakusuu+"回　鐘："+kanesuu+"回に一回");
		tvR.setTextColor(Color.WHITE);
		row.addView(tvR);
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		Button bt = new Button(this);
		bt.setText("ストップ");
		bt.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// The timer is cancelled before the vibrator so no later tick can start a new
				// vibration after cancel.
				stopTime();
				if(vib != null){
					vib.cancel();
					vib = null;
				}
				// Rebuilding the ready screen also reapplies the stored volume.
				dspScrnReady();
			}			
		});
		row.addView(bt);
		
		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);
		
		tvR = new TextView(this);
		tvR.setText("");
		tvR.setTextColor(Color.BLACK);
		row.addView(tvR);

		row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		seekBar2 = new SeekBar(this);
		seekBar2.setMax(100);
		// vol already holds a value here, either from dspScrnReady or onResume, so the else branch
		// normally positions the slider.
		if(vol == -1){
			vol = (volMax/100) * 50;
			seekBar2.setProgress(50);
			editor.putFloat("vol", vol);
			editor.commit();
		}else{
			seekBar2.setProgress((int) (vol*100/volMax));			
		}
		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar s, int i, boolean b){
			}
			public void onStartTrackingTouch(SeekBar s){
			}
			public void onStopTrackingTouch(SeekBar s){
				int i = s.getProgress();
				vol = (volMax/100*i);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
				seekBar1.setProgress(i);
				editor.putFloat("vol", vol);
				editor.commit();
				}
		});
		row.addView(seekBar2);

		setContentView(rootLayout);

	}
	
	/**
	 * Builds the keypad screen: two tappable lines for beats per minute and accent interval, three
	 * option checkboxes, a digit pad and a finish button.
	 */
	private void dspScrnSet(){
		rootLayout = new LinearLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setGravity(Gravity.CENTER);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		tblLayout = new TableLayout(this);
		tblLayout.setBackgroundColor(Color.BLACK);
		tblLayout.setGravity(Gravity.CENTER);
		rootLayout.addView(tblLayout);

		// A span of 4 lets the two value lines stretch across the keypad's four button columns.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(FP, WC);
		lp.span = 4;

		row = new TableRow(this);
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);
		
//上
		selectText = HAKU;
		// Every time this screen is built the beats line starts selected, shown red, with the
		// other line green.
		tvHaku = new TextView(this);
		tvHaku.setText("拍:1分間に "+this.countText[HAKU]+" 回");
		tvHaku.setGravity(Gravity.CENTER);
		tvHaku.setSingleLine();
		tvHaku.setBackgroundColor(Color.RED);
		tvHaku.setTextColor(Color.BLACK);
		tvHaku.setTextSize(20);
		// Tapping a line selects it for keypad input and swaps the red and green highlights.
		tvHaku.setOnClickListener(new TextView.OnClickListener(){
			public void onClick(View v) {
				((TextView)v).setText("拍:1分間に "+countText[HAKU]+" 回");
				((TextView)v).setBackgroundColor(Color.RED);
				tvKane.setBackgroundColor(Color.GREEN);
				selectText = HAKU;
			}
		});
		row.addView(tvHaku,lp);

//下
		row = new TableRow(this);
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		tvKane = new TextView(this);
		tvKane.setText("鐘:拍 "+this.countText[KANE]+" 回に1回");
		
		tvKane.setGravity(Gravity.CENTER);
		tvKane.setSingleLine();
		tvKane.setBackgroundColor(Color.GREEN);
		tvKane.setTextColor(Color.BLACK);
		tvKane.setTextSize(20);
		tvKane.setOnClickListener(new TextView.OnClickListener(){
			public void onClick(View v) {
				((TextView)v).setText("鐘:拍 "+countText[KANE]+" 回に1回");
				((TextView)v).setBackgroundColor(Color.RED);
				tvHaku.setBackgroundColor(Color.GREEN);
				selectText = KANE;
			}
		});
		row.addView(tvKane,lp);

		
		
//ブランク
		row = new TableRow(this);
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		tvBr = new TextView(this);  
		tvBr.setText("");
		tvBr.setSingleLine();
		row.addView(tvBr);

//チェックボタン
		row = new TableRow(this);
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		
		ckBlnk = new CheckBox(this);
		ckBlnk.setText("点滅　");
		// Checkbox state and text colour come from the loaded flags; yellow text marks a checked
		// option.
		if(useBlinkerFlg){
			ckBlnk.setChecked(true);
			ckBlnk.setTextColor(Color.YELLOW);
		}else{
			ckBlnk.setChecked(false);
			ckBlnk.setTextColor(Color.WHITE);
		}
		ckBlnk.setTextSize(16);
		ckBlnk.setOnClickListener(new CheckBox.OnClickListener(){
			public void onClick(View v) {
				if(ckBlnk.isChecked()){
					((CheckBox)v).setTextColor(Color.YELLOW);
					useBlinkerFlg = true; 
				}else{
					((CheckBox)v).setTextColor(Color.WHITE);
					useBlinkerFlg = false; 
				}
				// Each toggle is saved at once, so the choice survives even without pressing
				// finish.
				editor.putBoolean("useBlinkerFlg", useBlinkerFlg);
				editor.commit();
			}

		});
		row.addView(ckBlnk);
	
		ckSond = new CheckBox(this);
		ckSond.setChecked(false);
		ckSond.setText("音　　");
		if(useSoundFlg){
			ckSond.setChecked(true);
			ckSond.setTextColor(Color.YELLOW);
		}else{
			ckSond.setChecked(false);
			ckSond.setTextColor(Color.WHITE);
		}
		ckSond.setTextSize(16);
		ckSond.setOnClickListener(new CheckBox.OnClickListener(){
			public void onClick(View v) {

				if(ckSond.isChecked()){
					((CheckBox)v).setTextColor(Color.YELLOW);
					useSoundFlg = true; 
				}else{
					((CheckBox)v).setTextColor(Color.WHITE);
					useSoundFlg = false; 
				}
				editor.putBoolean("useSoundFlg", useSoundFlg);
				editor.commit();
			}

		});
		row.addView(ckSond);

		ckVib = new CheckBox(this);
		ckVib.setChecked(false);
		ckVib.setText("振動");
		if(useVibFlg){
			ckVib.setChecked(true);
			ckVib.setTextColor(Color.YELLOW);
		}else{
			ckVib.setChecked(false);
			ckVib.setTextColor(Color.WHITE);
		}
		ckVib.setTextSize(16);
		ckVib.setOnClickListener(new CheckBox.OnClickListener(){
			public void onClick(View v) {

				if(ckVib.isChecked()){
					((CheckBox)v).setTextColor(Color.YELLOW);
					useVibFlg = true; 
				}else{
					((CheckBox)v).setTextColor(Color.WHITE);
					useVibFlg = false; 
				}
				editor.putBoolean("useVibFlg", useVibFlg);
				editor.commit();
			}

		});
		row.addView(ckVib);
		
//ブランク
		row = new TableRow(this);
		row.setGravity(Gravity.CENTER);
		tblLayout.addView(row);

		tvBr = new TextView(this);  
		tvBr.setText("");
		tvBr.setSingleLine();
		row.addView(tvBr);

		
//ボタン
		String[][] buttonLabels = {
				{" １ "," ２ "," ３ ","オール\nクリア"},
				{" ４ "," ５ "," ６ ","クリア"},
				{" ７ "," ８ "," ９ ","→"},
				{" ０ ","設定完了"}
		};
		// Reset so the first digit button built is labelled and bound to 1.
		num = 0;

		// Three rows of four: columns 0–2 are digits, column 3 is a command picked by row, 0 for
		// all clear, 1 for clear and 2 for shift right.
		for(int j=0;j<3;j++){
			row = new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
			row.setGravity(Gravity.CENTER);
			tblLayout.addView(row);

			for(int i=0;i<4;i++){
				Button bt = new Button(this);
				bt.setText(buttonLabels[j][i]);

				if(i == 3){
					switch(j){
					case 2:
						// shift the selected count one digit to the right
						bt.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View v) {
								// Example: "123" becomes "012", dividing the selected value by
								// ten.
								countText[selectText] = "0"+countText[selectText].substring(0,2);
								tvHaku.setText("拍:1分間に "+countText[HAKU]+" 回");
								tvKane.setText("鐘:拍 "+countText[KANE]+" 回に1回");
								editor.putString("HAKU", countText[HAKU]);
								editor.putString("KANE", countText[KANE]);
								editor.commit();

							}
						});
						break;
					case 1:
						bt.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View v) {
								// Clears only the selected entry, unlike the all-clear in row 0.
								countText[selectText] = "000";
								tvHaku.setText("拍:1分間に "+countText[HAKU]+" 回");
								tvKane.setText("鐘:拍 "+countText[KANE]+" 回に1回");
								editor.putString("HAKU", countText[HAKU]);
								editor.putString("KANE", countText[KANE]);
								editor.commit();
							}
						});
						break;
					case 0:
						bt.setOnClickListener(new Button.OnClickListener(){
							public void onClick(View v) {
								countText[HAKU] = "000";
								countText[KANE] = "000";
								tvHaku.setText("拍:1分間に "+countText[HAKU]+" 回");
								tvKane.setText("鐘:拍 "+countText[KANE]+" 回に1回");
								editor.putString("HAKU", countText[HAKU]);
								editor.putString("KANE", countText[KANE]);
								editor.commit();
							}
						});
						break;
					}
				}else{
					// Incremented before binding, so row j column i gets 3*j+i+1, matching its
					// label.
					num++;
					// each digit button appends its own digit, dropping the leftmost one
					bt.setOnClickListener(new Button.OnClickListener(){
						// Each listener instance keeps its own digit, set through init below.
						String strNum = "";
						public void onClick(View v) {
							countText[selectText] = countText[selectText].substring(1)+strNum;
							tvHaku.setText("拍:1分間に "+countText[HAKU]+" 回");
							tvKane.setText("鐘:拍 "+countText[KANE]+" 回に1回");
							editor.putString("HAKU", countText[HAKU]);
							editor.putString("KANE", countText[KANE]);
							editor.commit();
						}
						// Returns the listener itself so it can be configured and passed to
						// setOnClickListener in one expression.
						protected Button.OnClickListener init(String s){
							this.strNum = s;
							return this;
						}							
					}.init(""+num));

				}
				row.addView(bt);
			}
		}
		// Last row: the 0 key in one cell and a finish button spanning the remaining three
		// columns.
		row = new TableRow(this);
		
		TableRow.LayoutParams lp1 = new TableRow.LayoutParams(FP, WC);
			Button bt = new Button(this);
			bt.setText(buttonLabels[3][0]);
			bt.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					// Appends 0, e.g. "012" becomes "120", multiplying by ten within three digits.
					countText[selectText] = countText[selectText].substring(1)+"0";
					tvHaku.setText("拍:1分間に "+countText[HAKU]+" 回");
					tvKane.setText("鐘:拍 "+countText[KANE]+" 回に1回");
					editor.putString("HAKU", countText[HAKU]);
					editor.putString("KANE", countText[KANE]);
					editor.commit();
					
				}
			});
			row.addView(bt,lp1);
		
		row.setGravity(Gravity.CENTER);

		TableRow.LayoutParams lp2 = new TableRow.LayoutParams(FP, WC);
		lp2.span = 3;
			Button bt2 = new Button(this);
			bt2.setText(buttonLabels[3][1]);
			bt2.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					// Only the beats value is checked, 1–240, so the timer period is at least
					// 60000/240 = 250 ms.
					if(Integer.parseInt(countText[HAKU]) >= 1 && Integer.parseInt(countText[HAKU]) <= 240){
						// Copying here is what makes the new values reach the timer and the other
						// screens.
						hakusuu = countText[HAKU];
						kanesuu = countText[KANE];
						dspScrnReady();
					}else{
						displayMessage("拍数は１～２４０の間で入力してください");
					}
				}
			});
			row.addView(bt2,lp2);
		
		tblLayout.addView(row);

		setContentView(rootLayout);

	}


	public void displayMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

	
	/**
	 * Cancels any scheduled ticks; with no timer it just clears the fields.
	 */
	private void stopTime(){
		if(timer != null){
			timer.cancel();
		}
		timer = null;
		timertask = null;
	}

	/**
	 * Starts ticking at once (delay 0) at a fixed period, e.g. 120 beats per minute gives
	 * 60000/120 = 500 ms.
	 */
	private void startTime(){
		nowhakusuu = 0;
		timer = new Timer();
		timertask = new TimerTask(){
			public void run(){
		        // TimerTask runs on the Timer's own thread, so all view, sound and vibration work
		        // is posted to the Handler created in onCreate on the main thread.
		        hndl.post(new Runnable(){
		            public void run(){
		            	nowhakusuu++;
		            	// With kanesuu "004", beats 1–3 take the plain branch and beat 4 is the
		            	// accent, after which counting restarts; with "000" every beat is plain.
		            	if((nowhakusuu == Integer.parseInt(kanesuu)) && (Integer.parseInt(kanesuu) != 0)){
		            		nowhakusuu = 0;
		            		if(useVibFlg){
		            			vib =(Vibrator)getSystemService(VIBRATOR_SERVICE);
		            			// Accent beats vibrate 100 ms, twice the 50 ms of plain beats, and
		            			// use the high sound and a yellow flash.
		            			VibrationEffect ve = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
		            			vib.vibrate(ve);		
		            		}
		            		if(useSoundFlg){
		            			mph.start();
		            		}
		            		if(useBlinkerFlg){
		            			rootLayout.setBackgroundColor(Color.YELLOW);
		            			tblLayout.setBackgroundColor(Color.YELLOW);
		            		}
		            	}else{
		            		if(useVibFlg){
		            			vib =(Vibrator)getSystemService(VIBRATOR_SERVICE);
		            			VibrationEffect ve = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);
		            			vib.vibrate(ve);		
		            		}
		            		if(useSoundFlg){
		            			mpl.start();
		            		}
		            		if(useBlinkerFlg){
		            			rootLayout.setBackgroundColor(Color.WHITE);
		            			tblLayout.setBackgroundColor(Color.WHITE);
		            		}
		            	}
		            	// restore the black background 100 ms after the flash
		            	hndl.postDelayed(new Runnable(){
		                    public void run(){
		    	            			rootLayout.setBackgroundColor(Color.BLACK);
		    	            			tblLayout.setBackgroundColor(Color.BLACK);
		                    }
		                }, 100);

		            }
		        });
			}
		};
			// Integer division, so 7 beats per minute gives 8571 ms rather than 8571.4.
			timer.scheduleAtFixedRate(timertask, 0, 60000 / Integer.parseInt(hakusuu));
	}
	
	/**
	 * Loads preferences and sound players before building the first screen, because the screens
	 * and their listeners use pref, editor and the loaded values.
	 */
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setTheme(android.R.style.Theme_Holo);

        hndl = new Handler();		
		// All settings and the volume share this private preferences file.
		pref = this.getApplicationContext().getSharedPreferences("pockettimer", Context.MODE_PRIVATE);
		editor = pref.edit();
 
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		mpl = MediaPlayer.create(getApplicationContext(), R.raw.soundlow);
		mph = MediaPlayer.create(getApplicationContext(), R.raw.soundhigh);
		
		// First-run defaults: sound and blinking on, vibration off, both counts "000".
		useSoundFlg = pref.getBoolean("useSoundFlg", true);
		useBlinkerFlg = pref.getBoolean("useBlinkerFlg", true);
		useVibFlg = pref.getBoolean("useVibFlg", false);
		countText[HAKU] = pref.getString("HAKU", "000");
		countText[KANE] = pref.getString("KANE", "000");
		// The app always opens on the keypad, so a beats value must be confirmed before the ready
		// screen is shown.
		dspScrnSet();

	} 

    protected void onStart(){
        super.onStart();
    } 

    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState); 
    }
    
    /**
     * Saves the current stream volume so onPause can restore it, then applies the stored or
     * unchanged volume.
     */
    protected void onResume(){
        super.onResume();
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		previousMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Until a volume is stored, the stream keeps its own.
		vol = pref.getFloat("vol" ,previousMusicVolume);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);

        window = getWindow();
        // Keeps the display awake while visible so the flashes stay visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } 
    
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * Undoes onResume's volume and screen flag, stops ticking and vibration, then finishes the
     * activity, so leaving the foreground always ends the session.
     */
    protected void onPause(){
        super.onPause();

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		stopTime();
		if(vib != null){
			vib.cancel();
			vib = null;
		}
        finish();
    } 

    protected void onStop(){
        super.onStop();
    }
        
    /**
     * Frees both MediaPlayer instances created in onCreate.
     */
    protected void onDestroy(){
    	super.onDestroy();
    	mpl.release();
    	mph.release();
    }
    
    protected void onRestart(){
        super.onRestart();
    } 

    /**
     * Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, "プライバシーポリシー");
        menu.add(0, 2, 0, "Developer Home Page");
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case 1:
	        	// Replaces the whole metronome UI with a layout holding a WebView and loads the
	        	// page there.
	        	setContentView(R.layout.main);
	            String urlStr = "https://apps.example/android_appli/ex/privacy_policy.html";
	            WebView webView = findViewById(R.id.webview);
	            webView.loadUrl(urlStr);
	        	
	        break;
	        case 2:
	        	setContentView(R.layout.main);
	            String urlStr2 = "https://apps.example/home/";
	            WebView webView2 = findViewById(R.id.webview);
	    	     // JavaScriptの有効化
	    	     WebSettings webSettings = webView2.getSettings();
	    	     webSettings.setJavaScriptEnabled(true);
	  	         webView2.loadUrl(urlStr2);
	        break;
        }

		return true;
	}    
    /**
     * Returning true lets the menu be shown every time.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
		return true;

    }

}
