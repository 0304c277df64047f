/*
 * Shows a full-screen overlay window that blocks touches on the apps underneath and turns touches,
 * key presses, a PIN pad and a fingerprint sensor into unlock requests sent to TPService as
 * events. A single lazily created instance is driven through static methods. startOverlaying sets
 * the preview mode, adds the window through updateSelf, subscribes to front-app changes in
 * RamPrefs and starts a one-second monitor loop. stopOverlaying removes the window and cancels
 * that loop together with every other delayed job. Every fade, timeout and periodic check runs on
 * one shared Handler. updateSelf rebuilds the window parameters from the current preferences and
 * panel visibility.
 */
package biz.calnenex.team.touchprotector.pv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.KeyHandler;
import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.TPAccessibilityService;
import biz.calnenex.team.touchprotector.TPParams;
import biz.calnenex.team.touchprotector.TPParamsFactory;
import biz.calnenex.team.touchprotector.TPService;
import biz.calnenex.team.touchprotector.Toaster;
import biz.calnenex.team.touchprotector.Utils;
import biz.calnenex.team.touchprotector.fingerprint.FingerprintSensorActivity;
import biz.calnenex.team.touchprotector.lfd.LfdState;
import biz.calnenex.team.touchprotector.log.LogFeature;
import biz.calnenex.team.touchprotector.nolockapps.AppsPref;
import biz.calnenex.team.touchprotector.nolockapps.AppsPrefManager;
import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.pin.Pin;
import biz.calnenex.team.touchprotector.util.Prefs;
import biz.calnenex.team.touchprotector.util.ProgramError;
import biz.calnenex.team.touchprotector.util.RamPrefs;

/**
 * A RelativeLayout added straight to WindowManager rather than to an activity. It listens to
 * RamPrefs so it can react when the front app changes.
 */
public class ProtectorView extends RelativeLayout
  implements RamPrefs.OnRamPrefsChangeListener {

	/**
	 * This is the ContextThemeWrapper built in the static startOverlaying, so inflated views get
	 * AppTheme.
	 */
	private Context mCtx;
	private WindowManager mWm;

	// selfの制御
	private String mPreviewMode = null;
	/**
	 * Chooses which third of the view the preview control panel is pinned to.
	 * handleControlPanelPosition sets it from touches, and updateControlPanel applies it as
	 * RelativeLayout rules.
	 */
	private ControlPanelPosition mControlPanelPosition = ControlPanelPosition.Middle;
	enum ControlPanelPosition {
		Top,
		Middle,
		Bottom,
	}

    /**
     * new Handler() binds to the looper of the thread that constructs the view. The monitor loop,
     * PIN fades, fingerprint timers and notice fade-out all post here, so the
     * removeCallbacksAndMessages(null) in stopOverlaying cancels them in one call.
     */
    private Handler mHandler = new Handler();

	// 描画リソース
	private ImageView mImageView;

	// コントロールパネル
	private View mControlPanel;

	// ピンパネル
	private ViewGroup mPinPanel;
	/**
	 * Holds the digits typed since showPinPanel last replaced it. putPinDigit checks the whole
	 * buffer against the stored PIN after every key.
	 */
	private StringBuilder mPinDigits;

	// 指紋パネル
	private ViewGroup mFingerprintPanel;

	// 通知パネル
	private View mNoticesPanel;

	/**
	 * When true, generateLayoutParams adds FLAG_NOT_FOCUSABLE, so the overlay receives no key
	 * events. Only maintainNotFocusable switches it from true to false, and startOverlaying sets
	 * it again for each new session.
	 */
	private boolean mNotFocusable = true;

	/**
	 * Counts consecutive one-second ticks spent in the abnormal state. Its value picks the
	 * escalation step in monitorAbnormalState.
	 */
	private int mFatalCount = 0;

	/**
	 * The shared instance. It is kept after stopOverlaying, so a later start reuses the same
	 * inflated views.
	 */
	private static ProtectorView sView = null;

	/**
	 * The theme wrapper and ctx are used only when the instance is first created; later calls
	 * ignore ctx. Calling this while the window is already attached only resets fingerprint state
	 * and the preview mode, because the private startOverlaying skips window setup in that case.
	 */
	public static void startOverlaying(Context ctx, String previewMode) {
		if (sView == null) {
			ctx = new ContextThemeWrapper(ctx, R.style.AppTheme);
			sView = new ProtectorView(ctx);
		}

		sView.startOverlaying(previewMode);
	}

	/**
	 * Removes the window with WindowManager.removeView. Does nothing if no instance exists yet.
	 */
	public static void stopOverlaying() {
		if (sView != null) {
			sView.stopOverlaying(false);
		}
	}

	/**
	 * Same as stopOverlaying but uses removeViewImmediate.
	 */
	public static void forceToStopOverlaying() {
		if (sView != null) {
			sView.stopOverlaying(true);
		}
	}

	// タッチ・キーによるロック解除
	private FiveTouches mFiveTouches = new FiveTouches();
	/**
	 * After each update call, its unlock and consume_event fields are read in dispatchKeyEvent.
	 */
	private KeyHandler mKeyHandler = new KeyHandler();

	/**
	 * Private, so instances come only from the static startOverlaying.
	 */
	private ProtectorView(Context ctx) {
		super(ctx);

		mCtx = ctx;
		mWm = (WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE);

		initSelf();
	}

	private void initSelf() {
		// レイアウトファイルからインフレートする
		LayoutInflater factory = LayoutInflater.from(mCtx);
		// With this as root, inflate attaches the layout's children directly to this
		// RelativeLayout, so the returned view is this view itself.
		View view = factory.inflate(R.layout.protector_view, this);

		// 各ビューのFindView
		mImageView = (ImageView)view.findViewById(R.id.imageView);

		mControlPanel = view.findViewById(R.id.controlPanel);

		mPinPanel = (ViewGroup)view.findViewById(R.id.pinPanel);

		mFingerprintPanel = (ViewGroup)view.findViewById(R.id.fingerprintPanel);

		mNoticesPanel = view.findViewById(R.id.noticesPanel);

		// プレビュー終了ボタン
		ImageButton closeButton = (ImageButton)view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same ReqWait event used for other unlocks, tagged with its own reason
				// string.
				TPService.sendEvent(TPService.Event.ReqWait, "PreviewCloseButton");
			}
		});

		// プレビュー用不透明度バー
		SeekBar opacityBar = (SeekBar)view.findViewById(R.id.opacityBar);
		// fromUser is ignored, so a progress value set by updateControlPanel also arrives here
		// whenever it changes the bar, writing the preference and calling updateSelf again.
		opacityBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) {
						onOpacityBarChanged(seekBar, progress);
					}
				});

		// プレビュー用バックライトバー
		SeekBar backlightBar = (SeekBar)view.findViewById(R.id.backlightBar);
		backlightBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) {
						onBacklightBarChanged(seekBar, progress);
					}
				});

		// ピンパネル
		initPinPanel();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// isFullScreen compares the measured size, so focusability can only be judged correctly
		// once layout has given the view a size.
		super.onLayout(changed, left, top, right, bottom);

		// レイアウトのたびにフォーカス可否を見直す
		maintainNotFocusable();
	}

	@Override
	public void onRamPrefsChanged(RamPrefs ramPrefs, String key) {
		// Only front-app changes matter here. Any other RamPrefs key is ignored.
		if ("Tpas.FrontApp".equals(key)) {
			maintainNotFocusable();
			maintainNoLockApps();
		}
	}

	/**
	 * Returns true when the view is exactly the real display size in either orientation. Example:
	 * real size 1080x2340 with a view of 2340x1080 matches the landscape branch. getRealSize needs
	 * API 17 or later; this code requires 18, so older devices always return false.
	 */
	private boolean isFullScreen() {
		if (Build.VERSION.SDK_INT < 18) {
			return false;
		}

		// 画面の実際の解像度を取得する
		Point p = new Point();
		mWm.getDefaultDisplay().getRealSize(p);

		int w = getWidth();
		int h = getHeight();

		if (w == p.x && h == p.y) {
			// 端末が縦向きの場合
			return true;
		} else if (w == p.y && h == p.x) {
			// 端末が横向き場合
			return true;
		}

		return false;

	}

	/**
	 * A one-way switch. While the overlay is not focusable, once the front app is neither of the
	 * two listed packages and the view is not exactly screen-sized, the flag is cleared and
	 * updateSelf re-applies the window parameters without FLAG_NOT_FOCUSABLE.
	 */
	private void maintainNotFocusable() {
		if (!mNotFocusable) {
			// 既にフォーカス可能
			return;
		}

		if (!isNetflixFront() && !isAmazonPrimeFront() && !isFullScreen()) {
			// フォーカスを持てるようにする
			mNotFocusable = false;
			updateSelf();
		}
	}

	private boolean isNetflixFront() {
		// The front-app package name is published in RamPrefs under this key, the same key
		// onRamPrefsChanged listens for.
		String ff = RamPrefs.getInstance().getString("Tpas.FrontApp");
		return "com.netflix.mediaclient".equals(ff);
	}


	private boolean isAmazonPrimeFront() {
		String ff = RamPrefs.getInstance().getString("Tpas.FrontApp");
		return "com.amazon.avod.thirdpartyclient".equals(ff);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// 画面の向きに対応するため、サイズが変わったら、
		// 必要があれば画像のロードし直し
		LfdState.getInstance().forceEnsure();

		// Reapplies the drawable and scale type after LfdState has had a chance to reload an image
		// for the new size.
		updateDesignDrawable();
	}

	/**
	 * The window parameters come last because generateLayoutParams reads the PIN panel's
	 * visibility and the preferences. On the first call, updateLayoutParams adds the window.
	 */
	private void updateSelf() {
		updateSystemUiVisibility();

		// 描画画像
		updateDesignDrawable();

		// コントロールパネル
		updateControlPanel();

		// 通知パネル
		updateNoticesPanel();

		// ViewのLayoutParam
		WindowManager.LayoutParams lp = generateLayoutParams();
		updateLayoutParams(lp);
	}

	/**
	 * Example: on API 26+ with full_screen off, the result is still HIDE_NAVIGATION plus
	 * IMMERSIVE_STICKY. With it on, FULLSCREEN is added too. Below API 19 with it on, there is no
	 * sticky flag.
	 */
	private void updateSystemUiVisibility() {
		// 設定が有効ならフルスクリーン表示にする
		int v = 0;
		if (Prefs.getBoolPref("full_screen")) {
			v = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= 19) {
				v |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		}

		int uiOptions = v;
		if (Build.VERSION.SDK_INT >= 26) {
			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		setSystemUiVisibility(uiOptions);
	}

	private void updateDesignDrawable() {
		LfdState lfdState = LfdState.getInstance();
		// The drawable may be null. In that case the image is cleared and the previous scale type
		// is left as it is.
		Drawable drawable = lfdState.getDrawable();
		mImageView.setImageDrawable(drawable);
		if (drawable != null) {
			// ninepatchをロックフレームとして使う場合はFIT_XYにするのが正しい
			ImageView.ScaleType scaleType;
			// Matches on the simple class name rather than instanceof, so a subclass with another
			// name falls to CENTER_CROP.
			if ("NinePatchDrawable".equals(drawable.getClass().getSimpleName())) {
				scaleType = ImageView.ScaleType.FIT_XY;
			} else {
				scaleType = ImageView.ScaleType.CENTER_CROP;
			}

			mImageView.setScaleType(scaleType);
		}
		mImageView.invalidate();
	}

	private void onOpacityBarChanged(SeekBar seekBar, int progress) {
		// Converts the bar position to a percentage with truncating integer division. Example: max
		// 20 and progress 7 give 700 / 20 = 35.
		int opacity = progress * 100 / seekBar.getMax();
		Prefs.setIntPref("lock_frame_opacity", opacity);
		updateSelf();
	}

	private void onBacklightBarChanged(SeekBar seekBar, int progress) {
		int backlight;
		// The last step of the bar stands for no brightness control, stored as -1. The other steps
		// spread 0–100 over max - 1. Example: with max 11, progress 11 stores -1 and progress 5
		// stores 500 / 10 = 50.
		if (progress >= seekBar.getMax()) {
			backlight = -1;
		} else {
			backlight = progress * 100 / (seekBar.getMax() - 1);
		}
		Prefs.setIntPref("backlight", backlight);
		updateSelf();
	}

	private boolean handleControlPanelPosition(MotionEvent event) {
		// Works only in a preview mode. In a real lock session the touch falls through to the
		// later handlers.
		if ("no_preview".equals(mPreviewMode)) {
			// プレビュー中のみ有効
			return false;
		}

		int top = getTop();
		int bottom = getBottom();
		int y = (int)event.getY();

		// タッチ位置を有効範囲に収める
		if (y < top) {
			y = top;
		}
		if (y > bottom) {
			y = bottom;
		}

		int range = bottom - top;
		// Example: top 0 and bottom 1800 give a band of 600. y 500 selects Top, y 1300 selects
		// Bottom because it is above 1200, and y 900 stays Middle. This runs for every action,
		// including moves, so dragging can move the panel across bands.
		int band = range / 3;

		// 表示範囲を3つに区切ったポイントを計算
		ControlPanelPosition c = ControlPanelPosition.Middle;
		if (y < top + band) {
			c = ControlPanelPosition.Top;
		} else if (y > bottom - band) {
			c = ControlPanelPosition.Bottom;
		}

		// Returns true only when the band changes. A touch inside the current band is not consumed
		// here.
		if (mControlPanelPosition != c) {
			mControlPanelPosition = c;

			updateControlPanel();
			return true;
		}

		return false;
	}

	private void updateControlPanel() {
		TextView titleLabel = (TextView)findViewById(R.id.titleLabel);
		TextView barLabel   = (TextView)findViewById(R.id.barLabel);
		SeekBar  opacityBar = (SeekBar)findViewById(R.id.opacityBar);
		SeekBar  backlightBar = (SeekBar)findViewById(R.id.backlightBar);

		// A switch on a String throws on null, so mPreviewMode must already be set.
		// startOverlaying sets it before its first updateSelf.
		switch (mPreviewMode) {
			case "design":
				mControlPanel.setVisibility(VISIBLE);
				titleLabel.setVisibility(VISIBLE);
				String s = Utils.resStr(R.string.pv_design_title);
				if (s != null) {
					s = s.replace("{0}", LfdState.getInstance().getTitle());
				}
				titleLabel.setText(s);
				if ("preset:0".equals(LfdState.getInstance().getKey())) {
					// no-lock_frame
					barLabel.setVisibility(GONE);
					opacityBar.setVisibility(GONE);
					backlightBar.setVisibility(GONE);
				} else {
					barLabel.setVisibility(VISIBLE);
					opacityBar.setVisibility(VISIBLE);
					backlightBar.setVisibility(GONE);

					barLabel.setText(Utils.resStr(R.string.pv_opacity));
					int oi = Prefs.getIntPref("lock_frame_opacity");
					s = Utils.resStr(R.string.pv_opacity).replace("{0}", Integer.toString(oi));
					barLabel.setText(s);
					// The inverse of onOpacityBarChanged. Example: max 20 and opacity 35 give
					// round(700 / 100f) = 7, which maps back to 35.
					int p = Math.round(opacityBar.getMax() * oi / 100f);
					opacityBar.setProgress(p);
				}
				break;
			case "backlight":
				mControlPanel.setVisibility(VISIBLE);
				titleLabel.setVisibility(GONE);
				barLabel.setVisibility(VISIBLE);
				opacityBar.setVisibility(GONE);
				backlightBar.setVisibility(VISIBLE);

				int bi = Prefs.getIntPref("backlight");
				s = Utils.resStr(R.string.pv_backlight);
				// A value outside 0–100, such as the -1 stored for the last step, shows the
				// no-control text and puts the thumb on that last step. Example: max 11 and 50%
				// give round(10 * 50 / 100f) = 5.
				if (0 <= bi && bi <= 100) {
					s = s.replace("{0}", Integer.toString(bi) + "%");
					int p = Math.round((backlightBar.getMax() - 1) * bi / 100f);
					backlightBar.setProgress(p);
				} else {
					s = s.replace("{0}", Utils.resStr(R.string.pv_backlignt_no_control));
					backlightBar.setProgress(backlightBar.getMax());
				}
				barLabel.setText(s);
				break;
			default:
				mControlPanel.setVisibility(GONE);
				break;
		}

		RelativeLayout.LayoutParams c
				= (RelativeLayout.LayoutParams)mControlPanel.getLayoutParams();
		// LayoutParams persist between calls, so all three vertical rules are removed first; the
		// single rule added below is then the only one in force.
		c.addRule(CENTER_VERTICAL, 0);
		c.addRule(ALIGN_PARENT_TOP, 0);
		c.addRule(ALIGN_PARENT_BOTTOM, 0);

		switch (mControlPanelPosition) {
			case Top:
				c.addRule(ALIGN_PARENT_TOP);
				break;
			case Middle:
				c.addRule(CENTER_VERTICAL);
				break;
			case Bottom:
				c.addRule(ALIGN_PARENT_BOTTOM);
				break;
		}
	}

	private boolean handleUnlockOnCall(MotionEvent event) {
		// Acts only on the initial press, so the rest of the same gesture is not treated as
		// another unlock.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}

		if (!Prefs.getBoolPref("unlock_on_call")) {
			// 無効
			return false;
		}

		if (!Utils.isPhoneCalling()) {
			// 通話中じゃない
			return false;
		}

		// Returning true below makes onTouchEvent stop and skip the remaining handlers.
		TPService.sendEvent(TPService.Event.ReqWait, "TouchOnCalling");

		return true;
	}

	private boolean handleUnlockableKeyguarded(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}

		if (!Utils.isKeyguarded()) {
			// デバイスロックされていない
			return false;
		}

		if (!Prefs.getBoolPref("unlockable_keyguarded")) {
			// このオプションが無効
			return false;
		}

		// With lock_on_call enabled, the keyguard unlock is held back while a call is in progress,
		// even though the previous checks passed.
		if (Prefs.getBoolPref("lock_on_call") && Utils.isPhoneCalling()) {
			// このオプションが有効で、通話中は無効にする
			return false;
		}

		TPService.sendEvent(TPService.Event.ReqWait, "TouchOnDeviceLockScreen");

		return true;
	}

	private WindowManager.LayoutParams generateLayoutParams() {
		int type;
		// API 26 and later allow TYPE_APPLICATION_OVERLAY for app overlays; older levels use
		// TYPE_SYSTEM_ERROR.
		if (Build.VERSION.SDK_INT >= 26) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}

		int flags = 0;
		if (!Prefs.getBoolPref("sleep")) {
			flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}
		flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		if (mNotFocusable) {
			flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}

		int format = PixelFormat.TRANSLUCENT;

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				type, flags, format
		);

		int brightness = Prefs.getIntPref("backlight");
		// While the PIN pad is visible, brightness is treated as unset so the pad is shown without
		// an override.
		if (mPinPanel.getVisibility() == VISIBLE) {
			brightness = -1;
		}
		// Values 0–29 keep the screen at minimum and dim what lies behind. Example: 15 gives
		// dimAmount 1 - 15/30 = 0.5, and 0 gives full dimming. Values 30–100 map linearly: 65
		// gives 35/70 = 0.5, and 30 gives 0, which is raised to 0.01. Anything else, such as -1,
		// leaves brightness to the system.
		if (0 <= brightness && brightness < 30) {
			lp.screenBrightness = 0.01f;
			lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount = 1f - brightness / 30f;
		} else if (30 <= brightness && brightness <= 100) {
			lp.screenBrightness = (brightness - 30) / 70f;
			if (lp.screenBrightness < 0.01f) {
				lp.screenBrightness = 0.01f;
			}
			if (1f < lp.screenBrightness) {
				lp.screenBrightness = 1f;
			}
		} else {
			// 設定されていないか、過大な値だから、使わない
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		}

		// オーバーレイ画面の固定向き
		if (Prefs.getBoolPref("fix_orientation")) {
			// Pins the overlay to the rotation in effect when the parameters are built.
			// ROTATION_0, and any other value, maps to portrait.
			int r = mWm.getDefaultDisplay().getRotation();
			switch (r) {
				case Surface.ROTATION_90:
					lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		}

		return lp;
	}

	private void updateLayoutParams(WindowManager.LayoutParams lp) {
		// Before the first addView there is no parent. After it the window manager is the parent,
		// so later calls update the existing window.
		if (getParent() == null) {
			mWm.addView(this, lp);
		} else {
			mWm.updateViewLayout(this, lp);
		}
	}

	private void maintainNoLockApps() {
		String ff = RamPrefs.getInstance().getString("Tpas.FrontApp");
		AppsPref appsPref = AppsPrefManager.getInstance().getAppsPref(ff);
		// When the new front app is marked no_lock, a ReqWait is requested as soon as the
		// front-app change arrives.
		if (appsPref != null && appsPref.no_lock) {
			TPService.sendEvent(TPService.Event.ReqWait, "NoLockApps");
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initPinPanel() {
		// Each child of the PIN panel is cast to Button, and its label text is the digit it
		// appends.
		for (int i = 0; i < mPinPanel.getChildCount(); i++) {
			Button b = (Button)mPinPanel.getChildAt(i);

			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button b = (Button)v;
					String keyCode = b.getText().toString();
					putPinDigit(keyCode);
				}
			});

			b.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// ボタンのフィードバックバイブレーション
						Utils.vibrate();
					}
					// Returning false lets the click listener still run after the vibration.
					return false;
				}
			});
		}
	}

	private void putPinDigit(String keyCode) {
		// Every key press restarts the 3-second fade-out timer.
		mHandler.removeCallbacks(mPinPanelFadeOut);
		mHandler.postDelayed(mPinPanelFadeOut, 3000);

		mPinDigits.append(keyCode);
		String pinDigits = mPinDigits.toString();
		// The whole buffer is compared, not a suffix. Example: with PIN 1234, typing 5 and then
		// 1234 gives 51234, which never matches, and typing continues until 8 characters trigger
		// the incorrect-PIN toast and an immediate fade-out. A fade-out does not clear the buffer;
		// only showPinPanel does.
		if (pinDigits.equals(Pin.getPin())) {
			TPService.sendEvent(TPService.Event.ReqWaitForce, "PinAuthentication");

			mHandler.removeCallbacks(mPinPanelFadeOut);
			mPinPanel.setVisibility(GONE);
		} else if (pinDigits.length() >= 8) {
			Toaster.show(R.string.toast_pin_incorrect);
			mHandler.removeCallbacks(mPinPanelFadeOut);
			mPinPanelFadeOut.run();
		}
	}

	private Runnable mPinPanelFadeIn = new Runnable() {
		@Override
		public void run() {
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(250);
			mPinPanel.startAnimation(animation);
			mPinPanel.setVisibility(VISIBLE);
			// Buttons are enabled and updateSelf is called so generateLayoutParams sees the pad as
			// visible and drops the brightness override.
			setPinButtonsEnabled(true);

			updateSelf();
		}
	};

	private Runnable mPinPanelFadeOut = new Runnable() {
		@Override
		public void run() {
			AlphaAnimation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(250);
			mPinPanel.startAnimation(animation);
			mPinPanel.setVisibility(GONE);
			// Disabling the buttons stops taps during or after the fade from appending digits.
			// updateSelf then restores the brightness setting.
			setPinButtonsEnabled(false);

			updateSelf();
		}
	};

	private void setPinButtonsEnabled(boolean enable) {
		for (int j = 0; j < mPinPanel.getChildCount(); j++) {
			Button b = (Button)mPinPanel.getChildAt(j);
			b.setEnabled(enable);
		}
	}

	/**
	 * Both values are reset for every startOverlaying call by initFingerprint.
	 */
	private boolean mFingerprintPanelShown = false;
	private int mFingerprintErrorCount = 0;

	private void initFingerprint() {
		mFingerprintPanelShown = false;
		mFingerprintErrorCount = 0;
	}

	private boolean showFingerprintPanel() {
		// Returns false so the caller can use another method. Once the error count reaches two, it
		// stays false for the rest of the session.
		if (mFingerprintErrorCount >= 2) {
			// ２回以上エラーになったら指紋認証は使わない
			return false;
		}

		// Returning true here does not restart the sensor or its timers.
		if (mFingerprintPanelShown) {
			// すでに表示されている
			return true;
		}

		mFingerprintPanelShown = true;

		ImageView iconView = mFingerprintPanel.findViewById(R.id.fingerprint_icon);
		TextView tv = mFingerprintPanel.findViewById(R.id.fingerprint_title);
		tv.setText(R.string.pref_require_fingerprint_title);
		iconView.setImageResource(R.drawable.fingerprint_40px);
		tv = mFingerprintPanel.findViewById(R.id.fingerprint_status);
		tv.setText(R.string.panel_fingerprint_starting);

		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(250);
		mFingerprintPanel.startAnimation(animation);
		mFingerprintPanel.setVisibility(VISIBLE);

		FingerprintSensorActivity.start(mFingerprintListner);
		// If onStarted does not arrive within 5 seconds, the timeout reports an error through the
		// same listener.
		mHandler.postDelayed(timeoutFingerprintStarting, 5000);

		return true;
	}

	private Runnable timeoutFingerprintStarting = new Runnable() {
		@Override
		public void run() {
			// 開始処理がタイムアウトした場合
			String s = Utils.resStr(R.string.panel_fingerprint_failed_to_start);
			// Going through onError with code 0 counts the timeout as an error and stops the
			// sensor.
			mFingerprintListner.onError(0, s);
		}
	};

	private Runnable fadeOutFingerprintPanel = new Runnable() {
		@Override
		public void run() {
			// Only hides the panel. The sensor is stopped by the separate stopFingerprintSensor
			// runnable.
			mFingerprintPanelShown = false;
			AlphaAnimation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(250);
			mFingerprintPanel.startAnimation(animation);
			mFingerprintPanel.setVisibility(GONE);
		}
	};

	/**
	 * Cancels the start timeout and any delayed stop and stops the sensor now, so it never outlives the panel.
	 */
	private void finishFingerprint() {
		mHandler.removeCallbacks(timeoutFingerprintStarting);
		mHandler.removeCallbacks(fadeOutFingerprintPanel);
		// Hidden without an animation, unlike the fade-out runnable.
		mFingerprintPanel.setVisibility(GONE);
		mFingerprintPanelShown = false;
		mHandler.removeCallbacks(stopFingerprintSensor);
		stopFingerprintSensor.run();
	}

	private Runnable stopFingerprintSensor = new Runnable() {
		@Override
		public void run() {
			FingerprintSensorActivity.stop();
		}
	};

	/**
	 * Every callback except onSucceeded shows the error icon and reschedules the panel fade-out 3
	 * seconds ahead. onError stops the sensor at once, while onHelp and onFailed keep it running
	 * for 3 more seconds.
	 */
	private FingerprintSensorActivity.Listener mFingerprintListner
			= new FingerprintSensorActivity.Listener() {
		@Override
		public void onStarted() {
			// Cancelling the timeout first means it cannot count as an error after a successful
			// start.
			mHandler.removeCallbacks(timeoutFingerprintStarting);

			TextView tv = mFingerprintPanel.findViewById(R.id.fingerprint_status);
			tv.setText(R.string.panel_fingerprint_start);

			// ３秒後にパネルを消してセンサを停止する
			mHandler.postDelayed(fadeOutFingerprintPanel, 3000);
			mHandler.postDelayed(stopFingerprintSensor, 3000);
		}

		@Override
		public void onError(int errorCode, CharSequence errString) {
			// An error before onStarted ends the wait for it, so it is counted once.
			mHandler.removeCallbacks(timeoutFingerprintStarting);
			// The second error makes showFingerprintPanel refuse for the rest of the session.
			mFingerprintErrorCount++;

			ImageView iconView = mFingerprintPanel.findViewById(R.id.fingerprint_icon);
			iconView.setImageResource(R.drawable.fingerprint_error);
			TextView tv = mFingerprintPanel.findViewById(R.id.fingerprint_status);
			tv.setText(errString);

			// paneを消す
			mHandler.removeCallbacks(fadeOutFingerprintPanel);
			mHandler.postDelayed(fadeOutFingerprintPanel, 3000);

			// 指紋センサを停止
			mHandler.removeCallbacks(stopFingerprintSensor);
			stopFingerprintSensor.run();
		}

		@Override
		public void onHelp(int helpCode, CharSequence helpString) {
			ImageView iconView = mFingerprintPanel.findViewById(R.id.fingerprint_icon);
			iconView.setImageResource(R.drawable.fingerprint_error);
			TextView tv = mFingerprintPanel.findViewById(R.id.fingerprint_status);
			tv.setText(helpString);

			// paneを消す
			mHandler.removeCallbacks(fadeOutFingerprintPanel);
			mHandler.postDelayed(fadeOutFingerprintPanel, 3000);

			// ３秒後に指紋センサを停止
			mHandler.removeCallbacks(stopFingerprintSensor);
			mHandler.postDelayed(stopFingerprintSensor, 3000);
		}

		@Override
		public void onFailed() {
			ImageView iconView = mFingerprintPanel.findViewById(R.id.fingerprint_icon);
			iconView.setImageResource(R.drawable.fingerprint_error);
			TextView tv = mFingerprintPanel.findViewById(R.id.fingerprint_status);
			tv.setText(R.string.panel_fingerprint_failed);

			// paneを消す
			mHandler.removeCallbacks(fadeOutFingerprintPanel);
			mHandler.postDelayed(fadeOutFingerprintPanel, 3000);

			// ３秒後に指紋センサを停止
			mHandler.removeCallbacks(stopFingerprintSensor);
			mHandler.postDelayed(stopFingerprintSensor, 3000);
		}

		@Override
		public void onSucceeded() {
			// Clearing the flag lets the next showFingerprintPanel draw the panel again. The
			// unlock uses the same event as a correct PIN.
			mFingerprintPanelShown = false;

			// 認証成功でロック解除
			TPService.sendEvent(TPService.Event.ReqWaitForce, "FingerprintAuthentication");
		}
	};

	private boolean showPinPanel() {
		// Returns false when no PIN is registered, so nothing is shown.
		if (!Pin.isPinRegistered()) {
			// PIN未登録
			return false;
		}

		// ピン入力開始
		mPinDigits = new StringBuilder();

		// フェードイン
		mPinPanelFadeIn.run();

		// フェードアウトタイマー
		mHandler.removeCallbacks(mPinPanelFadeOut);
		// The first timeout is 3250 ms, while each key press later sets 3000 ms.
		mHandler.postDelayed(mPinPanelFadeOut, 3250);

		// 指紋認証を終了
		finishFingerprint();

		return true;
	}

	private void updateNoticesPanel() {
		// バックライトコントロール中とかではパネルを隠す
		boolean hide = false;
		// Like updateControlPanel, this needs a non-null mPreviewMode.
		switch (mPreviewMode) {
			case "design":
			case "backlight":
				hide = true;
				break;
		}

		// アラートがあるか
		if (!hide) {
			if (NoticeManager.getInstance().countAlertedNotices() <= 0) {
				hide = true;
			}
		}

		// 使い方を実行中か
		if (!hide) {
			if (RamPrefs.getInstance().getBool("QuickGuide.Running")) {
				hide = true;
			}
		}

		if (hide) {
			mNoticesPanel.setVisibility(GONE);
		} else {
			TextView tv = (TextView)mNoticesPanel.findViewById(R.id.noticeAlertText);
			tv.setText(R.string.pv_notices_alert);
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(250);
			// Each call that shows the panel restarts the fade-in and posts its own fade-out 3
			// seconds later.
			mNoticesPanel.startAnimation(animation);

			mNoticesPanel.setVisibility(VISIBLE);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AlphaAnimation animation = new AlphaAnimation(1f, 0f);
					animation.setDuration(250);
					mNoticesPanel.startAnimation(animation);

					mNoticesPanel.setVisibility(GONE);
				}
			}, 3000);
		}
	}


	private void startOverlaying(String previewMode) {
		// 指紋認証の状態を初期化
		initFingerprint();

		mPreviewMode = (previewMode == null) ? "no_preview" : previewMode;

		if (getParent() == null) {
			// With the accessibility service running, the overlay starts non-focusable.
			// maintainNotFocusable may later make it focusable. Without the service, it is
			// focusable from the start.
			if (TPAccessibilityService.isEnabled()) {
				mNotFocusable = true;
			} else {
				mNotFocusable = false;
			}

			updateSelf();

			// 前面アプリの変化を受け取る
			RamPrefs.getInstance().register(this);

			// 異常状態のキャッチ
			// Bad ticks are counted from zero for this session.
			mFatalCount = 0;
			// The Runnable re-posts itself every second until stopOverlaying clears the Handler.
			mHandler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							monitorAbnormalState();

							monitorPhoneCalling();

							// 1秒ごとに監視を繰り返す
							mHandler.postDelayed(this, 1000);
						}
					}, 1000);
		}
	}

	private void stopOverlaying(boolean immediate) {
		if (getParent() != null) {
			// Clears the UI flags set in updateSystemUiVisibility.
			setSystemUiVisibility(0);

			if (immediate) {
				mWm.removeViewImmediate(this);
			} else {
				mWm.removeView(this);
			}
			RamPrefs.getInstance().unregister(this);

			// Cancels the monitor loop, PIN fades, fingerprint timers and any pending notice
			// fade-out. finishFingerprint then stops the sensor directly.
			mHandler.removeCallbacksAndMessages(null);

			finishFingerprint();
		}
	}

	/**
	 * Returns false when there is no instance or showPinPanel declines.
	 */
	public static boolean startPinAuth() {
		if (sView != null) {
			return sView.showPinPanel();
		} else {
			return false;
		}
	}

	public static boolean startFingerprintAuth() {
		if (sView != null) {
			return sView.showFingerprintPanel();
		} else {
			return false;
		}
	}

	private void monitorAbnormalState() {
		boolean isFocused = hasWindowFocus();
		boolean isTpasEnabled = TPAccessibilityService.isEnabled();

		// The state counts as abnormal only when the window lacks focus and the accessibility
		// service is off. Any tick where either holds resets the count.
		if (!isFocused && !isTpasEnabled) {
			// フォーカスが無く、tpasも動いていない異常状態
			mFatalCount++;
			// The first tick requests a forced wait, the second a stop. From the third, the window
			// is removed immediately and ProgramError is thrown out of the posted Runnable.
			// Example: three straight seconds unfocused with the service off reach the throw, and
			// the loop is not re-posted because the Handler was just cleared.
			switch (mFatalCount) {
				case 1:
					// ロック解除するように、サービスに要求
					TPService.sendEvent(TPService.Event.ReqWaitForce, "{B489F1A0-83FD-4F19-A01E-D4400BD4C999}-1");
					break;
				case 2:
					// サービスの停止を要求
					TPService.sendEvent(TPService.Event.ReqStop, "{B489F1A0-83FD-4F19-A01E-D4400BD4C999}-2");
					break;
				default:
					// それでも続く場合はオーバーレイを外して例外を投げる
					stopOverlaying(true);
					throw new ProgramError("{B489F1A0-83FD-4F19-A01E-D4400BD4C999}");
			}
		} else {
			mFatalCount = 0;
		}
	}

	private void monitorPhoneCalling() {
		// While the option is on and a call is in progress, ReqWait is sent every tick, so the
		// unlock happens without a touch.
		if (Prefs.getBoolPref("unlock_on_call") && Utils.isPhoneCalling()) {
			TPService.sendEvent(TPService.Event.ReqWait, "MonitorCalling");
		}
	}

	/**
	 * True only when the overlay window holds focus, which requires mNotFocusable to be false.
	 */
	public static boolean hasKeyFocus() {
		if (sView != null) {
			return sView.hasWindowFocus();
		} else {
			return false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Example: a long press adds the suffix _LONG to the key name, and that string becomes the
		// reason sent with ReqWait.
		String keyString = Utils.keyName(keyCode) + (event.isLongPress() ? "_LONG" : "");

		if (action == KeyEvent.ACTION_DOWN) {
			LogFeature.getInstance().log(String.format("Key: %s(%d)(PV)", keyString, keyCode));
		}

		// Fresh parameters are built for every event before KeyHandler decides.
		TPParams mp = TPParamsFactory.create();
		mKeyHandler.update(event, mp);

		if (mKeyHandler.unlock) {
			TPService.sendEvent(TPService.Event.ReqWait, keyString + "(PV)");
		}

		// A consumed event is not passed to normal key dispatch.
		if (mKeyHandler.consume_event) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The handlers run in a fixed order. The first one that returns true consumes the event, so
	 * FiveTouches and the control-panel handler see only events the call and keyguard checks let
	 * through.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 通話中のタッチでのアンロック
		if (handleUnlockOnCall(event)) {
			return true;
		}

		// デバイスロック中のタッチでのアンロック
		if (handleUnlockableKeyguarded(event)) {
			return true;
		}

		// ５回タップでのロック解除
		if (mFiveTouches.handleTouchEvent(event)) {
			return true;
		}

		// コントロールパネルの位置切り替え
		if (handleControlPanelPosition(event)) {
			return true;
		}

		return super.onTouchEvent(event);
	}
}
