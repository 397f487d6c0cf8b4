/*
 * Lists the device's JPEG and PNG images grouped by folder, for another screen to choose from.
 * onCreate builds the whole list once from the media store through getAlbums, then shows it with
 * AlbumListAdapter. Row 0 is always the recent-photos entry and the folder rows follow. A tap
 * returns RESULT_OK with the codes described above and closes the screen, so the caller reads its
 * choice in onActivityResult.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.model.PhotoAlbumLVItemModel;
import com.wellelia.yyc_patient.util.ImageOperator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 相册选择界面：第一行为最近照片，其余为含图片的文件夹。
 * 返回 code=200（最近照片）或 code=100 与 folderPath（选中的文件夹）
 */
public class PhotoAlbumActivity extends BaseActivity {

    /**
     * Caps only the count shown on the recent-photos row; no images are loaded here.
     */
    private final int LATEST_COUNT = 100;      //最近照片最多张数，与照片墙一致
    /**
     * Reassigned in onCreate before the adapter is set, so the adapter and click listener always
     * read the filled list.
     */
    private ArrayList<PhotoAlbumLVItemModel> listAlbums = new ArrayList<PhotoAlbumLVItemModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album);
        setTitleView();
        listAlbums = getAlbums();
        ListView lvAlbums = (ListView) findViewById(R.id.lv_photo_album);
        lvAlbums.setAdapter(new AlbumListAdapter());
        lvAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Row 0 is the recent-photos entry that getAlbums always adds first, so folder
                // rows start at index 1 and index into the same list.
                if (position == 0) {
                    intent.putExtra("code", 200);
                } else {
                    intent.putExtra("code", 100);
                    intent.putExtra("folderPath", listAlbums.get(position).getStrPathName());
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("相册");
    }

    /**
     * 从媒体库读取jpeg和png图片，按文件夹归类，新的在前
     */
    private ArrayList<PhotoAlbumLVItemModel> getAlbums() {
        ArrayList<PhotoAlbumLVItemModel> albums = new ArrayList<PhotoAlbumLVItemModel>();
        LinkedHashMap<String, PhotoAlbumLVItemModel> mapFolders = new LinkedHashMap<String, PhotoAlbumLVItemModel>();
        String key_MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
        // The query asks only for the file path column, so cursor.getString(0) below is that path,
        // and rows come sorted by modification time, oldest first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA},
                key_MIME_TYPE + "=? or " + key_MIME_TYPE + "=? or " + key_MIME_TYPE + "=?",
                new String[]{"image/jpg", "image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED);
        int intTotal = 0;
        String strLatestPath = null;
        if (cursor != null) {
            // Walking from the last row backwards visits the newest image first, so strLatestPath
            // ends up as the most recent image.
            if (cursor.moveToLast()) {
                do {
                    String strPath = cursor.getString(0);
                    if (strLatestPath == null) {
                        strLatestPath = strPath;
                    }
                    intTotal++;
                    // Images are grouped by parent directory, so "/sdcard/DCIM/Camera/a.jpg" goes
                    // to "/sdcard/DCIM/Camera".
                    String strFolder = new File(strPath).getParent();
                    PhotoAlbumLVItemModel album = mapFolders.get(strFolder);
                    if (album == null) {
                        // A folder's cover is the first path seen for it, which is its newest
                        // image, and a LinkedHashMap keeps folders in the order of their newest
                        // image.
                        mapFolders.put(strFolder, new PhotoAlbumLVItemModel(strFolder, 1, strPath));
                    } else {
                        album.setIntFileCount(album.getIntFileCount() + 1);
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        // Added even when no image was found: the row then has count 0 and a null cover, which
        // getView shows with the placeholder.
        albums.add(new PhotoAlbumLVItemModel(getString(R.string.latest_image),
                Math.min(intTotal, LATEST_COUNT), strLatestPath));
        albums.addAll(mapFolders.values());
        return albums;
    }

    /**
     * Inner class that reads the activity's listAlbums directly, so it reflects the list assigned
     * in onCreate.
     */
    class AlbumListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            return listAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when the list has no row to recycle, and keeps the child views in a
            // tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(R.layout.photo_album_item, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_album_image);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_album_name);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_album_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PhotoAlbumLVItemModel album = listAlbums.get(position);
            // 文件夹只显示最后一级名称
            String strName = album.getStrPathName();
            // "/sdcard/DCIM/Camera" shows as "Camera"; the recent-photos label has no separator,
            // so lastIndexOf gives -1 and the whole label is shown.
            holder.tvName.setText(strName.substring(strName.lastIndexOf(File.separator) + 1));
            holder.tvCount.setText(album.getIntFileCount() + "张");
            if (album.getStrFirstImagePath() != null) {
                // The local path is wrapped in the loader's file scheme because displayImage
                // expects a URI, not a bare path.
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(album.getStrFirstImagePath()),
                        holder.ivImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
            } else {
                holder.ivImage.setImageResource(R.drawable.loading_thumb_rect);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView ivImage;
            TextView tvName;
            TextView tvCount;
        }
    }
}
