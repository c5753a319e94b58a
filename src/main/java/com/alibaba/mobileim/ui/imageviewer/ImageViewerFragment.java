/*
 * Loads a picture from a file path or a content Uri, shows it full screen, and prepares the files
 * and sizes a caller needs to send it as an image message. onCreateView reads the action from the
 * arguments and starts one of two AsyncTasks. Their background step writes an original-size file
 * and a compressed one (for an animated GIF, two copies of the raw bytes), caches the compressed
 * bitmap, and stores paths, sizes and type in fields through createImageMessage. onPostExecute
 * then shows the bitmap with zoom or plays the GIF frames. The confirm button packs those fields
 * into an Intent for the host activity, and some of this is guarded by a lock on the fragment,
 * which is shared between the worker and the UI thread.
 */
package com.alibaba.mobileim.ui.imageviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.alibaba.android.volley.Cache;
import com.alibaba.android.volley.toolbox.DiskBasedCache;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.fundamental.graphic.GifDecoder;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.alibaba.mobileim.fundamental.widget.GifView;
import com.alibaba.mobileim.ui.common.BaseFragment;
import com.alibaba.mobileim.ui.common.FragmentListener;
import com.alibaba.mobileim.utility.IMConstants;
import com.alibaba.mobileim.utility.IMFileTools;
import com.alibaba.mobileim.utility.IMImageUtils;
import com.alibaba.mobileim.utility.IMThumbnailUtils;
import com.alibaba.mobileim.utility.NotificationUtils;
import com.alibaba.mobileim.utility.ResourceLoader;
import com.alibaba.mobileim.utility.WxImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Hosted by an activity that implements FragmentListener; without that, results from the buttons
 * and the back key are dropped.
 */
public class ImageViewerFragment extends BaseFragment {
    
    private static final String TAG = ImageView.class.getSimpleName(); 
    
    /**
     * Values of the ACTION argument: a photo path is read as a String from EXTRA_DATA, an album
     * pick as a Uri.
     */
    public static final String ACTION_SHOW_PHOTO = "action_show_photo";
    public static final String ACTION_SHOW_ALBUM = "action_show_album";
    public static final String ACTION = "action";
    /**
     * Argument key for the code that is echoed back unchanged in every onFragmentResult call.
     */
    public static final String RequestCode = "requestCode";
    /**
     * Holds a Uri for ACTION_SHOW_ALBUM but a String path for ACTION_SHOW_PHOTO.
     */
    public static final String EXTRA_DATA = "data"; 
    /**
     * Keys of the result Intent that the confirm button fills from the fields set by
     * createImageMessage.
     */
    public static final String EXTRA_IMAGE_COMP = "image_comp";
    public static final String EXTRA_IMAGE_COMP_REC = "image_comp_rec"; 
    public static final String EXTRA_IMAGE_ORI = "image_ori"; 
    public static final String EXTRA_IMAGE_ORI_REC = "image_ori_rect";
    public static final String EXTRA_IMAGE_TYPE = "image_type";
    public static final String EXTRA_IMAGE_SIZE = "image_size";
    
    /**
     * The activity captured in onCreate; background tasks use it for the content resolver,
     * resources and toasts.
     */
    private Context mContext;
    /**
     * Screen-sized bitmap that is shown; written on a worker thread and read in onPostExecute and
     * onDestroy.
     */
    private Bitmap origin;
    private ZoomControls zoomControls;
    private ImageView imageView; 
    private View imageLayout;
    private View movieLayout;
    private GifView gifView;
    /**
     * Decoded GIF frames that gifView plays; their bitmaps are recycled in onDestroy or on a
     * decode OutOfMemoryError.
     */
    private List<GifFrame> gifFrames;
    /**
     * Bounds for the display thumbnail; the height leaves out 32 dp, so a 1920 px screen at
     * density 3 gives 1920 - 96 = 1824.
     */
    private int widthpixels = 0;
    private int heightpixels = 0;
    private ProgressDialog dialog;
    /**
     * Handler on a thread started in onCreate; onDestroy quits its looper.
     */
    private Handler asynHandler;
    /**
     * These six fields make up the pending result; each stays null or 0 until a load succeeds.
     */
    private String oriImageUrl;
    private String compImageUrl;
    private Rect oriImageSize;
    private Rect compImageSize;
    private String imageType;
    private int fileSize;
    private ImageMsgPacker mImageService;
    /**
     * True when the scaled copy is a separate bitmap from origin; onDestroy recycles origin only
     * then.
     */
    private boolean needRecycle;
    private int mRequestCode;
    private boolean mIsTribe;
    private String cvsId;
    
    /**
     * Starts with an empty Bundle so that getArguments is not null; the caller puts ACTION,
     * EXTRA_DATA and requestCode into it before commit.
     */
    public static ImageViewerFragment newInstance() {
        ImageViewerFragment f = new ImageViewerFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        widthpixels = getResources().getDisplayMetrics().widthPixels;
        heightpixels = (int) (getResources().getDisplayMetrics().heightPixels - 
                32 * getResources().getDisplayMetrics().density);
        // Dedicated background thread whose looper onDestroy shuts down.
        HandlerThread thread = new HandlerThread("asyn");
        thread.start();
        asynHandler = new Handler(thread.getLooper());
        // Used by showGif to work out the preview size for the compressed copy.
        mImageService = new ImageMsgPacker(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The layout is found by resource name, not through R, so it must exist under that name in
        // the host app.
        int resId = ResourceLoader.getIdByName(getActivity(), "layout", "aliwx_imageviewer");
        View v = inflater.inflate(resId, container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String action = arguments.getString(ACTION);
            // Defaults to 0 when no request code was supplied.
            mRequestCode = arguments.getInt(RequestCode);
            if (ACTION_SHOW_ALBUM.equals(action)){
                // Views are bound before the task starts, since onPostExecute touches imageView,
                // movieLayout and gifView.
                initSurround(ACTION_SHOW_ALBUM, "", v);
                Uri uri = arguments.getParcelable(EXTRA_DATA);
                if (uri != null){
                    showAlbum(uri);
                }
            } else if (ACTION_SHOW_PHOTO.equals(action)) {
                initSurround(ACTION_SHOW_PHOTO, "", v);
                String imagePath = arguments.getString(EXTRA_DATA);
                if (!TextUtils.isEmpty(imagePath)) {
                    showPhoto(imagePath); 
                }
            }
        }
        return v;
    }
    
    /**
     * Records the result for the confirm button; fileSize is the byte length of the original file,
     * cast to int, and keeps its old value when that file does not exist.
     */
    private void createImageMessage(String conversationId, String origin, int oriWidth, int oriHeight, String compressed, int width, int height, String mimeType){
        oriImageUrl = origin;
        oriImageSize = new Rect();
        oriImageSize.set(0, 0, oriWidth, oriHeight);
        compImageUrl = compressed;
        compImageSize = new Rect();
        compImageSize.set(0, 0, width, height);
        imageType = mimeType;
        File file = new File(origin);
        if(file != null && file.exists()) {
            fileSize = (int) file.length();
        }
    }
    
    /**
     * Reads the orientation and builds bitmaps off the UI thread; its Boolean parameters are
     * ignored.
     */
    private class AsyncShowPhotoTask extends AsyncTask<Boolean, Void, Void>{
        
        private String imagePath;
        
        private AsyncShowPhotoTask(String path) {
            imagePath = path;
        }
        
        @Override
        protected Void doInBackground(Boolean... params) {
            // Orientation is read from the path with a null Uri, whereas the album path passes a
            // null path and the Uri.
            int ori = IMImageUtils.getOrientation(imagePath, mContext, null);
            showPhotoSyn(imagePath, ori);
            return null;
        }
        
        protected void onPostExecute(Void result) {
            // The user may have left the screen while the picture loaded.
            if (getActivity() == null) {
                return;
            }
            // When loading failed, the view stays empty and only the progress dialog is dismissed.
            if (origin != null) {
                imageView.setImageBitmap(origin);  
                imageView.invalidate();
                initImageView();
            } 
            cancelProgress();
            super.onPostExecute(result);
        }
    }
    
    /**
     * Runs on the worker thread. It makes a rotated thumbnail bounded by the screen under a random
     * name, then a cropped and scaled JPEG at quality 60 under a name ending in _comp, caches
     * that, and records both.
     */
    private void showPhotoSyn(String imagePath, int orientation) {
        String originPath = IMConstants.rootPath + File.separator + UUID.randomUUID().toString();
        if(mIsTribe)
            originPath+="_tribe";
        origin = IMThumbnailUtils.compressFileAndRotateToBitmapThumb(imagePath, widthpixels, heightpixels, orientation, originPath);
        if(origin != null){
            int oriWidth = origin.getWidth();
            int oriHeight = origin.getHeight();
            String compressedPath = IMConstants.rootPath+File.separator+UUID.randomUUID().toString()+"_comp";
            if(mIsTribe)
                compressedPath+="_tribe";
            // The four ints returned here are passed unchanged as the crop and scale arguments.
            int[] resizedDimension = IMThumbnailUtils.getResizedDimension(origin.getWidth(), origin.getHeight());
            Bitmap scalebBitmap = IMThumbnailUtils.getCropAndScaledBitmap(origin, resizedDimension[0], 
                    resizedDimension[1], resizedDimension[2], resizedDimension[3], false);
            // Identity comparison: the helper may hand back origin itself when no scaling is
            // needed, and that bitmap must not be recycled.
            if(scalebBitmap == origin)
                needRecycle = false;
            else
                needRecycle = true;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(compressedPath);
                if(out != null)
                    scalebBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out); 
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally{
                if(out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
            }
            // Keyed by the full compressed path, which is also the value later sent as
            // EXTRA_IMAGE_COMP.
            addCache(compressedPath, scalebBitmap);
            createImageMessage(cvsId, originPath, oriWidth, oriHeight, compressedPath, scalebBitmap.getWidth(), scalebBitmap.getHeight(), "jpg");
        }
        // The source file at imagePath is deleted whether or not the thumbnail was made.
        File file = new File(imagePath);
        if(file.exists()){
            file.delete();
        }
    }
    
    /**
     * Puts the bitmap into the image cache rooted at IMConstants.rootPath, keyed by its file path.
     */
    private void addCache(String compressedPath, Bitmap scalebBitmap){
        WxImageCache wxImageCache = WxImageCache.findOrCreateCache(mContext, IMConstants.rootPath);
        wxImageCache.putBitmap(compressedPath, scalebBitmap);
    }
    
    /**
     * Reads the picked Uri fully into memory and sniffs its type. A GIF within the size limits is
     * kept animated; any other picture is turned into a thumbnail and a compressed JPEG.
     */
    private class AsyncShowAlbumTask extends AsyncTask<Uri, Void, Void>{
        @Override
        protected Void doInBackground(Uri... params) {
            Uri uri = params[0];
            // Base name for the original file; in the GIF path the compressed copy reuses it with
            // _comp added.
            String originName = UUID.randomUUID().toString();
            if(mIsTribe)
                originName+="_tribe";
            InputStream in = null;
            byte [] data = null; 
            String type = "";
            try {
                in = mContext.getContentResolver().openInputStream(uri);
                // The whole stream is read, since available() may tell only of the bytes at hand. An
                // OutOfMemoryError is caught here, which leaves data null and type empty, so the
                // picture goes down the non-GIF path.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                data = bytes.toByteArray();
                // The type comes from the bytes themselves, not from the Uri or its MIME type.
                type = IMThumbnailUtils.getType(data);
            } catch (FileNotFoundException e) {
                WxLog.w(TAG,e);
                e.printStackTrace();
            } catch (IOException e) {
                WxLog.w(TAG,e);
                e.printStackTrace();
            } catch(OutOfMemoryError e){
                WxLog.w(TAG,e);
                e.printStackTrace();
            } finally{
                if(in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            // Worked example, assuming limits of 1 MB off Wi-Fi and 3 MB on Wi-Fi: a 0.5 MB GIF
            // animates anywhere, a 2 MB one only on Wi-Fi, and a 4 MB one is always flattened to
            // its first frame.
            if("GIF".equals(type)){
                // 区分不同网络发送的大小
              if (data != null) {
                if (data.length > mContext.getResources().getInteger(ResourceLoader.getIdByName(mContext,
                      "integer", "aliwx_max_gif_not_wifi_size"))) {
                  if (!YWChannel.getInstance().getNetWorkState().isWifiNetWork() || data.length > mContext.getResources().getInteger(
                          ResourceLoader.getIdByName(mContext, "integer",
                              "aliwx_max_gif_in_wifi_size"))) {
                    getFisrtFrame(data);
                    return null;
                  }
                }
                
                // Decodes every frame into memory at once, so large GIFs can run out of memory
                // here.
                GifDecoder decoder = new GifDecoder();
                try {
                  decoder.read(new ByteArrayInputStream(data));
                } catch (OutOfMemoryError e) { // 大图gif解析会导致崩溃
                  WxLog.e(TAG, e.getMessage(), e);
                  
                  // Frees whatever frames were decoded before the error, then falls back to a
                  // static first frame.
                  gifFrames = decoder.getFrames();
                  if (null != gifFrames) {
                    for (GifFrame frame : gifFrames) {
                      if (null != frame && null != frame.getImage()) {
                        frame.getImage().recycle();
                      }
                    }
                    gifFrames.clear();
                  }
                  
                  getFisrtFrame(data);
                  return null;
                }
                gifFrames = decoder.getFrames();
                    // The same raw bytes are saved as both original and compressed files, so the
                    // GIF is sent unchanged.
                    WXFileTools.writeFile(IMConstants.rootPath, originName, data);
                    String compressedName = originName + "_comp"; 
                    WXFileTools.writeFile(IMConstants.rootPath, compressedName, data);
                    // Stays at -1 when no frame or frame bitmap was decoded.
                    int width = -1;
                    int height = -1;
                    if (null != gifFrames && gifFrames.size() > 0){
                        Bitmap bitmap = gifFrames.get(0).getImage();
                        if (null != bitmap) {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                        }
                    }
                    // Disk cache entry that never expires, holding the raw GIF bytes under the
                    // full compressed path.
                    Cache.Entry entry = new Cache.Entry();
                    entry.ttl = Long.MAX_VALUE;
                    entry.softTtl = Long.MAX_VALUE;
                    entry.data = data;
                    DiskBasedCache.getInstance().put(IMConstants.rootPath + File.separator + compressedName , entry);
                    // Both sizes are the same because both files hold the same bytes.
                    createImageMessage(cvsId, IMConstants.rootPath + File.separator + originName, width, height, IMConstants.rootPath + File.separator + compressedName, width, height, "gif");
              } else {
                  NotificationUtils.showToast(ResourceLoader.getIdByName(mContext, "string", "aliwx_no_support_photo"), mContext);
              }
            } else {
                // Orientation here comes from the content Uri, since no file path is known.
                int orientation = IMImageUtils.getOrientation(null, mContext, uri);
                origin = IMThumbnailUtils.getImageThumbnailFromAlbum(mContext, uri, widthpixels, heightpixels, originName, orientation);
                if(origin != null){
                    // Takes the same lock as the confirm and back buttons, so a click cannot read
                    // the result fields while they are half written.
                    synchronized (ImageViewerFragment.this) {
                        int[] resizedDimension = IMThumbnailUtils.getResizedDimension(origin.getWidth(), origin.getHeight());
                        String compressedName = UUID.randomUUID().toString() + "_comp";
                        if(mIsTribe)
                            compressedName+="_tribe";
                        resizedDimension = IMThumbnailUtils.getResizedDimension(origin.getWidth(), origin.getHeight());
                        int oriWidth = origin.getWidth();
                        int oriHeight = origin.getHeight();
                        Bitmap scalebBitmap = IMThumbnailUtils.getCropAndScaledBitmap(origin, resizedDimension[0],
                                resizedDimension[1], resizedDimension[2], resizedDimension[3], false);
                        if(scalebBitmap == origin) {
                            needRecycle = false;
                        } else {
                            needRecycle = true;
                        }
                        String compressedPath = IMConstants.rootPath+File.separator+compressedName;
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(compressedPath);
                            if(out != null)
                                scalebBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally{
                            if(out != null)
                                try {
                                    out.close();
                                } catch (IOException e) {
                                }
                        }
                        addCache(compressedPath, scalebBitmap);
                        createImageMessage(cvsId, IMConstants.rootPath + File.separator + originName, oriWidth, oriHeight, compressedPath, scalebBitmap.getWidth(), scalebBitmap.getHeight(), "jpg");
                    }
                } else {
                    NotificationUtils.showToast(ResourceLoader.getIdByName(mContext, "string", "aliwx_no_support_photo"), mContext);
                }
            }
            return null;
        }
        
        /**
         * Used when the GIF is too big or fails to decode: the first frame is written as a PNG to
         * a temporary file, which showGif then treats like a still picture and deletes.
         */
        private void getFisrtFrame(byte[] data) {
            Bitmap bitmap = IMFileTools.decodeBitmap(data);
            if (bitmap != null) {
                FileOutputStream fos = null;
                File imageRoot = new File(IMConstants.rootPath);
                // Creates the root folder, since the FileOutputStream below fails if its parent
                // folder does not exist.
                if (!imageRoot.exists())
                    imageRoot.mkdirs();
                String saveFilePath = IMConstants.rootPath + File.separator
                                + UUID.randomUUID().toString();
                if(mIsTribe)
                    saveFilePath+="_tribe";
                File savefile = new File(saveFilePath);
                if (!savefile.exists()) {
                    try {
                        savefile.createNewFile();
                    } catch (IOException e) {
                        WxLog.w(TAG,e);
                        e.printStackTrace();
                    }
                }
                try {
                    fos = new FileOutputStream(savefile);
                } catch (FileNotFoundException e) {
                    WxLog.w(TAG,e);
                    e.printStackTrace();
                }
                // The decoded bitmap is recycled only after a successful compress; showGif rereads
                // the file and does not use it.
                if (fos != null && bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos)) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bitmap.recycle();
                    bitmap = null;
                }
                // Called even when the PNG could not be written; showGif then works from whatever
                // is at that path.
                showGif(savefile);
            } else {
                NotificationUtils.showToast(ResourceLoader.getIdByName(mContext, "string", "aliwx_no_support_photo"), mContext);
            }
        }
        
        /**
         * A non-null origin means a still picture, including a GIF flattened by getFisrtFrame;
         * otherwise the decoded frames are played.
         */
        protected void onPostExecute(Void result) {
            // The user may have left the screen while the picture loaded.
            if (getActivity() == null) {
                return;
            }
            if (origin != null) {
                movieLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE); 
                imageView.setImageBitmap(origin);
                imageView.invalidate();
                initImageView(); 
            } else {
                movieLayout.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
                gifView.setFrames(gifFrames);
                gifView.startPlay();
            } 
            cancelProgress();
            super.onPostExecute(result);
        }
    }
    
    /**
     * Builds a screen-sized origin and a compressed copy sized by the packer's preview rectangle
     * from the temporary file, caches the copy, records the pair as jpg and deletes the file. A
     * bitmap that fails to decode leaves its sizes at 0.
     */
    private void showGif(File file) {
        String originName = UUID.randomUUID().toString();
        if(mIsTribe)
            originName+="_tribe";
        origin = IMThumbnailUtils.getImageThumbnail(file, widthpixels, heightpixels, originName, false);
        // The lock matches the one in the button handlers, so the result fields are not read while
        // they are changing.
        synchronized (this) {
            Rect rect = mImageService.getPreImageSize(mImageService.getOriImageSize());
            String compressedName = UUID.randomUUID().toString() + "_comp";
            if(mIsTribe)
                compressedName+="_tribe";
            Bitmap compressed = IMThumbnailUtils.getImageThumbnail(file, rect.width(), rect.height(), compressedName, false);
            int width = 0;
            int height = 0;
            if (compressed != null) {
                width = compressed.getWidth();
                height = compressed.getHeight();
            }
            int oriWidth = 0;
            int oriHeight = 0;
            if(origin != null){
                oriWidth = origin.getWidth();
                oriHeight = origin.getHeight();
            }
            addCache(IMConstants.rootPath+ File.separator+compressedName, compressed);
            createImageMessage(cvsId, IMConstants.rootPath + File.separator + originName, oriWidth, oriHeight, IMConstants.rootPath + File.separator + compressedName, width, height, "jpg");
            file.delete();
        }
    }

    /**
     * Binds the image, movie and zoom views by resource name and wires the back and confirm
     * buttons; its type and toast arguments do not affect anything here.
     */
    private void initSurround(String type, String toast, View v) {
        imageLayout = v.findViewById(ResourceLoader.getIdByName(mContext, "id", "imageLayout"));
        imageView = (ImageView) v.findViewById(ResourceLoader.getIdByName(mContext, "id", "image")); 
        movieLayout = v.findViewById(ResourceLoader.getIdByName(mContext, "id", "movieLayout"));
        gifView = (GifView) v.findViewById(ResourceLoader.getIdByName(mContext, "id", "movieView"));  
        initZoomControl(v);
        Button left = (Button) v.findViewById(ResourceLoader.getIdByName(mContext, "id", "back")); 
        left.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                synchronized (ImageViewerFragment.this) {
                    FragmentActivity fragmentActivity = getActivity();
                    // An activity that is not a FragmentListener receives no result, and the
                    // fragment stays in place.
                    if(fragmentActivity instanceof FragmentListener) {
                      FragmentListener imageViewerListener=(FragmentListener) fragmentActivity ;
                        // Back hands over a null Intent, so the caller gets no picture data even
                        // though the code is RESULT_OK.
                        imageViewerListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                        imageViewerListener.removeImageFragment();
                    }
                } 
            }
        });
        Button right = (Button) v.findViewById(ResourceLoader.getIdByName(mContext, "id", "confirm")); 
        right.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                synchronized (ImageViewerFragment.this) {
                    // If confirmed before loading finishes, the extras carry null paths and a size
                    // of 0.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_IMAGE_COMP, compImageUrl);
                    intent.putExtra(EXTRA_IMAGE_COMP_REC, compImageSize);
                    intent.putExtra(EXTRA_IMAGE_ORI, oriImageUrl);
                    intent.putExtra(EXTRA_IMAGE_ORI_REC, oriImageSize);
                    intent.putExtra(EXTRA_IMAGE_TYPE, imageType);
                    intent.putExtra(EXTRA_IMAGE_SIZE, fileSize);
                    FragmentActivity fragmentActivity = getActivity();
                    if(fragmentActivity instanceof FragmentListener) {
                      FragmentListener imageViewerListener=(FragmentListener) fragmentActivity;
                        imageViewerListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, intent);
                        imageViewerListener.removeImageFragment();
                    }
                }  
            }
        });
    }
    
    /**
     * Zoom buttons start hidden; ScaleImageHelper receives them and decides when they appear.
     */
    private void initZoomControl(View v){
        zoomControls = (ZoomControls)v.findViewById(ResourceLoader.getIdByName(mContext, "id", "zoom"));
        zoomControls.setIsZoomInEnabled(true);
        zoomControls.setIsZoomOutEnabled(true);
        zoomControls.hide();
    }
    
    /**
     * Zoom bounds use the screen height less the density times the aliwx_imageview_button_height
     * dimension, unlike the fixed 32 dp margin used in onCreate.
     */
    private void initImageView(){
        if(origin != null){
            ScaleImageHelper helper = new ScaleImageHelper(mContext, imageView, 
                    zoomControls, origin.getWidth(), origin.getHeight(), getResources().getDisplayMetrics().widthPixels,
                (int) (getResources().getDisplayMetrics().heightPixels - getResources().
                    getDisplayMetrics().density * getResources().getDimension(
                        ResourceLoader.getIdByName(mContext,"dimen","aliwx_imageview_button_height"))));
            helper.initScale();
        } 
    }
    
    /**
     * A null Uri does nothing and shows no progress dialog.
     */
    private void showAlbum(Uri uri){
        if(uri != null){
            launchLoadProgress();
            new AsyncShowAlbumTask().execute(new Uri[]{uri});
        }
    }
    
    private void showPhoto(String path) {
        launchLoadProgress();
        new AsyncShowPhotoTask(path).execute(new Boolean[]{});
    }
    
    /**
     * origin is recycled only when needRecycle is set; all GIF frame bitmaps are recycled, and any
     * dialog that is still showing is dismissed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(origin != null){
            if(needRecycle)
                origin.recycle();
            origin = null;
        }
        if (asynHandler != null) {
            asynHandler.getLooper().quit();
            asynHandler = null;
        }
        if (gifFrames != null) {
            for (GifFrame frame : gifFrames) {
                if (null != frame && null != frame.getImage()){
                    frame.getImage().recycle();
                }
                frame = null;
            }
            gifFrames.clear();
        }
        if (dialog != null)
            dialog.dismiss();
    }
    
    /**
     * Both launch methods reuse an existing dialog, so whichever one creates it first fixes its
     * style, horizontal or indeterminate.
     */
    public void launchProgress() {
        if(dialog == null){
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getResources().getString(ResourceLoader.getIdByName(mContext, "string", "aliwx_loading")));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
            dialog.setCancelable(true);
            dialog.setProgress(0);
            dialog.setCanceledOnTouchOutside(false);
        }
        // Nothing is shown while the activity is finishing or when the dialog is already visible.
        if (!getActivity().isFinishing() && !dialog.isShowing())
            dialog.show();
    }
    
    public void launchLoadProgress() {
        if(dialog == null){
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getResources().getString(ResourceLoader.getIdByName(mContext, "string", "aliwx_loading")));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
        }
        if (!getActivity().isFinishing() && !dialog.isShowing())
            dialog.show();
    }
    
    /**
     * Clears the dialog so that the next launch builds a new one; while the activity is finishing,
     * the dialog is left for onDestroy to dismiss.
     */
    public void cancelProgress() {
        if (!getActivity().isFinishing() && dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }
    
    @Override
    public void onShow() {
    }
    
    /**
     * Reports a null result like the back button, but removes itself with its own transaction; it
     * returns true even when no listener is present.
     */
    @Override
    public boolean onBackPressed() {
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity instanceof FragmentListener) {
            FragmentListener imageViewerListener=(FragmentListener) fragmentActivity;
            imageViewerListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(ImageViewerFragment.this);
            fragmentTransaction.commit();
        }
        return true;
    }
}
