/*
 * Holds one folder row for the folder picker: its path, thumbnail image path, display name, image
 * count and whether the row is selected. Every getter and setter returns or stores its value as
 * given.
 */
package com.jalvirix.ui.gallery.bean;

/**
 *指定当前目录，代表一个文件夹
 * 
 */
public class AlbumDir {
		/**
	     * 当前目录的路径
	     */
	    private String path;
	    /**
	     * 第一张图片的路径
	     */
	    private String thumbPath;
	    /**
	     * 文件夹的名称
	     */
	    private String name;
	    /**
	     * 选中状态
	     */
	    private boolean selected;
	    /**
	     * 图片数量
	     */
	    private int count;

		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getThumbPath() {
			return thumbPath;
		}
		public void setThumbPath(String thumbPath) {
			this.thumbPath = thumbPath;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		/**
		 * For a folder, GalleryActivity sets this to its matching file count; for the latest-photo
		 * entry, to the number of paths listed for the current folder.
		 */
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	    
}
