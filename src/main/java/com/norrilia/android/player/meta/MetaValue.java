package com.norrilia.android.player.meta;

/**
 * One answer of a choice question: the slug stored as the answer, the label shown and the
 * button color (a Color.parseColor string such as "#4CAF50").
 */
public class MetaValue {

    private String slug;
    private String name;
    private String color;

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
