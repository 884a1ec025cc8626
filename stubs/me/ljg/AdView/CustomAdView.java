/*
 * Stand-in for the outside library class me.ljg.AdView.CustomAdView, written for this project.
 * It has only the members the app calls (unit/coupon/CouponActivity, CouponDetailActivity,
 * unit/collect/CollectDetailActivity, unit/discount/DiscountDetailActivity,
 * unit/mall/MallDetailActivity).
 *
 * An image pager: it shows one page at a time, advances on its own every ADLongTime ms
 * (wrapping around), changes page on a horizontal fling and reports a tap. Each page change is
 * broadcast as NowViewScreenChange and each tap as ClickAction, both with the int extra
 * "position" (the page index, that is mCurrentScreen).
 */
package me.ljg.AdView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomAdView extends FrameLayout {

	/** Broadcast sent when the shown page is tapped. Extra: int "position". */
	public static final String ClickAction = "cn.ralvitor.eyouhui.AdView.CustomAdView_ClickAction";

	/** Broadcast sent when the shown page changes. Extra: int "position". */
	public static final String NowViewScreenChange =
			"cn.ralvitor.eyouhui.AdView.CustomAdView_NowViewScreenChange";

	private static final String EXTRA_POSITION = "position";

	/**
	 * Index of the page shown. Callers may set it before setADContent to choose the first page;
	 * an index out of range is taken as 0.
	 */
	public int mCurrentScreen = 0;

	private final ImageView imageView;
	private final TextView descView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GestureDetector detector;
	private final int minFlingVelocity;

	private long adLongTime = 5000L;
	private String[] paths = new String[0];
	private String[] descs;
	private Bitmap[] bitmaps = new Bitmap[0];
	/** Bumped by every setADContent and destory, so results of an older image load are dropped. */
	private volatile int generation;
	private boolean destroyed;

	private final Runnable advance = new Runnable() {
		@Override
		public void run() {
			showScreen(mCurrentScreen + 1);
		}
	};

	public CustomAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		descView = new TextView(context);
		descView.setBackgroundColor(0x80000000);
		descView.setTextColor(Color.WHITE);
		descView.setSingleLine(true);
		descView.setEllipsize(TextUtils.TruncateAt.END);
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		descView.setPadding(pad * 2, pad, pad * 2, pad);
		descView.setVisibility(View.GONE);
		addView(descView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));

		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A horizontal drag belongs to this view, not to a scrolling parent.
				if (Math.abs(dx) > Math.abs(dy)) {
					ViewParent parent = getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (paths.length < 2 || Math.abs(vx) <= Math.abs(vy)
						|| Math.abs(vx) < minFlingVelocity) {
					return false;
				}
				// A fling to the left shows the next page, to the right the previous one.
				showScreen(vx < 0 ? mCurrentScreen + 1 : mCurrentScreen - 1);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (paths.length == 0) {
					return false;
				}
				send(ClickAction);
				return true;
			}
		});
	}

	/**
	 * Interval in ms between automatic page changes (CouponActivity passes 5000L). Zero or less
	 * stops the automatic advance.
	 */
	public void setADLongTime(long time) {
		adLongTime = time;
		schedule();
	}

	/** Pages from image URLs, without descriptions (CouponActivity). */
	public void setADContent(String basePath, String[] imagePaths) {
		setADContent(basePath, imagePaths, null, null);
	}

	/**
	 * Pages from image URLs (the detail activities). Each image is cached as basePath + the text
	 * after the URL's last "/", downloaded only when that file is missing. descList[i], when
	 * not empty, is shown over the bottom of page i. linkUrls is accepted for the callers'
	 * signature; taps report only the position.
	 */
	public void setADContent(String basePath, String[] imagePaths, String[] descList,
			String[] linkUrls) {
		final String[] newPaths = imagePaths == null ? new String[0] : imagePaths.clone();
		paths = newPaths;
		descs = descList == null ? null : descList.clone();
		bitmaps = new Bitmap[newPaths.length];
		destroyed = false;
		final int gen = ++generation;
		if (mCurrentScreen < 0 || mCurrentScreen >= newPaths.length) {
			mCurrentScreen = 0;
		}
		// Tells the receivers which page is shown, e.g. so indicator dots match it.
		showScreen(mCurrentScreen);

		final File dir = basePath != null ? new File(basePath) : getContext().getCacheDir();
		final int first = mCurrentScreen;
		new Thread("CustomAdView-load") {
			@Override
			public void run() {
				// The page shown first is loaded first.
				for (int k = 0; k < newPaths.length && gen == generation; k++) {
					final int i = (first + k) % newPaths.length;
					final Bitmap bm = load(dir, newPaths[i]);
					if (bm == null) {
						continue;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (gen != generation) {
								return;
							}
							bitmaps[i] = bm;
							if (i == mCurrentScreen) {
								imageView.setImageBitmap(bm);
							}
						}
					});
				}
			}
		}.start();
	}

	/** Stops the automatic advance and drops image loads still running. */
	public void destory() {
		destroyed = true;
		generation++;
		handler.removeCallbacks(advance);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = detector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// The full interval starts again after the user has touched the pager.
			schedule();
		} else if (action == MotionEvent.ACTION_DOWN) {
			handler.removeCallbacks(advance);
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(advance);
		super.onDetachedFromWindow();
	}

	/** Shows page index (wrapped into range) and broadcasts the change. */
	private void showScreen(int index) {
		int n = paths.length;
		if (n == 0) {
			mCurrentScreen = 0;
			imageView.setImageDrawable(null);
			descView.setVisibility(View.GONE);
			handler.removeCallbacks(advance);
			return;
		}
		mCurrentScreen = ((index % n) + n) % n;
		imageView.setImageBitmap(bitmaps[mCurrentScreen]);
		String desc = descs != null && mCurrentScreen < descs.length ? descs[mCurrentScreen] : null;
		if (TextUtils.isEmpty(desc)) {
			descView.setVisibility(View.GONE);
		} else {
			descView.setText(desc);
			descView.setVisibility(View.VISIBLE);
		}
		send(NowViewScreenChange);
		schedule();
	}

	private void schedule() {
		handler.removeCallbacks(advance);
		if (!destroyed && paths.length > 1 && adLongTime > 0) {
			handler.postDelayed(advance, adLongTime);
		}
	}

	private void send(String action) {
		Context context = getContext();
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_POSITION, mCurrentScreen);
		context.sendBroadcast(intent);
	}

	/** Runs on the loader thread. Returns null when the image cannot be had. */
	private static Bitmap load(File dir, String path) {
		if (path == null || path.length() == 0 || "null".equals(path)) {
			return null;
		}
		boolean remote = path.contains("://");
		File file;
		if (remote) {
			file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		} else {
			file = path.startsWith("/") ? new File(path) : new File(dir, path);
		}
		if (!file.exists() && remote) {
			download(path, file);
		}
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/** Saves url into file through a temporary file, so a broken download is not cached. */
	private static void download(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (Exception e) {
			tmp.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
