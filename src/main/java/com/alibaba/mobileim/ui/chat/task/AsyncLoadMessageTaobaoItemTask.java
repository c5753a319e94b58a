/*
 * Builds a product-card bitmap for a link in a chat message on a background thread. doInBackground
 * first tries a PNG already saved under IMConstants.rootPath, named from the link's MD5 file name
 * plus VERSION. Otherwise it maps the link to a request URL through the shared TaobaoItemUrlMatch,
 * fetches JSON, downloads the picture named by its picUrl, and draws either the item layout or,
 * for links starting with TRADEFOUCSPREFIX, the wider trade layout, saving the result to disk.
 * onPostExecute hands the bitmap to the BitmapCache and to the adapter or GetTaobaoImage callback,
 * while isPathInLoading and onPostExecute share the static inLoadPaths set to keep one task per
 * link.
 */
package com.alibaba.mobileim.ui.chat.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.TypedValue;

import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMConstants;
import com.alibaba.mobileim.utility.IMFileTools;
import com.alibaba.mobileim.utility.IMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLoadMessageTaobaoItemTask extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = AsyncLoadMessageTaobaoItemTask.class.getSimpleName();
	/**
	 * Links currently being loaded: filled by isPathInLoading and emptied per link in
	 * onPostExecute, so a link counts as busy from its first check until its task finishes.
	 */
	private static final Set<String> inLoadPaths = new HashSet<String>(8);
	/**
	 * Links with this prefix get the trade layout; the prefix is stripped before URL matching but
	 * kept in the cache key and the file name.
	 */
	public static final String TRADEFOUCSPREFIX = "trade:";
	public final static TaobaoItemUrlMatch mMatcher = new TaobaoItemUrlMatch();
	/**
	 * Receiver for the finished card when the task is built without an adapter.
	 */
	public interface GetTaobaoImage {
		public void setBitmap(Bitmap bitmap);
	}

	/**
	 * Appended to the MD5 file name of every saved card, so changing it makes lookups miss cards
	 * written under the old name and forces them to be redrawn.
	 */
	public static final String VERSION = "v0";
	private String md5Name;
	private BitmapCache mBitmapCahce;
	private GetTaobaoImage mGetImage;
	private String mUrl;
	private AsyncBaseAdapter mAdapter;
	/**
	 * Layout selectors passed to createGoodsImg: Type_Item draws the 170x120 dp card,
	 * Type_TradeFoucs the 293x76 dp card.
	 */
	private static final int Type_Item = 1;
	private static final int Type_TradeFoucs = 2;

	/**
	 * Use this constructor when a finished card only needs the list refreshed; the context
	 * argument is not kept.
	 */
	public AsyncLoadMessageTaobaoItemTask(BitmapCache bitmapCache, AsyncBaseAdapter adapter, Context context) {
		mBitmapCahce = bitmapCache;
		mAdapter = adapter;
	}

	public AsyncLoadMessageTaobaoItemTask(BitmapCache bitmapCache, GetTaobaoImage getImage, Context context) {
		mBitmapCahce = bitmapCache;
		mGetImage = getImage;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		mMatcher.init();
		if (params != null && params.length == 1) {
			mUrl = params[0];
			// This name is both the on-disk lookup key here and the name createGoodsImg writes the
			// new card to.
			md5Name = WXUtil.getMD5FileName(mUrl) + VERSION;
			// A card already rendered for this link is returned directly, skipping both network
			// calls.
			if ("mounted".equals(Environment.getExternalStorageState())) {
				Bitmap bitmap = IMFileTools.readBitmap(IMConstants.rootPath + File.separator + md5Name);
				if (bitmap != null)
					return bitmap;
			}
			String requestUrl ="";
			// For trade links only the part after the prefix is matched, so "trade:" followed by a
			// link and the bare link map to the same request URL.
			if (mUrl.startsWith(TRADEFOUCSPREFIX)){
				requestUrl = mMatcher.matchItemUrl(mUrl.substring(TRADEFOUCSPREFIX.length()));
			}else{
			     requestUrl = mMatcher.matchItemUrl(mUrl);
			}
			// A link the matcher does not turn into a request URL produces no card.
			if (TextUtils.isEmpty(requestUrl)) {
				return null;
			}
			// Nothing is rendered without external storage, because every rendered card is also
			// written under IMConstants.rootPath.
			if ("mounted".equals(Environment.getExternalStorageState())) {
				int color;
				// Cards for links that IMUtil.isSelfItemUrl accepts are drawn in white
				// (0xffffffff), all others in black (0xff000000); the item layout uses this color
				// for its text and for the picture mask.
				if(IMUtil.isSelfItemUrl(mUrl))
					color = 0xffffffff;
				else
					color = 0xff000000;
				return createGoodsImg(requestUrl, md5Name, mUrl.startsWith(TRADEFOUCSPREFIX) ? Type_TradeFoucs : Type_Item, color);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result is not cached, so a later task for the same link retries from scratch; the
		// adapter is refreshed only when there is a new card to show.
		if (result != null) {
			mBitmapCahce.save(mUrl, result);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		// Unlike the adapter path, the callback also runs for a null result, so it learns about
		// failures.
		if (mGetImage != null) {
			mGetImage.setBitmap(result);
		}
		super.onPostExecute(result);
		// Clearing the mark last lets a new task for this link start only after this one has
		// delivered its result.
		inLoadPaths.remove(mUrl);
	}

	/**
	 * Check and mark in one call: the first call for a path returns false and marks it as loading,
	 * and later calls return true until onPostExecute removes it, so callers should start a task
	 * only when this returns false.
	 */
	public static boolean isPathInLoading(String path) {
		if (inLoadPaths.contains(path)) {
			return true;
		}
		inLoadPaths.add(path);
		return false;
	}

	/**
	 * Fetches the product JSON, then its picture, and draws the card for the requested layout.
	 * Each failure after the request is sent (empty reply, unparsable JSON, no picture) commits
	 * the same UT event with true and "0", the elapsed milliseconds and the request URL, plus the
	 * exception name or picUrl, and then returns null. Success commits it with false and "1" and
	 * no arguments before drawing.
	 */
	private Bitmap createGoodsImg(String requestUrl, String saveFileName, int type, int color) {
		if(TextUtils.isEmpty(requestUrl)){
			return null;
		}
		long timeStart = SystemClock.elapsedRealtime();
		// httpRequest returns an empty string for a non-200 reply and null on an exception; both
		// count as failure here.
		String jsonRet = httpRequest(requestUrl);
		if (TextUtils.isEmpty(jsonRet)) {
			WxLog.i(TAG, "get goods info fail url:" + requestUrl);
			long timeEnd = SystemClock.elapsedRealtime();
			long timeCost = timeEnd - timeStart;
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("url", requestUrl);
			UTWrapper.commitCustomUTEvent("Page_Chat", 65112, true, "0", "0",
					String.valueOf(timeCost), arg);
			return null;
		}
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonRet);
		} catch (JSONException e) {
			long timeEnd = SystemClock.elapsedRealtime();
			long timeCost = timeEnd - timeStart;
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("url", requestUrl);
			arg.put("e", "JSONException");
			UTWrapper.commitCustomUTEvent("Page_Chat", 65112, true, "0", "0",
					String.valueOf(timeCost), arg);
			return null;
		}
		// optString yields an empty string when picUrl is missing, which downResImages turns into
		// null.
		Bitmap bitmap = downResImages(jsonObj.optString("picUrl"));
		if (bitmap == null) {
			long timeEnd = SystemClock.elapsedRealtime();
			long timeCost = timeEnd - timeStart;
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("url", requestUrl);
			arg.put("picUrl", jsonObj.optString("picUrl"));
			UTWrapper.commitCustomUTEvent("Page_Chat", 65112, true, "0", "0",
					String.valueOf(timeCost), arg);
			return null;
		}
		long timeEnd = SystemClock.elapsedRealtime();
		long timeCost = timeEnd - timeStart;
		UTWrapper.commitCustomUTEvent("Page_Chat", 65112, false, "0", "1",
				String.valueOf(timeCost), null);
		if (type == Type_TradeFoucs) {
			return createTradeFoucsBitmap(bitmap, jsonObj, saveFileName);
		} else {
			return createItemBitmap(bitmap, jsonObj, saveFileName, color);
		}
	}

	/**
	 * Downloads and decodes one picture. Returns null for an empty or malformed URL, for any
	 * exception, and when decoding runs out of memory, because bitmap is only assigned after
	 * decodeStream returns.
	 */
	private static Bitmap downResImages(String imgUrl) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		if (TextUtils.isEmpty(imgUrl)) {
			return null;
		}
		// For the two CDN host names checked here, a file name that ends in a size suffix with a
		// png or gif extension is requested as jpg instead, e.g. "x_80x80.png" becomes
		// "x_80x80.jpg" with the size part kept.
		if (imgUrl.contains("taobaocdn.com") ||  imgUrl.contains("taobaocdn.net")) {
			int pos = imgUrl.lastIndexOf("_");
			String suffix = imgUrl.substring(pos+1);
			if (pos != -1 && Pattern.compile("^\\d+x\\d+.(png|gif)$").matcher(suffix).find()) {
				imgUrl = imgUrl.substring(0, imgUrl.lastIndexOf(".")) + ".jpg";
			}
		}
		try {
			URL url = new URL(imgUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			bitmap = BitmapFactory.decodeStream(conn.getInputStream());
		} catch (MalformedURLException e) {
			WxLog.w(TAG, e);
			return null;
		} catch (OutOfMemoryError e) {
			return bitmap;
		} catch (Exception e) {
			WxLog.w(TAG, e);
			return null;
		} finally {
			// The connection is closed on every path, after decodeStream has finished reading its
			// stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Performs a GET and returns the whole body decoded as GBK, joining lines directly so the line
	 * breaks are dropped. A non-200 status yields an empty string, and an exception yields null
	 * after the connection, stream and reader are closed.
	 */
	private static String httpRequest(String request) {
		InputStream is = null;
		BufferedReader l_reader= null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(request);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			String sCurrentLine = "";
			String sTotalString = "";
			if (200 == connection.getResponseCode()) {
				is = connection.getInputStream();
				l_reader = new BufferedReader(new InputStreamReader(is, "GBK"));
				while ((sCurrentLine = l_reader.readLine()) != null) {
					sTotalString += sCurrentLine;
				}
			}
			return sTotalString;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(connection!=null)
					connection.disconnect();
			} catch (Exception e) {
			}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (l_reader != null)
				try {
					l_reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * Draws the item card on a transparent 170x120 dp canvas, e.g. 340x240 px at density 2. It
	 * holds a one- or two-line title, a 70 dp rounded picture at the left, and a column at 82 dp
	 * with the price, an optional original price and the postage. Returns null if the canvas
	 * cannot be allocated; otherwise it writes the card as PNG under IMConstants.rootPath before
	 * returning it.
	 */
	private Bitmap createItemBitmap(Bitmap bitmap, JSONObject jsonObj, String fileName, int color) {
		if(bitmap==null)
			return null;
		Bitmap result = null;
		Canvas canvas = null;
		float density = Resources.getSystem().getDisplayMetrics().density;
		int imageWidth = (int) (density * 170);
		int imageHeight = (int) (density * 120);
		//文字距离左侧的间距
		int leftwidth = (int) (density * 2);
		try {
			result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}
		canvas = new Canvas(result);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// 字体大小
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, Resources.getSystem()
				.getDisplayMetrics()));
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fm = paint.getFontMetrics();

		//宝贝名称
		String name="宝贝: "+jsonObj.optString("name");
		// breakText counts how many characters fit within the card width minus both 2 dp margins;
		// a count below the title length means the title needs a second line.
		int countTocheckLenth = paint.breakText(name, true, imageWidth - leftwidth*2, null);
		if(countTocheckLenth< name.length()){
			int yPosition = (int) (18.6 * density);
			drawItemTitle(density, imageWidth, leftwidth, canvas, paint, fm, name, countTocheckLenth, yPosition);
		}else{
			canvas.drawText(name, leftwidth, (int)(18.6 * density), paint);
		}

		
		//宝贝图片
		int top = (int) (47 * density);
		int picWidth = (int) (70 * density);
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dstDect = new Rect(leftwidth, top, leftwidth+ picWidth, top + picWidth);
		RectF rectF = new RectF(dstDect);
		// The rounded rectangle, filled in the card color, acts as a mask: with SRC_IN the picture
		// is drawn only where the rectangle has already painted, which gives the picture 7 px
		// rounded corners.
		canvas.drawRoundRect(rectF, 7, 7, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, dstDect, paint);
		// The transfer mode is cleared so that the price text drawn next is painted normally.
		paint.setXfermode(null);

		//宝贝价格
		boolean hasPricing = false;
		
		String pricingAsString = jsonObj.optString("pricingAsString");
		// A missing sale price is treated as 0.00, and a 0.00 sale price means there is no
		// discount: the regular price is then shown as the price and no struck-through row is
		// drawn.
		if(TextUtils.isEmpty(pricingAsString))
			pricingAsString = "0.00";
		
		float left = 82 * density;
		float top1 = 64 * density;
		if("0.00".equals(pricingAsString)){
			pricingAsString = jsonObj.optString("priceAsString");
		}else{
			hasPricing = true;
		}
		String des = "";
		int maxlength = 8;
		int chu = pricingAsString.indexOf(".");
		// Values longer than 8 characters lose their decimals, e.g. "123456.78" (9 characters, dot
		// at index 6) becomes "123456"; values of 8 characters or fewer are kept whole.
		if (pricingAsString.length() > maxlength && chu != -1 && chu <= pricingAsString.length())
			pricingAsString = pricingAsString.substring(0, chu);

		String tradeMark = des + "价格: ";
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, Resources.getSystem()
				.getDisplayMetrics()));
		drawContent(canvas, paint, pricingAsString, left, top1, tradeMark);

		
		paint.setColor(color);
		//原价
		if(hasPricing){
			// With a discount, the regular price goes on the second row at 86 dp, struck through,
			// and the postage moves down to 108 dp; without one, the postage takes the 86 dp row.
			String realPrice = jsonObj.optString("priceAsString");
			if(TextUtils.isEmpty(realPrice))
				realPrice = "0.00";
			float top2 = 86 * density;
			des = "";
			maxlength = 8;
			chu = realPrice.indexOf(".");
			if (realPrice.length() > maxlength && chu != -1 && chu <= realPrice.length())
				realPrice = realPrice.substring(0, chu);

			tradeMark = des + "原价: ";
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, Resources.getSystem()
					.getDisplayMetrics()));
			paint.setStrikeThruText(true);
			drawContent(canvas, paint, realPrice, left, top2, tradeMark);
			paint.setStrikeThruText(false);
		}
		
		
		//运费
		String post = jsonObj.optString("postFeeAsString");
		if(TextUtils.isEmpty(post))
			post = "0.00";
		float top3 = 108 * density;
		if(!hasPricing)
			top3 = 86 * density;
		
		des = "";
		maxlength = 8;
		chu = post.indexOf(".");
		if (post.length() > maxlength && chu != -1 && chu <= post.length())
			post = post.substring(0, chu);

		tradeMark = des + "运费: ";
		// Postage is drawn at the 13 dp size already set for the price rows.
		drawContent(canvas, paint, post, left, top3, tradeMark);
		
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		// Saved under the same name that doInBackground looks up, so the next load of this link
		// reads the card from disk.
		IMFileTools.writeBitmap(IMConstants.rootPath, fileName, result, "PNG");
		return result;

	}

	/**
	 * 画货币符号，价格等
	 */
	private void drawContent(Canvas canvas, Paint paint, String productCountValue, float left, float top,String title) {
		// The currency suffix is placed after the measured label and value widths, and only for
		// values under 8 characters: e.g. "12.50" gets it but "12345678" does not.
		drawShopContent(canvas,paint,productCountValue,title,left,top);
		if (productCountValue.length() < 8) {
			String s = "元";
			float titleWidth = paint.measureText(title);
			float titleNumberWidth1 = paint.measureText(productCountValue);
			canvas.drawText(s, left + titleWidth + titleNumberWidth1, top, paint);
		}
	}
	/**
	 * 绘制大于一行字时绘制内容
	 * @param name 宝贝名称
	 */
	private void drawItemTitle(float density, int imageWidth, int left, Canvas canvas, Paint paint, Paint.FontMetrics fm,
			String name, int countTocheckLenth, int top) {
		// The first line takes exactly the characters breakText allowed. The rest is trimmed and,
		// if it still does not fit, cut to one character fewer than fits and ended with "...". The
		// second line sits one text height (descent minus ascent) below the first.
		canvas.drawText(name.substring(0, countTocheckLenth), left, top, paint);
		name = name.substring(countTocheckLenth).trim();
		int countTocheckLenth2 = paint.breakText(name, true, imageWidth - left*2, null);
		if(countTocheckLenth2< name.length()){
			name = name.substring(0, countTocheckLenth2-1)+"...";
		}
		canvas.drawText(name, left, top + FloatMath.ceil(fm.descent - fm.ascent), paint);
	}

	/**
	 * 绘制标题及其后的内容
	 */
	private void drawShopContent(Canvas canvas, Paint paint, String productCountValue, String productCountTitle, float left, float top) {
		// The value starts where the measured label ends, so label and value read as one run in
		// the current paint.
		canvas.drawText(productCountTitle, left, top, paint);
		float productCountTitleWidth = paint.measureText(productCountTitle);
		canvas.drawText(productCountValue, left + productCountTitleWidth, top, paint);
	}

	/**
	 * Draws the trade card on a transparent 293x76 dp canvas, with the picture in a 76 dp square
	 * at the left and black 13 dp text starting at 87 dp. If allocation runs out of memory, it
	 * clears the BitmapCache and tries once more, and a second failure propagates. The card is
	 * written as PNG under IMConstants.rootPath, like the item card.
	 */
	private Bitmap createTradeFoucsBitmap(Bitmap bitmap, JSONObject jsonObj, String fileName) {
		if(bitmap==null)
			return null;
		Bitmap result = null;
		Canvas canvas = null;
		float density = Resources.getSystem().getDisplayMetrics().density;
		int imageWidth = (int) (density * 293);
		int imageHeight = (int) (density * 76);
		try {
			result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			BitmapCache.clearCache();
			result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		}
		canvas = new Canvas(result);
		canvas.drawColor(Color.TRANSPARENT);
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dstDect = new Rect(0, 0, (int) (76 * density), (int) (76 * density));
		// The whole source is scaled into the square, so a picture that is not square is
		// stretched.
		canvas.drawBitmap(bitmap, srcRect, dstDect, null);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// 字体大小
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, Resources.getSystem()
				.getDisplayMetrics()));
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fm = paint.getFontMetrics();

		float left = 87 * density;
		float top = 15 * density;

		int maxTradeMarkWidth = (int) (205 * density);
		String title = jsonObj.optString("name");
		// The title wraps within 205 dp by the same two-line ellipsis rule as drawItemTitle,
		// moving down one text height for the second line.
		int countTocheckLenth = paint.breakText(title, true, maxTradeMarkWidth, null);
		if(countTocheckLenth< title.length()){
			canvas.drawText(title.substring(0, countTocheckLenth), left, top, paint);
			top += FloatMath.ceil(fm.descent - fm.ascent);
			title = title.substring(countTocheckLenth).trim();
			int countTocheckLenth2 = paint.breakText(title, true, maxTradeMarkWidth, null);
			if(countTocheckLenth2< title.length()){
				title = title.substring(0, countTocheckLenth2-1)+"...";
			}
			canvas.drawText(title, left, top, paint);
		}else{
			canvas.drawText(title, left, (int) top, paint);
		}
		String des = "";
		// Prices here are shown as received, with no truncation and no suffix: the label is black
		// and the value, prefixed with "¥ ", is orange (ff8000).
		String price = jsonObj.optString("priceAsString");
		top = 55 * density;
		String tradeMark = des + "原价: ";
		canvas.drawText(tradeMark, left, top, paint);
		paint.setColor(Color.argb(0xff, 0xff, 0x80, 0x00));
		canvas.drawText("¥ " + price, left + paint.measureText(tradeMark), top, paint);
		// Black is restored for the postage label, and the value is then drawn in orange again.
		paint.setColor(Color.BLACK);
		String post = jsonObj.optString("postFeeAsString");
		tradeMark = des + "运费: ";
		top = 72 * density;
		canvas.drawText(tradeMark, left, top, paint);
		paint.setColor(Color.argb(0xff, 0xff, 0x80, 0x00));
		canvas.drawText("¥ " + post, left + paint.measureText(tradeMark), top, paint);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		IMFileTools.writeBitmap(IMConstants.rootPath, fileName, result, "PNG");
		return result;
	}
}
