/*
 * Captures the foreground activity's screen as JPEG bytes, and can also write them to a file.
 * takeScreenshot checks the activity, window and decor view, and for a game activity reads its
 * SurfaceView by reflection. captureScreenWithPixelCopy then starts a PixelCopy whose callback
 * arrives on a dedicated handler thread, and draws the other registered windows onto a second
 * bitmap on the main thread. It waits on one latch for both tasks. On success the overlay is drawn
 * over the copied pixels, and the result is scaled to at most 720 pixels on the long side and
 * compressed. The two full-size bitmaps are cached between calls and share one recorded size.
 */
package com.netease.androidcrashhandler.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.androidcrashhandler.thirdparty.lifecycle.Lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 游戏截图工具类
 * 功能：
 * 1. 支持 Activity/Window/SurfaceView 的截图（PixelCopy）
 * 2. 支持浮动窗口截图（View.draw）
 * 3. 位图复用和内存优化
 * 4. PixelCopy 回调在独立线程上处理
 */
public class ScreenShotUtil {
    /**
     * Eager singleton, so the handler thread is started as soon as the class is initialized.
     */
    private static ScreenShotUtil sInstance = new ScreenShotUtil();

    /**
     * Started once in the constructor; its looper receives every PixelCopy completion callback, so
     * the callback never needs the caller's thread to be free.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    // PixelCopy callback synchronization
    private static final long CAPTURE_TIMEOUT_MS = 2000;

    // 游戏 Activity 类型
    private static final String GAME_ACTIVITY_CLASS = "com.google.androidgamesdk.GameActivity";

    /**
     * A single size is shared by both cached bitmaps; either one is reused only when the requested
     * width and height equal this pair.
     */
    private int mReusableWidth = 0;
    private int mReusableHeight = 0;
    /**
     * Null while the bitmap is lent out to a capture, so that saving it back never recycles the
     * bitmap being saved.
     */
    private Bitmap mReusableSurfaceBitmap;
    private Bitmap mReusableViewBitmap;

    /**
     * Limit for the longer side of the encoded image; smaller captures are encoded at their own
     * size.
     */
    private static final int MAX_BITMAP_DIMENSION = 720;
    private static final int JPEG_QUALITY = 80;
    /**
     * Selects which cache slot getBitmapForScreenshot and saveReusableBitmap use.
     */
    private static final int BITMAP_TYPE_SURFACE = 0;
    private static final int BITMAP_TYPE_VIEW = 1;

    public static ScreenShotUtil getInstance() {
        return sInstance;
    }

    private ScreenShotUtil() {
        mHandlerThread = new HandlerThread("appdump_Shot");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 截图到文件
     */
    public void takeScreenshot(String filePath) {
        // Every Throwable, including a RuntimeException from closing the file, is caught and
        // printed here, so this overload never throws.
        try {
            if (filePath == null || filePath.isEmpty()) {
                LogUtils.e("trace", "[ScreenShotUtil] Invalid file path");
                return;
            }

            byte[] screenshotData = takeScreenshot();
            if (screenshotData == null || screenshotData.length == 0) {
                LogUtils.e("trace", "[ScreenShotUtil] Failed to capture screenshot");
                return;
            }

            saveScreenshotToFile(screenshotData, filePath);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 截图并返回字节数组
     */
    public byte[] takeScreenshot() {
        Activity activity = Lifecycle.getInstence().getCurrentActivity();
        if (!isActivityValid(activity)) {
            LogUtils.d("trace", "[ScreenShotUtil] Activity isn't valid, not taking screenshot.");
            return null;
        }

        LogUtils.e("trace", "[ScreenShotUtil] ScreenShotUtil [takeScreenshot] activity：" + activity.getClass().getSimpleName());

        Window window = activity.getWindow();
        View decorView = null;
        if (window != null) {
            // peekDecorView returns null instead of creating a decor view when none exists yet.
            decorView = window.peekDecorView();
        }

        if (!checkViewValidity(window, decorView)) {
            return null;
        }

        View rootView = decorView.getRootView();
        // Width and height stay zero until the view has been laid out, and createBitmap rejects
        // zero sizes.
        if (rootView == null || rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
            LogUtils.d("trace", "[ScreenShotUtil] Root view is invalid, not taking screenshot.");
            return null;
        }

        // GameActivity 需要提取 SurfaceView 进行 PixelCopy
        SurfaceView surfaceView = null;
        // For a game activity the pixels come from its SurfaceView; for any other activity
        // surfaceView stays null and the whole window is copied.
        if (isGameActivity(activity)) {
            surfaceView = extractSurfaceViewFromGameActivity(activity);
        }

        return captureScreenWithPixelCopy(activity, window, rootView, surfaceView);
    }

    /**
     * 使用 PixelCopy API 截图，并叠加浮动窗口内容
     */
    private byte[] captureScreenWithPixelCopy(Activity activity,
                                               Window window,
                                               View rootView, 
                                               SurfaceView surfaceView) {
        // Prepare bitmaps
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        // Both bitmaps have the root view's size; each is either taken from its cache slot, which
        // is then emptied, or newly allocated.
        Bitmap pixelCopyBitmap = getBitmapForScreenshot(width, height, BITMAP_TYPE_SURFACE);
        Bitmap finalBitmap = getBitmapForScreenshot(width, height, BITMAP_TYPE_VIEW);

        byte[] result = null;
        ByteArrayOutputStream stream = null;
        boolean pixelCopySuccess = false;
        boolean tasksFinished = false;

        try {
            stream = new ByteArrayOutputStream();

            // Setup synchronization (2 tasks: PixelCopy + floating window drawing)
            final CountDownLatch latch = new CountDownLatch(2);
            final AtomicBoolean copySuccess = new AtomicBoolean(false);

            // Execute PixelCopy
            requestPixelCopy(window, surfaceView, pixelCopyBitmap, mHandler, latch, copySuccess);

            // Process floating windows in parallel
            processFloatingWindows(activity, finalBitmap, latch);

            // Wait for completion
            tasksFinished = latch.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // Success needs both tasks finished and a PixelCopy.SUCCESS result; a finished draw
            // with a failed copy still counts as failure.
            pixelCopySuccess = tasksFinished && copySuccess.get();

            if (pixelCopySuccess) {
                // Can still be null when compression produces zero bytes; the bitmaps are cached
                // either way.
                result = processBitmapsAndCompress(pixelCopyBitmap, finalBitmap);
                // Save bitmaps for reuse
                saveReusableBitmap(pixelCopyBitmap, BITMAP_TYPE_SURFACE);
                saveReusableBitmap(finalBitmap, BITMAP_TYPE_VIEW);
            } else {
                LogUtils.e("trace", "[ScreenShotUtil] PixelCopy failed or timed out");
            }

        } catch (Exception e) {
            LogUtils.e("trace", "[ScreenShotUtil] Screenshot capture failed: " + e.getMessage());
        } finally {
            // Keep bitmaps for reuse if screenshot failed, unless a timed-out copy or draw may
            // still write to them
            if (!pixelCopySuccess && tasksFinished) {
                saveReusableBitmap(pixelCopyBitmap, BITMAP_TYPE_SURFACE);
                saveReusableBitmap(finalBitmap, BITMAP_TYPE_VIEW);
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    LogUtils.e("trace", "[ScreenShotUtil] Failed to close ByteArrayOutputStream");
                }
            }
        }

        return result;
    }

    /**
     * 检查 Activity 是否有效
     */
    private static boolean isActivityValid(Activity activity) {
        // Finishing or destroyed activities are rejected before any window access.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 检查判断窗口状态
     */
    private boolean checkViewValidity(Window window, View decorView) {
        if (window == null) {
            LogUtils.d("trace", "[ScreenShotUtil] Activity window is null, not taking screenshot.");
            return false;
        }

        if (decorView == null) {
            LogUtils.d("trace", "[ScreenShotUtil] DecorView is null, not taking screenshot.");
            return false;
        }

        // Both INVISIBLE and GONE are rejected.
        if (decorView.getVisibility() != View.VISIBLE) {
            LogUtils.d("trace", "[ScreenShotUtil] DecorView visibility is invisible, not taking screenshot.");
            return false;
        }

        return true;
    }

    /**
     * 判断是否是 GameActivity（检查类层次结构中的类名）
     */
    private boolean isGameActivity(Activity activity) {
        LogUtils.i("trace", "Lifecycle [isGameActivity] activity="+activity);
        Class<?> clazz = activity.getClass();
        // Stops after Object, whose superclass is null.
        while (clazz != null) {
            LogUtils.i("trace", "Lifecycle [isGameActivity] clazz="+clazz.getName());
            if (GAME_ACTIVITY_CLASS.equals(clazz.getName())) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /**
     * 提取 SurfaceView（用于 PixelCopy）
     * 使用反射从 GameActivity 获取 mSurfaceView 成员变量
     */
    private SurfaceView extractSurfaceViewFromGameActivity(Activity activity) {
        try {
            Class<?> clazz = activity.getClass();
            LogUtils.d("trace", "[ScreenShotUtil] Checking for GameActivity: " + clazz.getSimpleName());

            // 向上遍历类层次结构
            while (clazz != null) {
                // Matches on the simple name, unlike isGameActivity, so the first superclass
                // called GameActivity in any package must declare mSurfaceView; otherwise the
                // error is logged and null sends the capture down the window path.
                if (clazz.getSimpleName().equals("GameActivity")) {
                    // 通过反射获取 mSurfaceView 字段
                    Field field = clazz.getDeclaredField("mSurfaceView");
                    field.setAccessible(true);
                    // A null field value also falls back to copying the window.
                    return (SurfaceView) field.get(activity);
                }
                clazz = clazz.getSuperclass();
            }
        } catch (NoSuchFieldException e) {
            LogUtils.e("trace", "[ScreenShotUtil] SurfaceView field not found: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtils.e("trace", "[ScreenShotUtil] Cannot access SurfaceView: " + e.getMessage());
        } catch (ClassCastException e) {
            LogUtils.e("trace", "[ScreenShotUtil] Field is not a SurfaceView: " + e.getMessage());
        } catch (Exception e) {
            LogUtils.e("trace", "[ScreenShotUtil] Error extracting SurfaceView: " + e.getMessage());
        }

        return null;
    }

    /**
     * 使用 PixelCopy 执行截图请求
     */
    private void requestPixelCopy(Window window,
                                   SurfaceView surfaceView,
                                   Bitmap bitmap,
                                   Handler handler,
                                   CountDownLatch latch,
                                   AtomicBoolean success) {
        PixelCopy.OnPixelCopyFinishedListener listener = new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                // The flag is set before the count-down, so the waiting thread reads the final
                // result once await returns true.
                success.set(copyResult == PixelCopy.SUCCESS);
                latch.countDown();
                LogUtils.d("trace", "[ScreenShotUtil] PixelCopy result: " +
                          (copyResult == PixelCopy.SUCCESS ? "SUCCESS" : "FAILURE"));
            }
        };

        if (surfaceView != null) {
            // 使用 SurfaceView（GameActivity 游戏截图）
            LogUtils.d("trace", "[ScreenShotUtil] Using SurfaceView for PixelCopy");
            PixelCopy.request(surfaceView, bitmap, listener, handler);
        } else {
            // 使用 Window（普通 Activity 截图）
            LogUtils.d("trace", "[ScreenShotUtil] Using Window for PixelCopy");
            PixelCopy.request(window, bitmap, listener, handler);
        }
    }

    /**
     * 处理浮动窗口（在主线程上使用 View.draw() 截取）
     */
    private void processFloatingWindows(Activity activity, Bitmap targetBitmap, CountDownLatch latch) {
        List<View> floatViews = getFloatWindowViewByToken(activity);
        // The list is never null. With no floating windows the second count is released here, so
        // the wait depends only on PixelCopy.
        if (floatViews.isEmpty()) {
            // No floating windows, directly countdown the second latch
            latch.countDown();
            return;
        }

        LogUtils.d("trace", "[ScreenShotUtil] Processing " + floatViews.size() + " floating windows");

        // 在主线程上使用 Canvas 绘制浮动窗口
        Runnable drawTask = new Runnable() {
            @Override
            public void run() {
                // Draws into finalBitmap, which is new or erased and so fully transparent; pixels
                // no window covers stay transparent and do not hide the copied image when merged.
                Canvas canvas = new Canvas(targetBitmap);
                for (View view : floatViews) {
                    try {
                        // A failure on one view is logged and the remaining views are still drawn.
                        drawViewToCanvas(view, canvas);
                    } catch (Exception e) {
                        LogUtils.e("trace", "[ScreenShotUtil] Error drawing floating view: " + e.getMessage());
                    }
                }
                // Countdown after drawing all floating windows
                latch.countDown();
            }
        };

        if (CUtil.isMainThread()) {
            drawTask.run();
        } else {
            CUtil.runOnMainThread(drawTask);
        }
    }

    /**
     * 将 View 绘制到 Canvas 上
     */
    private void drawViewToCanvas(View view, Canvas canvas) {
        // Bitmap.createBitmap throws for a zero width or height, so such views are skipped.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            LogUtils.d("trace", "[ScreenShotUtil] Skip drawing zero-sized view");
            return;
        }

        int viewPos[] = new int[2];
        // Screen coordinates are used directly as offsets into the output bitmap; a view at screen
        // (100, 200) is drawn with its top-left corner at pixel (100, 200).
        view.getLocationOnScreen(viewPos);

        // A temporary bitmap is made for each view and recycled in the finally block, even when
        // draw throws.
        Bitmap tmpBmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            Canvas viewCanvas = new Canvas(tmpBmp);
            view.draw(viewCanvas);
            canvas.drawBitmap(tmpBmp, viewPos[0], viewPos[1], null);
        } finally {
            recycleBitmapSafely(tmpBmp);
        }
    }

    /**
     * 处理 Bitmap 并压缩为 JPEG
     */
    private byte[] processBitmapsAndCompress(Bitmap mainBitmap, Bitmap finalBitmap) {
        // Merge floating window bitmap onto main bitmap
        Canvas canvas = new Canvas(mainBitmap);
        // The overlay is composited over the copied pixels, so its transparent areas let the copy
        // show through.
        canvas.drawBitmap(finalBitmap, 0, 0, null);

        // Scale bitmap if needed
        Bitmap outputBitmap = scaleBitmap(mainBitmap, MAX_BITMAP_DIMENSION);

        // Compress to byte array
        byte[] result = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // JPEG has no alpha channel, so any transparent pixels left in mainBitmap are encoded
            // without transparency.
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            
            // Recycle scaled bitmap if it's a copy
            if (outputBitmap != mainBitmap) {
                recycleBitmapSafely(outputBitmap);
            }

            if (stream.size() > 0) {
                result = stream.toByteArray();
            } else {
                LogUtils.d("trace", "[ScreenShotUtil] Screenshot is 0 bytes");
            }
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                LogUtils.e("trace", "[ScreenShotUtil] Failed to close ByteArrayOutputStream");
            }
        }

        return result;
    }

    /**
     * 从 bitmap type 获取或创建可复用的 bitmap
     */
    private Bitmap getBitmapForScreenshot(int width, int height, int type) {
        Bitmap cachedBitmap;
        String bitmapTypeName;

        // Select the appropriate cached bitmap based on type
        if (type == BITMAP_TYPE_SURFACE) {
            cachedBitmap = mReusableSurfaceBitmap;
            bitmapTypeName = "Surface";
        } else {
            cachedBitmap = mReusableViewBitmap;
            bitmapTypeName = "View";
        }

        // Check if cached bitmap can be reused
        if (cachedBitmap != null &&
            !cachedBitmap.isRecycled() &&
            mReusableWidth == width &&
            mReusableHeight == height) {
            LogUtils.d("trace", "[ScreenShotUtil] Reusing " + bitmapTypeName + " bitmap: " + width + "x" + height);

            // Clear and take ownership
            cachedBitmap.eraseColor(0);
            if (type == BITMAP_TYPE_SURFACE) {
                mReusableSurfaceBitmap = null;
            } else {
                mReusableViewBitmap = null;
            }
            return cachedBitmap;
        }

        // Create new bitmap
        LogUtils.d("trace", "[ScreenShotUtil] Creating new " + bitmapTypeName + " bitmap: " + width + "x" + height);
        // ARGB_8888 uses 4 bytes per pixel; at 1080x2400 that is 10,368,000 bytes for each of the
        // two bitmaps.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 保存 bitmap 以供稍后复用
     */
    private void saveReusableBitmap(Bitmap bitmap, int type) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        if (type == BITMAP_TYPE_SURFACE) {
            // Recycle old cached bitmap to prevent memory leak
            recycleBitmapSafely(mReusableSurfaceBitmap);
            mReusableSurfaceBitmap = bitmap;
            LogUtils.d("trace", "[ScreenShotUtil] Saved Surface bitmap for reuse: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } else {
            // Recycle old cached bitmap to prevent memory leak
            recycleBitmapSafely(mReusableViewBitmap);
            mReusableViewBitmap = bitmap;
            LogUtils.d("trace", "[ScreenShotUtil] Saved View bitmap for reuse: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        // Saving at a new size makes the other slot's older bitmap fail the size check; it is then
        // replaced and recycled on the next save.
        mReusableWidth = bitmap.getWidth();
        mReusableHeight = bitmap.getHeight();
    }

    /**
     * 安全回收 bitmap
     */
    private void recycleBitmapSafely(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 按最大尺寸缩放 bitmap，同时保持宽高比
     */
    private Bitmap scaleBitmap(Bitmap original, int maxDimension) {
        int width = original.getWidth();
        int height = original.getHeight();

        // Example: for 1080x2400 the ratio is 0.45, so the else branch gives height 720 and width
        // (int)(720*0.45)=324. For 2400x1080 the result is 720x324, and a 1000x1000 bitmap takes
        // the else branch and becomes 720x720.
        if (width <= maxDimension && height <= maxDimension) {
            return original;
        }

        float aspectRatio = (float) width / height;
        int scaledWidth, scaledHeight;

        if (aspectRatio > 1) {
            scaledWidth = maxDimension;
            scaledHeight = (int) (maxDimension / aspectRatio);
        } else {
            scaledHeight = maxDimension;
            scaledWidth = (int) (maxDimension * aspectRatio);
        }

        // The filter flag turns on bilinear filtering for smoother downscaling.
        return Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
    }

    /**
     * 将截图字节保存到文件
     */
    private void saveScreenshotToFile(byte[] data, String filePath) {
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            // Creates or truncates the file; a missing parent directory raises
            // FileNotFoundException, which is logged below.
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            LogUtils.i("trace", "[ScreenShotUtil] Screenshot saved to " + filePath);
        } catch (Exception e) {
            LogUtils.e("trace", "[ScreenShotUtil] Failed to write screenshot to file: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Wrapped as unchecked; the public takeScreenshot(String) catches it.
                    throw new RuntimeException(e);
                }
            }
        }
    }
    /**
     * Returns the other windows taken from UnitraceWindow whose layout token is null, equals the
     * activity decor's window token, or equals the token in the activity window's own layout
     * params. The views and params lists are read with the same index, so the code relies on them
     * lining up.
     */
    public static List<View> getFloatWindowViewByToken(Activity context) {
        final View curView = context.getWindow().getDecorView();
        IBinder curViewToken = curView.getWindowToken();
        // 与当前窗口 token 相同、与其父 token 相同或 token 为空的窗口会被捕获
        List<View> result = new ArrayList<>();

        // The views list is copied before use, but the params list is read directly.
        List<View> decors = new ArrayList<>(UnitraceWindow.getViews());
        int index = decors.indexOf(curView);

        // Empty when the activity's decor view is not among the registered views.
        if (index < 0) {
            return result;
        }

        List<WindowManager.LayoutParams> allParams = UnitraceWindow.getParams();
        IBinder contextToken = allParams.get(index).token;


        for (int i = 0; i < allParams.size(); i++) {
            IBinder curParent = allParams.get(i).token;
            // Tokens are compared by reference, not with equals.
            if (curParent != null && curParent != curViewToken && curParent != contextToken) {
                continue;
            }
            final View view = decors.get(i);

            // The activity's own window is skipped; it is already captured by PixelCopy.
            if (i != index) {
                LogUtils.i("trace", "Lifecycle [getFloatWindowViewByToken] index:" + view.toString() + " name:" + view.getClass().getName());
                result.add(view);
            }

        }
        return result;
    }
}
