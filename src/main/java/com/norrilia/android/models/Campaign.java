package com.norrilia.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A wizard card: a title, the page it opens and its images.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Campaign {

    private String title;
    private String url;
    private String image;
    private String imageLarge;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    /**
     * The large image, or the default image when there is no large one.
     */
    public String getImageLargeOrDefault() {
        return (imageLarge == null || imageLarge.length() == 0) ? image : imageLarge;
    }
}
