/*
 * Shows a grid of image thumbnails for multi-select, starting with up to 100 of the most recently
 * modified JPEG or PNG images found through MediaStore. The "相册" button opens PhotoAlbumActivity
 * for a result: code 100 with a folderPath switches the grid to that folder's images, and code 200
 * switches back to the recent images. The activity and its adapter share one photos list, so every
 * reload clears and refills that list rather than replacing it. The selections made here plus the
 * "count" extra from the caller are capped at 5, and "确定" returns the chosen file paths as the
 * "data" extra with RESULT_OK.
 */
package com.wellelia.yyc_patient.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.model.PhotoWallModel;
import com.wellelia.yyc_patient.util.FileHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片预览界面
 */
public class PhotoWallActivity extends BaseActivity implements View.OnClickListener {

    private final String CHECKED = "checked";        //选择标志
    private final String UNCHECKED = "unChecked";
    private PhotoWallAdapter adapter;        //照片墙gridview 适配器
    private GridView mPhotoWall;           //照片墙gridview
    private TextView titleText;
    /**
     * initView replaces this empty list with the query result and hands that instance to the
     * adapter; from then on, changes must be made in place.
     */
    private ArrayList<PhotoWallModel> photos = new ArrayList<>();
    private String currentFolder = null;         //记录当前所在文件夹路径
    /**
     * Counts the selections in the list currently shown; updateView resets it to 0 because the
     * reloaded models all start unselected.
     */
    private int count = 0;                    //选择图片数量
    private int alreadyCount = 0;                     //记录上一个页面传来的已经选中的照片数量
    /**
     * True while recent images are shown and false while a folder is shown; onActivityResult uses
     * it to skip pointless reloads.
     */
    private boolean isLatest = true;                //标记当前是否是源界面
    /**
     * Filled only when "确定" is tapped, right before the activity finishes, so it is built once.
     */
    private ArrayList<String> paths = new ArrayList<>(); //储存选中图片路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_wall);
        setTitleView();
        initView();
        getImageCount();
    }

    @Override
    public void setTitleView() {
        findViewById(R.id.iv_title_left).setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("最近照片");
        Button button;
        button = (Button) findViewById(R.id.btn_title_right);
        button.setVisibility(View.VISIBLE);
        button.setText("确定");
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.btn_title_left);
        button.setVisibility(View.VISIBLE);
        button.setText("相册");
        button.setOnClickListener(this);
    }

    private void initView() {
        mPhotoWall = (GridView) findViewById(R.id.photo_wall_grid);  /** GridView控件  */
        // This same list object goes to the adapter on the next line, which is what lets
        // updateView refresh the grid by editing it.
        photos = getLatestImagePaths(100);
        adapter = new PhotoWallAdapter(PhotoWallActivity.this, photos);
        mPhotoWall.setAdapter(adapter);   /**   载入数据行配器  */

        mPhotoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { //图片墙点击行为
                // Selecting is allowed while the total is under 5, and deselecting is always
                // allowed; with alreadyCount 2 and count 3, the total is 5, so a tap only works on
                // an item that is already chosen, to clear it.
                if ((alreadyCount + count) < 5 || photos.get(position).isBooIsChoose()) {
                    /** 修改选中状态 */
                    boolean isChoose = photos.get(position).isBooIsChoose();
                    if (isChoose) {
                        photos.get(position).setBooIsChoose(false);
                        count--;
                    } else {
                        photos.get(position).setBooIsChoose(true);
                        count++;
                    }
                    adapter.notifyDataSetChanged();
                } else {       /**选取照片数量超限  */
                    toastInfo("一次最多上传5张图片哦");
                }
            }
        });
    }

    /**
     * Only the list currently shown is scanned; selections made in an earlier folder were cleared
     * when the view was reloaded.
     */
    private void getSelectPhotoPaths() {     /**将选中的照片的路径保存到list中 */
        for (PhotoWallModel photoWallInfo : photos) {
            if (photoWallInfo.isBooIsChoose()) {
                paths.add(photoWallInfo.getStrPhotoPath());
            }
        }
    }

    private void bringDataReturn() {    /**选中结束后返回原来的界面  */
        Intent intent = new Intent();
        intent.putStringArrayListExtra("data", paths);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    private void getImageCount() {
        Intent intent = getIntent();
        // Defaults to 0 when the caller sends no "count" extra, which allows up to 5 new
        // selections.
        alreadyCount = intent.getIntExtra("count", 0);
    }

    private void backAction() {    /**  点击相册，跳转到相册选择界面**/
        Intent intent = new Intent(PhotoWallActivity.this, PhotoAlbumActivity.class);
        // Request code 0 is not checked in onActivityResult, which acts only on resultCode and the
        // "code" extra.
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        /** 捕获后退键  */
        if (keyCode == KeyEvent.KEYCODE_BACK) {  /** 关闭照片墙界面.*/
            // Finishing without setResult gives the caller RESULT_CANCELED and no paths.
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 响应文件夹汇总界面返回结果
     *
     * @param code       100：返回文件夹结果/200：返回最近照片
     * @param folderPath 选中文件夹的路径，可能为null（空）
     */
    private void updateView(int code, String folderPath) {
        // For "/mnt/sdcard/DCIM/Camera", the last separator comes before "Camera", so "Camera"
        // becomes the title.
        if (code == 100) { /** 100：返回文件夹结果  */
            /** 取得选中文件夹名称(folderPath格式：/mnt/sdcardX/DIR1/DIR2)  */
            int lastSeparator = folderPath.lastIndexOf(File.separator);
            String folderName = folderPath.substring(lastSeparator + 1);
            /** 设置标题显示为当前文件夹名称  */
            titleText.setText(folderName);
            // clear plus addAll keeps the adapter's list reference valid; assigning a new list
            // here would leave the grid showing stale data.
            photos.clear();
            photos.addAll(getAllImagePathsByFolder(folderPath));

        } else if (code == 200) { /**200：返回最近照片  */
            /** 设置标题显示为最近照片  */
            titleText.setText(R.string.latest_image);
            photos.clear();
            photos.addAll(getLatestImagePaths(100));
        }
        // The reloaded models are all unselected, so the count must return to 0, or the limit of 5
        // would wrongly count hidden selections.
        count = 0;
        adapter.notifyDataSetChanged();
        if (photos.size() > 0) {
            mPhotoWall.smoothScrollToPosition(0); /**  切换到顶部  */
        }
    }

    private ArrayList<PhotoWallModel> getAllImagePathsByFolder(String folderPath) {
        /** 获取指定文件夹下的所有图片路径  */
        ArrayList<PhotoWallModel> photos = new ArrayList<>();
        File folder = new File(folderPath);

        // list() returns null when the path is not a readable directory; that case and an empty
        // folder both produce an empty list.
        String[] allFileNames = folder.list();
        if (allFileNames != null && allFileNames.length != 0) {
            /** 从后至前遍历图片路径  */
            for (int i = allFileNames.length - 1; i >= 0; i--) {
                if (FileHandler.isImage(allFileNames[i])) { /** 符合类型的文件  */
                    // The model stores the full path (folder, separator, file name), which the
                    // adapter later loads as a file URI.
                    PhotoWallModel photo = new PhotoWallModel(folderPath + File.separator
                            + allFileNames[i], false);
                    photos.add(photo);
                }
            }
        } /** 目标文件夹内不存在文件时返回空列表  */
        return photos;
    }

    private ArrayList<PhotoWallModel> getLatestImagePaths(int maxCount) {
        /** 获取最新的图片的地址集合 */
        ArrayList<PhotoWallModel> photos = new ArrayList<>();

        /**影像储存位置的URI*/
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        /**查询条件*/
        String key_MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;/**查询图片参数*/
        String key_DATA = MediaStore.Images.ImageColumns.DATA;

        // The query asks only for the DATA column, so column 0 below is the file path; rows match
        // any of the three MIME types and are sorted by DATE_MODIFIED ascending.
        ContentResolver mContentResolver = this.getContentResolver();

        /**只查询jpeg和png的图片*/
        Cursor cursor = mContentResolver.query(mImageUri, new String[]{key_DATA},
                key_MIME_TYPE + "=? or "+ key_MIME_TYPE + "=? or "
                        + key_MIME_TYPE + "=?",new String[]{"image/jpg", "image/jpeg", "image/png"},
                /** 按修改时间升序排列，从最后一条开始读取即为最新照片 */
                MediaStore.Images.Media.DATE_MODIFIED
        );

        if (cursor != null) {
            // Reading from the last row backwards gives the newest images first and stops at
            // maxCount; with 250 rows and maxCount 100, rows 249 down to 150 are read, and an
            // empty cursor gives an empty list.
            if (cursor.moveToLast()) {
                do {
                    String path = cursor.getString(0);
                    PhotoWallModel photo = new PhotoWallModel(path, false);
                    photos.add(photo);
                } while (photos.size() < maxCount && cursor.moveToPrevious());
            }
            cursor.close();
        }
        return photos;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 获取文件夹汇总界面返回结果  */
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {  /**如果照片选择文件夹界面正常返回.*/
            overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_from_left);
            // A missing "code" extra yields -1, which matches neither branch, so nothing changes.
            int code = data.getIntExtra("code", -1);/**  获取返回类型  */

            if (code == 100) {
                String folderPath = data.getStringExtra("folderPath");
                // A reload happens when leaving the recent view or when picking a different
                // folder; picking the same folder again keeps the current grid and its selections.
                if ((isLatest) || (folderPath != null && !folderPath.equals(currentFolder))) {
                    /** 第一次点击列表或点击的文件夹与之前不同，重新展示图片 */
                    currentFolder = folderPath;
                    updateView(100, currentFolder);
                    isLatest = false;
                }
            } else if (code == 200) {
                // Returning to the recent images reloads only when a folder is currently shown.
                if (!isLatest) {
                    /** 从文件夹切换回最近照片，重新展示图片  */
                    updateView(200, null);
                    isLatest = true;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                backAction();
                break;

            case R.id.btn_title_right: /**  点击确定  */
                getSelectPhotoPaths();
                bringDataReturn();
                break;
        }
    }

    /**
     * Holds the same list instance as the activity, so notifyDataSetChanged after any edit there
     * redraws the grid.
     */
    class PhotoWallAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<PhotoWallModel> photos = null;

        public PhotoWallAdapter(Context context, ArrayList<PhotoWallModel> photos) {
            this.context = context;
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return this.photos.size();
        }

        @Override
        public Object getItem(int position) {
            return this.photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable across reloads.
            return position;
        }

        /*
           为每个 item 赋合适的view
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views keep their ViewHolder in the tag, so child lookups happen only once
            // per inflated view.
            if (convertView == null) { /** 新建view和ViewHolder
                 准备初始化convertView ，然后绑定其各个子控件
             */
                convertView = LayoutInflater.from(this.context).inflate(R.layout.photo_wall_item,null);/** 初始化view  */

                holder = new ViewHolder();

                holder.photoImage = (ImageView) convertView
                        .findViewById(R.id.photo_wall_item_photo);

                holder.chooseImage = (ImageView) convertView
                        .findViewById(R.id.photo_wall_item_cb);

                convertView.setTag(holder);
            } else {
                /** 复用已有的ViewHolder  */
                holder = (ViewHolder) convertView.getTag();
            }
            // The content description records which path is already loaded into a recycled
            // ImageView, so the image is requested again only when the path changes; it must be
            // non-null here, so the item layout's ImageView is expected to start with one.
            if (!holder.photoImage.getContentDescription()
                    .equals(this.photos.get(position).getStrPhotoPath())) {
                /**赋值item的值*/
                String photoPath = ImageDownloader.Scheme.FILE.wrap(this.photos
                        .get(position).getStrPhotoPath());
                ImageLoader.getInstance().displayImage(photoPath, holder.photoImage,
                        ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
                holder.photoImage.setContentDescription(this.photos.get(position)
                        .getStrPhotoPath());
            }
            // The checkbox is set in both branches because a recycled view may still show the
            // previous item's checked state.
            if (this.photos.get(position).isBooIsChoose()) {/** 判断该item是否被选中 */
                /**设置该item的 checkbox为选中状态  */
                holder.chooseImage
                        .setImageResource(R.drawable.checkbox_checked);
            } else { /** 设置该item的 checkbox为未选中状态  */
                holder.chooseImage
                        .setImageResource(R.drawable.checkbox_normal);
            }
            return convertView;
        }

        /**
         * 用于记录子控件引用，缓存每个子控件实例中都存储着每个子控件的样式引用，可在Viewholder中进行缓存处理，
         * 之后在Adapter中设置，这样可以减少内存消耗和findViewById的时间，如果需要加点击事件在这里处理看起来更精简
         */
        private class ViewHolder {
            ImageView photoImage;   //照片墙图片
            ImageView chooseImage;  //照片墙选中标志
        }
    }
}
