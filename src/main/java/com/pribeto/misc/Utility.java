/*
 * Collects stateless helpers that screens call directly: dp and screen sizes, list measurement,
 * server date formatting, bitmap drawing and encoding, the keyboard and crop intents, a daily
 * reminder alarm and the network-picture dialog. Card and event lookups combine APIHandler's
 * active ids with DatabaseHelper, and Twitter access is built from tokens kept in shared
 * preferences. Every server date is parsed with one pattern in Locale.US. A date that fails to
 * parse falls back to the input text or to the current time instead of throwing.
 */
package com.pribeto.misc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribeto.DisplayNotification;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.NewCard;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Static helpers shared by the screens: base URLs, sizes, dates, bitmaps, dialogs and the daily reminder.
 */
public class Utility {
	public static final String FEATHR_API_URL = "https://api.eventapp.example/v1/";
	public static final String HOLMES_API_URL = "https://holmes.eventapp.example/";
	public static final int PAGE_SIZE = 50;

	/**
	 * Every server date is parsed with this 24-hour pattern.
	 */
	private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";

	public static int getPixels(Context context, int dp) {
		// Rounds to the nearest pixel: 12 dp at density 1.5 gives 18.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	// Height of all rows and dividers, for a list inside a ScrollView; called before layout.
	public static int getListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Rows may be up to the screen width and any height, so wrapped text is counted at its
		// full height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(getScreenWidth(list.getContext()), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row gets a new view with no recycled one, so the adapter inflates every row
			// once more just to measure it.
			View row = adapter.getView(i, null, list);
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		// Counts one divider between each pair of rows. Three 40 px rows with 2 px dividers give
		// 120 + 4 = 124. An empty adapter gives 0, because max keeps the divider count from going
		// negative.
		return height + list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
	}

	public static DisplayImageOptions getImageLoaderOptions() {
		return LoadImageCache.imageCacheOptions;
	}

	public static NewCard getMyCard(Context context) {
		return DatabaseHelper.getHelper(context).getCard(APIHandler.getActiveCardId());
	}

	public static Event getActiveEvent(Context context) {
		return DatabaseHelper.getHelper(context).getEvent(APIHandler.getActiveEvent());
	}

	// Null when no Twitter login is stored.
	public static Twitter getTwitterUser(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
		// Both default to empty, so a missing token or secret counts as no stored login.
		String token = prefs.getString("twitter_cred_token", "");
		String token_secret = prefs.getString("twitter_cred_token_secret", "");
		if (token.equals("") || token_secret.equals(""))
			return null;
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(context.getString(R.string.consumer_key));
		cb.setOAuthConsumerSecret(context.getString(R.string.consumer_secret));
		cb.setOAuthAccessToken(token);
		cb.setOAuthAccessTokenSecret(token_secret);
		return new TwitterFactory(cb.build()).getInstance();
	}

	// Server text to another format; text that does not parse is returned as it is.
	private static String reformat(String dateTime, String format) {
		try {
			// Parses with the server pattern and then formats. For example, a time of 14:05:00
			// becomes "2:05 PM" under h:mm a, and text in any other shape comes back unchanged.
			return new SimpleDateFormat(format, Locale.US).format(new SimpleDateFormat(SERVER_DATE, Locale.US).parse(dateTime));
		} catch (Exception e) {
			return dateTime;
		}
	}

	public static String getTimeFromDateString(String dateTime) {
		return reformat(dateTime, "h:mm a");
	}

	public static String getTinyDateFromDateString(String dateTime) {
		return reformat(dateTime, "MMM d");
	}

	// Epoch millis of the server time; now when it does not parse, so the caller shows no age.
	public static long getMillisFromDateString(String dateTime) {
		try {
			// No time zone is set, so the time is read in the device's default zone.
			return new SimpleDateFormat(SERVER_DATE, Locale.US).parse(dateTime).getTime();
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

	public static Bitmap getScheduleTrackBubble(Context context, int argbColor) {
		// The bitmap is a 12 dp square, and the circle's radius is half of it, so the circle
		// touches every edge.
		int size = getPixels(context, 12);
		Bitmap bubble = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(argbColor);
		new Canvas(bubble).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return bubble;
	}

	public static Bitmap getRoundedCorners(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The corner radius is an eighth of the shorter side: a 200×120 bitmap gets 15 px corners.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// SRC_IN keeps the photo's pixels only where the rounded rectangle was drawn, which leaves
		// the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	// Shows the card's save button once a field changes.
	public static TextWatcher getTextWatcher(final Activity activity) {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Looked up on every change, so the watcher works on any screen whose layout has
				// btn_save and does nothing elsewhere. Nothing here hides the button again.
				View save = activity.findViewById(R.id.btn_save);
				if (save != null)
					save.setVisibility(View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// The cropped bitmap comes back in the result's "data" extra.
	public static void doCrop(Activity activity, Uri image, int outputX, int outputY, int aspectX, int aspectY, int requestCode) {
		// outputX and outputY set the result size and aspectX and aspectY its ratio; return-data
		// asks for the bitmap in the result rather than a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(image, "image/*");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	// Daily at 18:00; the PendingIntent equals the one DisplayNotification.cancelNotification cancels.
	public static void turn_on_notifications(Context context) {
		// The same request code and intent give an equal PendingIntent, so a repeated call
		// replaces the alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, DisplayNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, 18);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// From 18:00 onward the first alarm moves to the next day: called at 19:30, it first fires
		// at 18:00 the next day.
		if (next.getTimeInMillis() <= System.currentTimeMillis())
			next.add(Calendar.DAY_OF_MONTH, 1);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device, and the alarm repeats every INTERVAL_DAY after that first
		// time.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	}

	public static void showTwitterPictureDialog(Activity activity, NewCard myCard, String picUrl, String imgString) {
		showPictureDialog(activity, R.string.twitter_picture_dialog_text, imgString);
	}

	public static void showLinkedinPictureDialog(Activity activity, NewCard myCard, String picUrl, String imgString) {
		showPictureDialog(activity, R.string.linkedin_picture_dialog_text, imgString);
	}

	// On yes the network's picture becomes the card's photo, as a crop result does.
	private static void showPictureDialog(final Activity activity, int textId, String imgString) {
		// imgString holds Base64 image bytes; if they don't decode to a bitmap, no dialog is
		// shown.
		byte[] bytes = Base64.decode(imgString, Base64.DEFAULT);
		final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null)
			return;
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_twitter_login);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.setTitle(activity.getString(R.string.picture_dialog_title));
		((TextView) dialog.findViewById(R.id.dialog_text)).setText(activity.getString(textId));
		Button btn_yes = (Button) dialog.findViewById(R.id.dialog_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upload, the on-screen photo and the fromUpload flag change only on yes. The
				// photo view is updated only if the current screen has edit_card_picture.
				APIHandler.uploadPhoto(bitmap, activity.getApplicationContext());
				ImageView photo = (ImageView) activity.findViewById(R.id.edit_card_picture);
				if (photo != null)
					photo.setImageBitmap(getRoundedCorners(bitmap));
				activity.getSharedPreferences(activity.getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit()
						.putBoolean("fromUpload", true).commit();
				dialog.dismiss();
			}
		});
		Button btn_no = (Button) dialog.findViewById(R.id.dialog_no);
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
