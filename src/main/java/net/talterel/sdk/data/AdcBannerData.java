/*
 * Plain mutable holder for one banner ad as handed to a banner listener, with its link, image
 * bytes, display HTML and flags. It has no checks, so every reference field is null and both flags
 * are false until set.
 */
package net.talterel.sdk.data;

/**
 * バナー広告情報.
 */
public final class AdcBannerData {

    /** リンクURL. */
    private String linkUrl;

    /** バナー画像バイナリ. */
    private byte[] imageByteArray;

    /** 記事ID. */
    private String articleId;

    /** タイプタグ. */
    private String typeTag;

    /** JavaScript広告か否か. */
    private boolean isJS;

    /** GIF画像か否か. */
    private boolean isAnimatedGIF;

    /** タイトル. */
    private String title;

    /** 説明文. */
    private String description;

    /** 詳細. */
    private String detail;

    /** 表示用HTML. */
    private String html;

    /** JavaScript広告のベースURL. */
    private String baseURL;

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(final String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes show up here.
     */
    public byte[] getImageByteArray() {
        return imageByteArray;
    }

    /**
     * Keeps the caller's array as is; later changes to that array change this banner.
     */
    public void setImageByteArray(final byte[] imageByteArray) {
        this.imageByteArray = imageByteArray;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(final String articleId) {
        this.articleId = articleId;
    }

    /**
     * Carries the type tag given to the banner that loaded this data.
     */
    public String getTypeTag() {
        return typeTag;
    }

    public void setTypeTag(final String typeTag) {
        this.typeTag = typeTag;
    }

    /**
     * True for script ads, whose HTML is built around their tag instead of an image.
     */
    public boolean isJS() {
        return isJS;
    }

    public void setJS(final boolean isJS) {
        this.isJS = isJS;
    }

    public boolean isAnimatedGIF() {
        return isAnimatedGIF;
    }

    public void setAnimatedGIF(final boolean isAnimatedGIF) {
        this.isAnimatedGIF = isAnimatedGIF;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }

    /**
     * Ready-made page for a WebView: an image banner embeds its image as a base64 data URI inside
     * a link, and a script ad embeds its tag.
     */
    public String getHtml() {
        return html;
    }

    public void setHtml(final String html) {
        this.html = html;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(final String baseURL) {
        this.baseURL = baseURL;
    }
}
