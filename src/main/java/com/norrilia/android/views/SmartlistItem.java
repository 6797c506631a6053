/*
 * Holds the data for one list row, where type holds one of the twelve TYPE_ codes and the other
 * public fields carry what that row kind needs. Each constructor fills a subset of fields, and the
 * rest keep Java defaults of 0 or null.
 */
package com.norrilia.android.views;

public class SmartlistItem
{
    /**
     * Row kind codes kept in type, numbered 1 to 12 with no gaps.
     */
    public static final int TYPE_SMARTLIST=1;
    public static final int TYPE_DASHBOARD_HINT=2;
    public static final int TYPE_TASK=3;
    public static final int TYPE_ATTACHMENT=4;
    public static final int TYPE_NOTES=5;
    public static final int TYPE_CHECKLIST=6;
    public static final int TYPE_NAV_MENU_FOOTER=7;
    public static final int TYPE_NAV_MENU_HEADER=8;
    public static final int TYPE_HOME=9;
    public static final int TYPE_LOGIN_EXPIRED=10;
    public static final int TYPE_TEMPLATES=11;
    public static final int TYPE_RUN=12;

    public String title;
    public int counter;
    public int id;
    public int icon;
    /**
     * Set only by the six-argument constructor; every other constructor leaves it 0.
     */
    public int closeId;
    public int type;
    /**
     * Set only by the constructor taking type, title and itemId; every other constructor leaves it
     * 0.
     */
    public long itemId;

    public SmartlistItem(int type, int id, int icon, String title, int counter, int closeId)
    {
        this.type=type;
        this.id=id;
        this.icon=icon;
        this.title=title;
        this.counter=counter;
        this.closeId=closeId;
    }

    public SmartlistItem(int type, int id, int icon, String title, int counter)
    {
        this.type=type;
        this.id=id;
        this.icon=icon;
        this.title=title;
        this.counter=counter;
    }

    public SmartlistItem(int type, String title, long itemId)
    {
        this.type=type;
        this.title=title;
        this.itemId=itemId;
    }

    public SmartlistItem(int type)
    {
        this.type=type;
    }
    public SmartlistItem(int type, int id)
    {
        this.type=type;
        this.id=id;
    }

    public SmartlistItem(int type, int id, int icon, String title)
    {
        this.type=type;
        this.id=id;
        this.icon=icon;
        this.title=title;
    }

    /**
     * Prints all seven fields, including those the chosen constructor left at their defaults.
     */
    @Override
    public String toString()
    {
        return "SmartlistItem{" +
                "title='" + title + '\'' +
                ", counter=" + counter +
                ", id=" + id +
                ", icon=" + icon +
                ", closeId=" + closeId +
                ", type=" + type +
                ", itemId=" + itemId +
                '}';
    }
}
