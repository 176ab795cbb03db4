/*
 * Maps a DownloadFile row holding a url, a thread number and a length count, with a constructor
 * that fills all three.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "DownloadFile")
public class DownloadFile extends BaseEntity {
    @Column(column = "url")
    public String url;
    @Column(column = "threadId")
    public int threadId;
    /**
     * Stored as an int, so a length above 2,147,483,647 cannot be held here.
     */
    @Column(column = "downloadLength")
    public int downloadLength;

    public DownloadFile() {
    }

    public DownloadFile(String url, int threadId, int downloadLength) {
        this.url = url;
        this.threadId = threadId;
        this.downloadLength = downloadLength;
    }
}
