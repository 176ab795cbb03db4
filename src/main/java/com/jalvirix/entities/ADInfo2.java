/*
 * Maps one row of the ADInfo2 table through xUtils column annotations. Each row is a titled
 * catalog item with a picture, author, source and description, read, agree, collection and share
 * counters, and the user's agree and collect flags. An instance is either empty, from the
 * no-argument constructor with its field defaults, or filled by the sixteen-argument constructor.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "ADInfo2")
public class ADInfo2 extends BaseEntity {
    @Column(column = "uid")
    public String uid = "";//所属用户
    @Column(column = "pkCatalog")
    public String pkCatalog = "";//栏目ID
    @Column(column = "bsTitle")
    public String bsTitle = "";//标题
    @Column(column = "bsSubTitle")
    public String bsSubTitle = "";//副标题
    @Column(column = "bsPicUrl")
    public String bsPicUrl = "";//图片链接地址
    @Column(column = "bsAuthor")
    public String bsAuthor = "";//作者
    @Column(column = "bsSource")
    public String bsSource = "";//文章来源
    @Column(column = "bsDescription")
    public String bsDescription = "";//描述
    /**
     * Every counter and the order number are text, so sorting or arithmetic on them needs parsing
     * first; compared as text, "10" sorts before "9".
     */
    @Column(column = "bsOrderNo")
    public String bsOrderNo = "";//排序编号
    @Column(column = "bsFileName")
    public String bsFileName = "";//文件名
    @Column(column = "bsCountOfAgree")
    public String bsCountOfAgree = "";//赞同数量
    @Column(column = "bsCountOfCollection")
    public String bsCountOfCollection = "";//收藏数量
    @Column(column = "bsCountOfShare")
    public String bsCountOfShare = "";//分享数量
    @Column(column = "bsCountOfRead")
    public String bsCountOfRead = "";//阅读数量
    @Column(column = "type")
    public String type = "";   //文章类型
    /**
     * Unlike the fields above, the two flags start as null rather than an empty string, so an
     * instance from the no-argument constructor holds null here.
     */
    @Column(column = "bsIsAgreed")
    public String bsIsAgreed;//是否赞同
    @Column(column = "bsIsCollected")
    public String bsIsCollected;//是否收藏

    public ADInfo2() {
        super();
    }

    /**
     * Copies every column except type, which keeps its empty-string default; a null argument
     * replaces the empty-string default with null.
     */
    public ADInfo2(String uid,String pkCatalog,String bsTitle,String bsSubTitle,String bsPicUrl,String bsAuthor,String bsSource,
                   String bsDescription,String bsOrderNo,String bsFileName,String bsCountOfAgree,
                   String bsCountOfCollection,String bsCountOfShare,String bsCountOfRead,String bsIsAgreed,String bsIsCollected) {
        super();
        this.uid = uid;
        this.pkCatalog= pkCatalog;
        this.bsTitle = bsTitle;
        this.bsSubTitle = bsSubTitle;
        this.bsPicUrl = bsPicUrl;
        this.bsAuthor = bsAuthor;
        this.bsSource = bsSource;
        this.bsDescription = bsDescription;
        this.bsOrderNo = bsOrderNo;
        this.bsFileName = bsFileName;
        this.bsCountOfAgree = bsCountOfAgree;
        this.bsCountOfCollection = bsCountOfCollection;
        this.bsCountOfShare = bsCountOfShare;
        this.bsCountOfRead = bsCountOfRead;
        this.bsIsAgreed = bsIsAgreed;
        this.bsIsCollected = bsIsCollected;

    }
}
