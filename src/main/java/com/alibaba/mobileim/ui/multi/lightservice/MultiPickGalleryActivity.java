/*
 * Shows the album's pictures in a three-column grid and lets the user tick some of them, up to a
 * limit read from the intent. Taps go to toggle, which changes the selection and refreshes both
 * the grid and the confirm button's count. The picture list is read on a background task and then
 * copied into the activity's own list on the main thread. The grid's adapter reads that list and
 * the selection directly. Confirming returns a copy of the selected paths and closes the screen.
 */
package com.alibaba.mobileim.ui.multi.lightservice;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.mobileim.ui.multi.common.ImageItem;
import com.alibaba.mobileim.ui.multi.common.ImageLoaderHelper;
import com.alibaba.mobileim.ui.multi.common.PhotoChooseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to "maxCount" pictures of the album (the "max_toast" text tells when more are tapped).
 * The result holds their paths in "result_list" and "need_compress" true.
 */
public class MultiPickGalleryActivity extends Activity {

    /**
     * Used when the intent carries no "maxCount".
     */
    private static final int DEFAULT_MAX_COUNT = 6;
    private static final int COLUMNS = 3;

    /**
     * Filled only in onPostExecute, on the main thread, and read by the adapter and by the click
     * listener by position.
     */
    private final List<ImageItem> mItems = new ArrayList<ImageItem>();
    /**
     * Picture paths in the order they were ticked, each at most once; the order is kept in the
     * result.
     */
    private final ArrayList<String> mSelected = new ArrayList<String>();
    private int mMaxCount;
    private String mMaxToast;
    private Button mConfirm;
    private GalleryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaxCount = getIntent().getIntExtra("maxCount", DEFAULT_MAX_COUNT);
        // May be null or empty; then reaching the limit shows nothing.
        mMaxToast = getIntent().getStringExtra("max_toast");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        mAdapter = new GalleryAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mItems, which is the list the adapter draws from.
                toggle(mItems.get(position).getImagePath());
            }
        });
        // Height 0 with weight 1 lets the grid take all the height the button leaves.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mConfirm = new Button(this);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(mConfirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Must come after mConfirm is created; with the default limit the button starts as "OK
        // (0/6)" and disabled.
        updateConfirm();

        // init has to precede the task, because the helper reads nothing without a context.
        PhotoChooseHelper.getHelper().init(this);
        new AsyncTask<Void, Void, List<ImageItem>>() {
            @Override
            protected List<ImageItem> doInBackground(Void... params) {
                // refresh true rereads the album on every opening rather than reusing an earlier
                // read.
                PhotoChooseHelper.getHelper().getImagesBucketList(true);
                return PhotoChooseHelper.getHelper().getImageItemList();
            }

            @Override
            protected void onPostExecute(List<ImageItem> items) {
                // Replaces the whole list, so positions always match what the adapter reports.
                mItems.clear();
                mItems.addAll(items);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void toggle(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // A tick on a selected picture always untoggles it, even when the limit is reached.
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() >= mMaxCount) {
            if (!TextUtils.isEmpty(mMaxToast)) {
                Toast.makeText(this, mMaxToast, Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            mSelected.add(path);
        }
        mAdapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        // For example 2 of 6 ticked reads "OK (2/6)"; the button stays disabled while nothing is
        // ticked.
        mConfirm.setText(getString(android.R.string.ok) + " (" + mSelected.size() + "/" + mMaxCount + ")");
        mConfirm.setEnabled(!mSelected.isEmpty());
    }

    private void confirm() {
        Intent data = new Intent();
        // A copy, so the result does not share the activity's list.
        data.putStringArrayListExtra("result_list", new ArrayList<String>(mSelected));
        data.putExtra("need_compress", true);
        setResult(RESULT_OK, data);
        finish();
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already has its image at child 0 and its check box at child 1, which
            // the lines below rely on.
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(MultiPickGalleryActivity.this);
                // Cells are square thirds of the grid, such as 360 px in a 1080 px wide grid;
                // before the grid has been laid out its width is 0, and the cell only wraps its
                // content.
                int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : ViewGroup.LayoutParams.WRAP_CONTENT;
                cell.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                ImageView image = new ImageView(MultiPickGalleryActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                CheckBox check = new CheckBox(MultiPickGalleryActivity.this);
                // Neither clickable nor focusable, so a tap reaches the grid's item click and
                // toggle keeps the only record of the selection.
                check.setClickable(false);
                check.setFocusable(false);
                cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            }
            ImageItem item = mItems.get(position);
            ImageView image = (ImageView) cell.getChildAt(0);
            // Cleared first so that a recycled cell does not show the previous picture while the
            // new one loads.
            image.setImageDrawable(null);
            // The helper's shared cache and the item's orientation are passed along with the path.
            ImageLoaderHelper.getHelper(MultiPickGalleryActivity.this).loadBitmap(item.getImagePath(), image,
                    PhotoChooseHelper.getHelper().getImageCache(), item.getOrientation(), null);
            ((CheckBox) cell.getChildAt(1)).setChecked(mSelected.contains(item.getImagePath()));
            return cell;
        }
    }
}
